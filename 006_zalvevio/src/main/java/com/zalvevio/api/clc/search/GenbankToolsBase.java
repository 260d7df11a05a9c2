/*
 * Extracts a short sequence identifier from a pipe-delimited header ID. It tries a general
 * accession pattern first, then falls back to prefix-specific rules.
 */
package com.zalvevio.api.clc.search;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenbankToolsBase {


    /**
     * Group 2 captures a versioned accession that follows a database tag, with an optional leading
     * "gi|digits|" part; for example, "gi|12|gb|AB123.1|x" gives "AB123.1".
     */
    private static final Pattern GENBANK_ID_PATTERN = Pattern.compile( "(gi\\|[0-9]+\\|)?[a-zA-Z]+\\|([A-Za-z0-9]+(_[A-Za-z0-9]+)?\\.[1-9][0-9]*)\\|.*" );

    /**
     * Returns null for null input or for an ID no branch recognises. The fallbacks run in order:
     * "gi|123|x" gives "123", "gnl|dbSNP|rs42" gives "42" (the "rs" is dropped), "ref|NM_1" gives
     * "NM_1", and an "lcl" ID is returned whole.
     */
    public static String getIdFromIdString( String id ) {
        String result = null;
        if( id != null ) {
            Matcher genbankIdMatcher = GENBANK_ID_PATTERN.matcher( id );
            if( genbankIdMatcher.matches() ) {
                result = genbankIdMatcher.group( 2 );
            } else if( id.startsWith( "gi" ) && id.indexOf( "|", 3 ) != -1 ) {
                result = id.substring( 3, id.indexOf( "|", 3 ) );
            } else if( id.toLowerCase().indexOf( "snp|rs" ) != -1 ) {
                result = id.substring( id.toLowerCase().indexOf( "snp|rs" ) + 6 );
            } else if( id.startsWith( "ref" ) && id.indexOf( '|' ) != -1 ) {
                result = id.substring( id.lastIndexOf( '|' ) + 1 );
            } else if( id.startsWith( "lcl" ) ) {
                result = id;
            }
        }
        return result;
    }


}
