/*
 * Holds print page options and converts them to and from a comma-separated key=value text. The
 * options are paper size, orientation, page counts, fit flags, header and footer text, page
 * numbering and multi-page sheets. The string constructor parses the text into a map with
 * parseDescriptionToKeys, then fills each field through getString, getBoolean and getInteger, so
 * absent keys fall back to empty text, false or 0. toString writes the same form back, quoting and
 * escaping header and footer. The nested enums map lower-case names and integer codes to
 * constants, and PaperSize also carries the matching javax.print MediaSize.
 */
package com.zalvevio.api.base.util.pagesetup;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.attribute.standard.MediaSize;

public class PageSetup {

	/**
	 * Group 1 is the key, any run without = or comma. Group 2 is either a double-quoted value,
	 * where a backslash escapes the next character so commas and escaped quotes may sit inside, or
	 * an unquoted run without commas or quotes. For header="a, b",papersize=a3 this yields key
	 * header with the quoted "a, b" (quotes included) and key papersize with a3.
	 */
	private static final Pattern KEY_VALUE_PATTERN = Pattern.compile( "([^=,]*)=(\"(?:\\\\.|[^\"\\\\]+)*\"|[^,\"]*)" );

	private static final char KEY_VALUE_SEPARATOR = '=';

	private static final char KEY_SEPARATOR = ',';

	private static final String KEY_FIT_TO_PAGES_X = "fittopagesx";

	private static final String KEY_FIT_TO_PAGES_Y = "fittopagesy";

	private static final String KEY_FOOTER = "footer";

	private static final String KEY_HEADER = "header";

	private static final String KEY_PAPER_SIZE = "papersize";

	private static final String KEY_ORIENTATION = "orientation";

	private static final String KEY_HORIZONTALPAGES = "horizontalpages";

	private static final String KEY_VERTICALPAGES = "verticalpages";

	private static final String KEY_PAGENUMBER = "pagenumber";

	private static final String KEY_MULTI_PAGE_SHEETS = "multipagesheets";

	/**
	 * The default text writes flags as yes/no, which getBoolean accepts as well as true/false.
	 * fittopagesy is not listed, so parsing this text leaves that flag false, which is also its
	 * field default.
	 */
	public static final String DEFAULT_PAGE_SETUP = KEY_FIT_TO_PAGES_X + KEY_VALUE_SEPARATOR + "no"
			+ KEY_SEPARATOR + KEY_FOOTER + KEY_VALUE_SEPARATOR + "\"\"" + KEY_SEPARATOR + KEY_HEADER + KEY_VALUE_SEPARATOR
			+ "\"\"" + KEY_SEPARATOR + KEY_PAPER_SIZE + KEY_VALUE_SEPARATOR + PaperSize.A4.getName() + KEY_SEPARATOR
			+ KEY_ORIENTATION + KEY_VALUE_SEPARATOR + PageOrientation.PORTRAIT.getName() + KEY_SEPARATOR + KEY_HORIZONTALPAGES
			+ KEY_VALUE_SEPARATOR + "1" + KEY_SEPARATOR + KEY_VERTICALPAGES + KEY_VALUE_SEPARATOR + "1" + KEY_SEPARATOR
			+ KEY_PAGENUMBER + KEY_VALUE_SEPARATOR + "yes" + KEY_SEPARATOR + KEY_MULTI_PAGE_SHEETS + KEY_VALUE_SEPARATOR + "yes";

	/**
	 * These initial values are what the no-argument constructor keeps; the string constructor
	 * assigns every field and so replaces all of them.
	 */
	private PageOrientation orientation = PageOrientation.PORTRAIT;

	private PaperSize paperSize = PaperSize.A4;

	private boolean fitToPagesX = false;

	private boolean fitToPagesY = false;

	private int horizontalPages = 1;

	private int verticalPages = 1;

	private boolean allowMultiplePagesPerSheet = true;

	private String headerText = "";

	private String footerText = "";

	private boolean showPageNumber = true;

	public PageSetup() {
	}

	/**
	 * Every field comes from the parsed map, not from the field initializers. A missing key
	 * therefore gives "", false, 0, A4 or PORTRAIT, so an empty description yields horizontalPages
	 * 0 and showPageNumber false.
	 */
	public PageSetup(final String description) {
		final Map<String, String> optionMap = parseDescriptionToKeys( description );
		headerText = getString( optionMap.get( KEY_HEADER ) );
		footerText = getString( optionMap.get( KEY_FOOTER ) );
		fitToPagesX = getBoolean( optionMap.get( KEY_FIT_TO_PAGES_X ) );
		fitToPagesY = getBoolean( optionMap.get( KEY_FIT_TO_PAGES_Y ) );
		horizontalPages = getInteger( optionMap.get( KEY_HORIZONTALPAGES ) );
		verticalPages = getInteger( optionMap.get( KEY_VERTICALPAGES ) );
		// Paper size names must match exactly in lower case, while the orientation below is
		// matched ignoring case. An unknown or missing name gives A4 or PORTRAIT.
		paperSize = PaperSize.fromString( getString( optionMap.get( KEY_PAPER_SIZE ) ) );
		orientation = PageOrientation.fromString( optionMap.get( KEY_ORIENTATION ) );
		showPageNumber = getBoolean( optionMap.get( KEY_PAGENUMBER ) );
		allowMultiplePagesPerSheet = getBoolean( optionMap.get( KEY_MULTI_PAGE_SHEETS ) );
	}

	public String getFooterText() {
		return footerText;
	}

	public String getHeaderText() {
		return headerText;
	}

	public boolean isFitToPagesX() {
		return fitToPagesX;
	}

	public boolean isFitToPagesY() {
		return fitToPagesY;
	}

	public boolean isShowPageNumber() {
		return showPageNumber;
	}

	public int getVerticalPages() {
		return verticalPages;
	}

	public int getHorizontalPages() {
		return horizontalPages;
	}

	public PaperSize getPaperSize() {
		return paperSize;
	}

	public PageOrientation getOrientation() {
		return orientation;
	}

	public boolean isAllowMultiplePagesPerSheet() {
		return allowMultiplePagesPerSheet;
	}

	public void setPaperSize( PaperSize paperSize ) {
		this.paperSize = paperSize;
	}

	public void setFooterText( String footer ) {
		this.footerText = footer;
	}

	public void setHeaderText( String header ) {
		this.headerText = header;
	}

	public void setFitToPagesX( boolean fitToPagesX ) {
		this.fitToPagesX = fitToPagesX;
	}

	public void setFitToPagesY( boolean fitToPagesY ) {
		this.fitToPagesY = fitToPagesY;
	}

	public void setShowPageNumber( boolean showPageNumber ) {
		this.showPageNumber = showPageNumber;
	}

	public void setHorizontalPages(int horizontalPages) {
		this.horizontalPages = horizontalPages;
	}

	public void setVerticalPages( int verticalPages ) {
		this.verticalPages = verticalPages;
	}

	public void setAllowMultiplePagesPerSheet( boolean allowMultiplePagesPerSheet ) {
		this.allowMultiplePagesPerSheet = allowMultiplePagesPerSheet;
	}

	public void setOrientation( PageOrientation orientation ) {
		this.orientation = orientation;
	}

	@Override
	public String toString() {
		// Writes every field, so passing the output to the string constructor rebuilds this setup.
		// The key order is fixed but the parser does not depend on it, and booleans come out as
		// true/false.
		StringBuffer result = new StringBuffer();

		// Each double quote in the header is written as backslash-quote, so a header say "hi"
		// becomes header="say \"hi\"". parseDescriptionToKeys strips the outer quotes and turns
		// each \" back into a plain quote.
		result.append( KEY_HEADER ).append( KEY_VALUE_SEPARATOR )
				.append( '"' ).append( getHeaderText().replaceAll( "\"", "\\\\\"" ) ).append( '"' )
				.append( KEY_SEPARATOR );

		result.append( KEY_FOOTER ).append( KEY_VALUE_SEPARATOR )
				.append( '"' ).append( getFooterText().replaceAll( "\"", "\\\\\"" ) ).append( '"' )
				.append( KEY_SEPARATOR );
		result.append( KEY_FIT_TO_PAGES_X ).append( KEY_VALUE_SEPARATOR ).append( Boolean.toString( isFitToPagesX() ) )
				.append( KEY_SEPARATOR );
		result.append( KEY_FIT_TO_PAGES_Y ).append( KEY_VALUE_SEPARATOR ).append( Boolean.toString( isFitToPagesY() ) )
				.append( KEY_SEPARATOR );
		result.append( KEY_PAGENUMBER ).append( KEY_VALUE_SEPARATOR ).append( Boolean.toString( isShowPageNumber() ) )
				.append( KEY_SEPARATOR );
		result.append( KEY_MULTI_PAGE_SHEETS ).append( KEY_VALUE_SEPARATOR )
				.append( Boolean.toString( isAllowMultiplePagesPerSheet() ) ).append( KEY_SEPARATOR );
		result.append( KEY_HORIZONTALPAGES ).append( KEY_VALUE_SEPARATOR ).append( Integer.toString( getHorizontalPages() ) )
				.append( KEY_SEPARATOR );
		result.append( KEY_VERTICALPAGES ).append( KEY_VALUE_SEPARATOR ).append( Integer.toString( getVerticalPages() ) )
				.append( KEY_SEPARATOR );
		// Orientation and paper size print through their toString, i.e. their lower-case names,
		// which the two fromString methods accept back.
		result.append( KEY_ORIENTATION ).append( KEY_VALUE_SEPARATOR ).append( getOrientation() ).append( KEY_SEPARATOR );
		result.append( KEY_PAPER_SIZE ).append( KEY_VALUE_SEPARATOR ).append( getPaperSize() );

		return result.toString();
	}

	/**
	 * Codes 0 and 1 give a numeric form. fromString and fromInt send any name or code other than
	 * landscape's to PORTRAIT, and fromString does so for null too.
	 */
	public enum PageOrientation {
		LANDSCAPE("landscape", 0) ,
		PORTRAIT("portrait", 1);

		private final String name;

		private final int value;

		PageOrientation(String name, int value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public int getValue() {
			return value;
		}

		@Override
		public String toString() {
			return name;
		}

		public static PageOrientation fromString(String name) {
			if ( LANDSCAPE.getName().equalsIgnoreCase( name ) ) {
				return LANDSCAPE;
			}
			return PORTRAIT;
		}

		public static PageOrientation fromInt( int value ) {
			if ( LANDSCAPE.getValue() == value ) {
				return LANDSCAPE;
			}
			return PORTRAIT;
		}
	}

	/**
	 * Integer codes follow declaration order from 0, so each equals the constant's position in
	 * values(). fromInt relies on this to index the array directly: fromInt(3) gives LETTER, while
	 * fromInt(6) or fromInt(-1) gives A4.
	 */
	public enum PaperSize {
		A3("a3", MediaSize.ISO.A3, 0) ,
		A4("a4", MediaSize.ISO.A4, 1) ,
		A5("a5", MediaSize.ISO.A5, 2),
		LETTER("letter", MediaSize.NA.LETTER, 3),
		LEGAL("legal", MediaSize.NA.LEGAL, 4),
		TABLOID("tabloid", MediaSize.Other.TABLOID, 5);

		private final String name;

		private final int value;

		private final MediaSize mediaSize;

		PaperSize(String name, MediaSize mediaSize, int value) {
			this.name = name;
			this.mediaSize = mediaSize;
			this.value = value;
		}

		/**
		 * Uses an exact, case-sensitive comparison with each name; null or an unknown name such as
		 * A3 in capitals gives A4.
		 */
		public static PaperSize fromString(String name) {
			for (PaperSize value : PaperSize.values()) {
				if ( value.getName().equals( name ) ) {
					return value;
				}
			}
			return A4;
		}

		public static PaperSize fromInt( int value ) {
			PaperSize[] values = PaperSize.values();
			if ( value >= 0 && value < values.length ) {
				return PaperSize.values()[value];
			}
			return A4;
		}

		public String getName() {
			return name;
		}

		public MediaSize getMediaSize() {
			return mediaSize;
		}

		public int getValue() {
			return value;
		}

		@Override
		public String toString() {
			return getName();
		}
	}

	/**
	 * Calls find repeatedly, one match per key=value pair, so text between pairs is skipped. A
	 * later duplicate key replaces the earlier value in the map.
	 */
	private static Map<String, String> parseDescriptionToKeys( String description ) {
		final Map<String, String> result = new HashMap<String, String>( 5 );
		final Matcher matcher = KEY_VALUE_PATTERN.matcher( description );
		while ( matcher.find() ) {
			if ( matcher.groupCount() == 2 ) {
				final String key = matcher.group( 1 );
				String value = matcher.group( 2 );
				// remove quotes if value is enclosed in quotes
				if ( value.length() > 1 && value.charAt( 0 ) == '"' && value.charAt( value.length() - 1 ) == '"' ) {
					value = value.substring( 1, value.length() - 1 );
				}
				// Undoes the escaping done by toString: each backslash followed by a quote becomes
				// a quote.
				value = value.replaceAll( "\\\\\"", "\"" );
				result.put( key, value );
			}
		}
		return result;
	}

	/**
	 * Turns a missing map entry into empty text, so header, footer and the paper size lookup get a
	 * non-null string.
	 */
	private static String getString( final String string ) {
		if ( string == null ) {
			return "";
		}
		return string;
	}

	/**
	 * Only true or yes, in any case, count as true; null, no, false and any other text give false.
	 */
	private static boolean getBoolean( final String value ) {
		if ( value == null ) {
			return false;
		}
		return ( value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "yes" ) );
	}

	/**
	 * Null or text that is not a decimal int, such as 2.5 or abc, gives 0.
	 */
	private static int getInteger( final String value ) {
		if ( value == null ) {
			return 0;
		}
		try {
			return Integer.parseInt( value );
		} catch ( final NumberFormatException e ) {
			return 0;
		}
	}
}
