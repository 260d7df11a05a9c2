/*
 * Holds a key and its text value and renders them as one two-cell HTML table row, with spacing,
 * key width and value alignment taken from FormattingOptions.
 */
package com.zalvevio.api.structure.base.utils.propertyformatting;

public class KeyValueProperty implements Property {

	private final String key;
	private final String value;
	private boolean mark;

	public KeyValueProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public String getHtml(FormattingOptions fo) {
		String markText = "";
		// A marked property adds a color attribute to the value cell.
		if (getMark()) {
			markText = "color='#aa00000'";
		}		
		return String.format("<tr><td style=\"padding: %spx 0px 0px 0px\" width=%spx>%s</td><td style=\"%spadding: %spx 0px 0px 0px\" %s>%s</td></tr>",
				fo.getRowSpacing(), fo.getFirstColumnWidth(), key, fo.isRightJustify() ? "text-align:right;" : "",
						fo.getRowSpacing(), markText, value);
	}

	/**
	 * Doubles and floats are shown with two decimals in the default locale, e.g. 3.14159 gives
	 * 3.14, and NaN becomes empty; other objects use toString.
	 */
	public static KeyValueProperty fromObject(String key, Object o) {
		String s;
		s = o.toString();
		if (o instanceof Double) {
			double d = (Double)o;
			if (Double.isNaN(d)) {
				s="";
			} else {
				s = String.format("%.2f", d);
			}
		} else if (o instanceof Float) {
			double d = (Float)o;
			if (Double.isNaN(d)) {
				s="";
			} else {
				s = String.format("%.2f", d);
			}	
		}
		return new KeyValueProperty(key, s);
	}
	
	public String getKey() {
		return key;
	}

	public void setMark(boolean mark) {
		this.mark = mark;		
	}
	
	boolean getMark() {
		return mark;		
	}

	public Object getValue() {
		return value;
	}
}
