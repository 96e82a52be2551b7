package com.ralnodor.hdketang;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

/**
 * The device's charset names where the host's differ: Android looks charsets up through ICU, whose converter names
 * ignore case, '-' and '_' (so the app's "utf_8", e.g. ResDescriptionXmlParser's, names UTF-8 there); the JVM host
 * does not. Registered in META-INF/services for Charset.forName.
 */
public class IcuCharsetNames extends CharsetProvider {

	@Override
	public Iterator<Charset> charsets() {
		return Collections.<Charset>emptyList().iterator();
	}

	@Override
	public Charset charsetForName(String name) {
		return "utf8".equals(name.replace("_", "").replace("-", "").toLowerCase()) ? StandardCharsets.UTF_8 : null;
	}
}
