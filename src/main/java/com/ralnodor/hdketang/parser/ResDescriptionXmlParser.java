/*
 * Walks a resource description XML document with an Android pull parser and fills one
 * ResDescription, including a list of VcomResourse entries. The VCOM start tag creates the
 * description; tags before it are skipped, and known child tags copy their text into matching
 * fields. bodLists starts the resource list, each bodList starts a resource that its file tags
 * fill, and the bodList end tag appends that resource. Returns null when no VCOM tag appears. Any
 * failure is logged and rethrown as DataParseError, and the input stream is closed in every case.
 */
package com.ralnodor.hdketang.parser;

import android.util.Xml;

import com.ralnodor.hdketang.entity.ResDescription;
import com.ralnodor.hdketang.entity.VcomResourse;
import com.ralnodor.hdketang.util.Logger;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * 资源xml解析
 *
 */
public class ResDescriptionXmlParser implements Parser {
	
	@Override
	public ResDescription parse(String xmlString) throws DataParseError {
		ResDescription resDescription = null;
		VcomResourse vcomResourse = null;
		InputStream inputStream = null;
		try {
			Logger.logInfo((Object) "xml\u89e3\u6790\u5f00\u59cb");
			// The string is turned into bytes with the platform default charset, while the parser
			// is given "utf_8" as the encoding name for reading them.
			inputStream = new ByteArrayInputStream(xmlString.getBytes());
			XmlPullParser parser = Xml.newPullParser();//获取pull解析器
			parser.setInput(inputStream, "utf_8");
			// 获取的是什么事件类型
			int eventType = parser.getEventType();
			// Each pass handles one event and advances with next() at the bottom; START_DOCUMENT
			// and text events fall through without work.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT: 
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					// Tag names compare without case, so "vcom" or "Vcom" also start the
					// description. A second VCOM tag replaces the earlier object and drops what it
					// held.
					if (name.equalsIgnoreCase("VCOM")) {
						resDescription = new ResDescription();
					} else if(resDescription == null){
						//错误信息
					} else if(name.equalsIgnoreCase("errorCode") || name.equalsIgnoreCase("errorMessage")){
						//不解析
					}else if (name.equalsIgnoreCase("RCode")) {
						// nextText reads the element's text and leaves the parser on its end tag,
						// so the following next() moves past the element.
						resDescription.RCode = parser.nextText();
					} else if (name.equalsIgnoreCase("RTitle")) {
						resDescription.RTitle = parser.nextText();
					} else if (name.equalsIgnoreCase("RKsId")) {
						resDescription.RKsId = parser.nextText();
					} else if (name.equalsIgnoreCase("RDesc")) {
						resDescription.RDesc = parser.nextText();
					} else if (name.equalsIgnoreCase("RAuthor")) {
						resDescription.RAuthor = parser.nextText();
					} else if (name.equalsIgnoreCase("RPublisher")) {
						resDescription.RPublisher = parser.nextText();
					} else if (name.equalsIgnoreCase("jiangShiName")) {
						resDescription.jiangShiName = parser.nextText();
					} else if (name.equalsIgnoreCase("RTypecode")) {
						resDescription.RTypecode = parser.nextText();
					} else if (name.equalsIgnoreCase("RFormatMark")) {
						resDescription.RFormatMark = parser.nextText();
					} else if (name.equalsIgnoreCase("RSize")) {
						resDescription.RSize = parser.nextText();
					} else if (name.equalsIgnoreCase("RCreatedate")) {
						resDescription.RCreatedate = parser.nextText();
					} else if (name.equalsIgnoreCase("imagePic")) {
						resDescription.imagePic = parser.nextText();
					} else if (name.equalsIgnoreCase("feiType")) {
						resDescription.feiType = parser.nextText();
					} else if (name.equalsIgnoreCase("feiNumber")) {
						resDescription.feiNumber = parser.nextText();
					} else if (name.equalsIgnoreCase("downNumber")) {
						resDescription.downNumber = parser.nextText();
					} else if (name.equalsIgnoreCase("houseNumber")) {
						resDescription.houseNumber = parser.nextText();
					} else if (name.equalsIgnoreCase("recommendNumber")) {
						resDescription.recommendNumber = parser.nextText();
					} else if (name.equalsIgnoreCase("rsflag")) {
						resDescription.rsflag = parser.nextText();
					} else if (name.equalsIgnoreCase("lianXi")) {
						resDescription.lianXi = parser.nextText();
					} else if (name.equalsIgnoreCase("jiangYi")) {
						resDescription.jiangYi = parser.nextText();
					} else if (name.equalsIgnoreCase("bodLists")) {
						// The list is created only here; bodList entries closed before bodLists
						// opens are never added.
						resDescription.res_list = new ArrayList<VcomResourse>();
					} else if (name.equalsIgnoreCase("bodList")) {
						// Each bodList replaces the current resource, so file tags always write
						// into the most recently opened one.
						vcomResourse = new VcomResourse();
					} else if (name.equalsIgnoreCase("file_id")) {
						vcomResourse.file_id = parser.nextText();
					} else if (name.equalsIgnoreCase("file_name")) {
						vcomResourse.file_name = parser.nextText();
					} else if (name.equalsIgnoreCase("file_type")) {
						vcomResourse.file_type = parser.nextText();
					} else if (name.equalsIgnoreCase("start_time")) {
						vcomResourse.start_time = parser.nextText();
					} else if (name.equalsIgnoreCase("end_time")) {
						vcomResourse.end_time = parser.nextText();
					} else if (name.equalsIgnoreCase("path")) {
						vcomResourse.path = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					// On the bodList end tag the current resource is appended and cleared, so the
					// next bodList starts fresh.
					if (parser.getName().equalsIgnoreCase("bodList")) {
						if (resDescription.res_list != null) {
							resDescription.res_list.add(vcomResourse);
							vcomResourse = null;
						} 
					} 
					break;
				}
				eventType = parser.next();//进入下一个元素
			}
			Logger.logInfo((Object) "xml\u89e3\u6790\u5b8c\u6bd5");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("xml\u89e3\u6790\u51fa\u9519");
			throw new DataParseError(e);
		}finally {
			// Closing runs whether parsing succeeded or failed. A close failure is only logged and
			// does not replace the result or the thrown error.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logError("xml\u89e3\u6790\u51fa\u9519");
			}
		}
		return resDescription;
	}

}
