/*
 * Holds a piece of HTML together with its plain-text form. One constructor wraps plain text in
 * html and tag markup. The other takes HTML and derives the text lazily on the first getString by
 * stripping a fixed set of tags. The uninitialized flag marks that the text has not been derived
 * yet, synchronized accessors guard that flag, and identity is based on the HTML alone.
 */
package com.zalvevio.api.base.tools;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class HtmlString implements Serializable {

	  /**
	   * Only these exact tags are converted: line breaks and non-breaking spaces become whitespace
	   * and the rest are removed, while any other markup stays in the plain text.
	   */
	  private static final Map<String, String> REPLACEMENTS = new HashMap<String, String>();
	  
	    static{
	        REPLACEMENTS.put("<br>", "\n");
	        REPLACEMENTS.put("&nbsp;", " ");
	        REPLACEMENTS.put("<html>", "");
	        REPLACEMENTS.put("</html>", "");
	        REPLACEMENTS.put("<pre>", "");
	        REPLACEMENTS.put("</pre>", "");
	        REPLACEMENTS.put("<small>", "");
	        REPLACEMENTS.put("</small>", "");
	        REPLACEMENTS.put("<b>", "");
	        REPLACEMENTS.put("</b>", "");
	        REPLACEMENTS.put("<i>", "");
	        REPLACEMENTS.put("</i>", "");
	    }
	    /**
	     * An alternation of all keys, so one scan finds any of them; each matched text is then
	     * looked up again in REPLACEMENTS.
	     */
	    private static final Pattern REPLACEMENTS_PATTERN = Pattern.compile(
	        REPLACEMENTS.keySet().stream().collect(Collectors.joining("|")));
	    
	private static final long serialVersionUID = -1268187622124154543L;
	private String string;
	private volatile String html;
	private boolean uninitialized;

	public HtmlString(String string, String[] tags) {
		super();
		this.string = string;
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		// Tags open in array order and close in reverse, so "x" with tags {"b","i"} becomes
		// <html><b><i>x</i></b></html>.
		for (int i=0; i<tags.length; i++) {
			String tag = tags[i];
			sb.append("<");
			sb.append(tag);
			sb.append(">");
		}
		sb.append(string);
		for (int i=tags.length-1; i>=0; i--) {
			String tag = tags[i];
			sb.append("</");
			sb.append(tag);
			sb.append(">");
		}
		sb.append("</html>");
		this.html = sb.toString();
		this.uninitialized = false;
	}
	
	public HtmlString(String html) {
		super();
		Objects.requireNonNull(html);
		this.html = html;
		this.uninitialized = true;
	}

	/**
	 * Must only run while uninitialized; every caller checks the flag first.
	 */
	private synchronized void initialize() {
	    if (!uninitialized) {
	    	throw new IllegalStateException();
	    }
	    string = replaceHtml(html);
	    uninitialized = false;
	}
	
    private static String replaceHtml(String html) {
       Matcher matcher = REPLACEMENTS_PATTERN.matcher(html);
       // With no match, the input itself is returned without building a buffer.
       if (!matcher.find()) {
          return html;
       }
       StringBuffer stringBuffer = new StringBuffer(html.length());
       do {
          matcher.appendReplacement(stringBuffer, REPLACEMENTS.get(matcher.group()));
       } while (matcher.find());
       matcher.appendTail(stringBuffer);
       return stringBuffer.toString();
    }

	public synchronized String getHtml() {
		return html;
	}
	
	public synchronized String getString() {
		if (uninitialized) {
			initialize();
		}
		return string;
	}

    @Override
	public synchronized String toString() {
		return getString();
	}

    public synchronized void setString(String string) {
		// Marks the text as set, so a later getString does not overwrite it from the HTML.
		this.uninitialized = false;
    	this.string = string;
	}     

    public synchronized void setHtml(String html) {
		Objects.requireNonNull(html);
		// Derives the text from the old HTML first, so the text keeps matching the previous markup
		// rather than the new one.
		if (uninitialized) {
			initialize();
		}
    	this.html = html;
	}

    @Override
    public int hashCode() {
       // Hash and equality use only the HTML, so two instances with equal HTML but different text
       // are equal.
       return html.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
       if (this == obj)
          return true;
       if (obj == null)
          return false;
       if (getClass() != obj.getClass())
          return false;
       HtmlString other = (HtmlString) obj;
       return html.equals(other.html);
    }    
}
