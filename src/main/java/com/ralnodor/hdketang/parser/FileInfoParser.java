/*
 * Reads file metadata from an XML response with Android's pull parser. A FileInfo is created at
 * the start of the document. Every file start tag then copies its path, filepath and format
 * attributes into it, and a later tag overwrites values from an earlier one. Other elements are
 * ignored. XML and I/O errors end up wrapped in DataParseError.
 */
package com.ralnodor.hdketang.parser;

import android.util.Xml;

import com.ralnodor.hdketang.entity.FileInfo;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 文件信息解析器
 *
 */
public class FileInfoParser implements Parser{

	@Override
	public Object parse(String response) throws DataParseError {
		return parseFileInfo(response);
	}

	public FileInfo parseFileInfo(String response) throws DataParseError
	{
		// Created on START_DOCUMENT, which is the first event a fresh pull parser reports, so it
		// exists before any tag is handled.
		FileInfo fileInfo = null;
		try {
			InputStream inputStream = null;
			if (response != null && !response.trim().equals(""))
			{
				// getBytes uses the platform default charset while setInput declares UTF-8; on
				// Android the default charset is UTF-8, so the two agree.
				inputStream = new ByteArrayInputStream(response.getBytes());
			}
			XmlPullParser pullParser = Xml.newPullParser();      //创建解析器
			try {
				pullParser.setInput(inputStream, "UTF-8");
				int eventType = pullParser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					String nodeName;
					
					int num, i;
					String attributeName;
					switch (eventType)
					{
					case XmlPullParser.START_DOCUMENT:
						fileInfo = new FileInfo(false);
						break;
					case XmlPullParser.START_TAG:
						nodeName = pullParser.getName();
						// The element name is matched case-insensitively, so FILE and File are
						// read too, while attribute names must match exactly.
						if (nodeName.equalsIgnoreCase("file"))
						{
							num = pullParser.getAttributeCount();
							for (i = 0; i < num; ++i)
							{
								attributeName = pullParser.getAttributeName(i);
								// The mapping is crossed: the path attribute goes to filePath, and
								// filepath goes to fileName.
								if ("path".equals(attributeName))
									fileInfo.setFilePath(pullParser.getAttributeValue(i));
								else if ("filepath".equals(attributeName))
									fileInfo.setFileName(pullParser.getAttributeValue(i));
								else if ("format".equals(attributeName))
									fileInfo.setFileFormat(pullParser.getAttributeValue(i));
							}
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					default:
						break;
					}
					
					eventType = pullParser.next();
				}
				inputStream.close();
			}
			catch (XmlPullParserException e)
			{
				// XML and I/O errors are logged and passed on, to be reported as DataParseError.
				e.printStackTrace();
				throw e;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DataParseError(e);
		}
		return fileInfo;
	}
}
