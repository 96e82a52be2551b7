/*
 * Reads an XML resource description with Android's pull parser and builds a ResDescription whose
 * res_list holds the VcomResourse entries taken from the "path" attribute of each "file" element.
 * Tag names match case-insensitively. parse delegates to parseResDescription, and errors are
 * logged and then rethrown as DataParseError.
 */
package com.ralnodor.hdketang.parser;

import android.text.TextUtils;
import android.util.Xml;

import com.ralnodor.hdketang.entity.ResDescription;
import com.ralnodor.hdketang.entity.VcomResourse;
import com.ralnodor.hdketang.util.Logger;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 资源解析类
 */
public class ResDescriptionParser implements Parser {
    public ResDescriptionParser() {
    }

    @Override
    public Object parse(String response) throws DataParseError {
        return parseResDescription(response);
    }

    public ResDescription parseResDescription(String xml) throws DataParseError {
        ResDescription res = null;
        VcomResourse description = null;
        List<VcomResourse> resources = new ArrayList<VcomResourse>();
        ByteArrayInputStream inputStream = null;
        try {
            Logger.logInfo((Object) "xml解析开始");
            inputStream = new ByteArrayInputStream(xml.getBytes());
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "utf_8");
            int eventType = parser.getEventType();
            // Events are walked in document order, and only START_TAG events are inspected.
            // getName returns null for other events, but only the START_TAG branch uses the tag.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tag = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Each "VCOM" start tag creates a fresh ResDescription, so if several
                        // appear, only files after the last one end up in the result. A "file" tag
                        // before any VCOM tag ends in DataParseError.
                        if (tag.equalsIgnoreCase("VCOM")) {
                            res = new ResDescription();
                            res.res_list = new ArrayList<VcomResourse>();
                        } else if (tag.equalsIgnoreCase("file")) {
                            String path = parser.getAttributeValue(null, "path");
                            if (!TextUtils.isEmpty(path)) {
                                description = new VcomResourse();
                                description.path = path;
                            }

                            res.res_list.add(description);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();  //按标签顺序取下一个元素
            }
            Logger.logInfo((Object) "xml解析完毕");
            // Null when the document contains no VCOM element.
            return res;
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.logError("xml解析出错");
            throw new DataParseError(exception);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logError("xml解析出错");
                }
            }
        }
    }
}
