/*
 * Expands a name pattern for one object by replacing each token placeholder with a value taken
 * from the object or from the run's GenerateNameContext. Tokens are tried in ObjectNameToken
 * declaration order, and every occurrence of a placeholder is replaced.
 */
package com.zalvevio.main.base.algo.rename;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class ObjectNameGenerator {
	public static final String BLANK = "";

	public static final int ENUM_LENGTH = 7;
	public static final int SHORT_NAME_THRESHOLD = 10;
	public static final String DATE_PATTERN = "yyyy-MM-dd";

	public static String getName( String pattern, ClcObject input, GenerateNameContext ctx ) {
		if( null == pattern )
			throw new IllegalArgumentException( "The pattern cannot be null" );

		String result = pattern;

		// Each token is applied in turn to the growing result, so text inserted by an earlier
		// token is scanned by the later ones. For example, a current name containing "{today}" has
		// that part replaced by the date.
		List<ObjectNameToken> all = ObjectNameToken.getAll();
		for( ObjectNameToken token : all ) {
			String placeholder = token.getPlaceholder();
			if( result.contains( placeholder ) ) {
				String replacement = getReplacement( token, input, ctx );
				result = result.replace( placeholder, replacement );
			}
		}

		return result;
	}

	private static String getReplacement( ObjectNameToken token, ClcObject input, GenerateNameContext ctx ) {
		switch( token ) {
			case OBJECT_NAME:
				return input.getName();

			case OBJECT_NAME_SHORT:
				return truncate( input.getName(), SHORT_NAME_THRESHOLD );

			case PARENT_FOLDER:
				return getParentName( input );

			case TODAY:
				return formatDate( ctx.getNow() );

			case ENUMERATION:
				return formatEnum( ctx.getEnumeration() );

			default:
				throw new IllegalArgumentException( "Unexpected token " + token );
		}
	}
	
	public static String truncate( String s, int maxLength ) {
		// Cuts the name to at most maxLength characters and then trims it. For example, "My sample
		// data" with 10 becomes "My sample " and then "My sample".
		return StringUtils.trim( StringUtils.truncate( s, maxLength ) );
	}

	public static String formatEnum( long l ) {
		// Zero-pads to seven digits, so 42 gives "0000042". Longer numbers such as 12345678 are
		// neither padded nor cut.
		return StringUtils.leftPad( Long.toString( l ), ENUM_LENGTH, "0" );
	}

	public static String formatDate( Date date ) {
		// A new formatter is created on each call, so no formatter instance is shared. It uses the
		// default time zone and locale.
		return new SimpleDateFormat( DATE_PATTERN ).format( date );
	}

	public static String getParentName( ClcObject input ) {
		PersistenceContainer parent = input.getParent();
		// An object with no parent gets an empty string for {parentfolder}.
		return ( parent != null ) ? parent.getName() : BLANK;
	}
}
