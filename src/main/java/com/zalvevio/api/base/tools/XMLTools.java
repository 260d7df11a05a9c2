package com.zalvevio.api.base.tools;

/**
 * Helpers for writing XML and HTML text.
 */
public final class XMLTools {

	private XMLTools() {
	}

	/**
	 * Escapes the characters that have a meaning in XML (and HTML), so the text shows as is.
	 * For example "a < b & c" gives "a &lt; b &amp; c".
	 */
	public static String encodeToXML(String text) {
		if (text == null) return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
