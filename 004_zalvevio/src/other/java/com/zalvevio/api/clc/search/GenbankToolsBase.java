/*
 * Extracts a sequence accession from a FASTA-style pipe-separated header, trying a strict GenBank
 * pattern first and then several prefix-based fallbacks.
 */
package com.zalvevio.api.clc.search;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenbankToolsBase{
    /**
     * Group 2 captures the versioned accession: "gi|12345|ref|NM_000546.5|" yields "NM_000546.5";
     * the version must start with 1 to 9 and a pipe must follow it.
     */
    private final static Pattern GENBANK_ID_PATTERN = Pattern.compile( "(gi\\|[0-9]+\\|)?[a-zA-Z]+\\|([A-Za-z0-9]+(_[A-Za-z0-9]+)?\\.[1-9][0-9]*)\\|.*" );

    /** Returns ID from ID-string with format [gi|xxxxxx|]db|id.    
     */
    public static String getIdFromIdString(String idString)
    {
    	
        String res = null;
        if ( idString != null )
        {            
            Matcher m = GENBANK_ID_PATTERN.matcher( idString );
            if ( m.matches() )
            {
                res = m.group( 2 );
            } 
            else if ( idString.startsWith( "gi" ) && idString.indexOf( "|", 3 ) != -1 )
            {
                // Assumes a three-character "gi|" prefix: "gi|999|foo" yields "999".
                int end = idString.indexOf( "|", 3 );
                res = idString.substring( 3, end );
            } 
            else if ( idString.toLowerCase().indexOf( "snp|rs" ) != -1 )
            {
                // Takes everything after "rs", so "snp|rs123" yields "123".
                res = idString.substring( idString.toLowerCase().indexOf( "snp|rs" ) + 6 );
            }
            else if ( idString.startsWith( "ref" ) && idString.indexOf( '|' ) != -1 )
            {
                int start = idString.lastIndexOf( '|' );
                res = idString.substring( start + 1 );
            }
            else if (idString.startsWith("lcl"))
            {
            	res = idString;
            	
            }

        }
     
        // Null input or an id matching no branch gives null; ids starting with "lcl" come back
        // whole.
        return res;
    }
    

}
