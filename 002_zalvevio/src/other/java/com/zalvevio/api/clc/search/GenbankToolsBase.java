package com.zalvevio.api.clc.search;

public class GenbankToolsBase {

    /** return a String of just the id portion of the given id String */
    public static String getIdFromIdString(String idString) {
        String id = null;
        try {
            if (idString == null) {
                return id;
            }
            // if it's a GI, grab just the number
            if (idString.startsWith("gi")) {
                // Takes the text between "gi|" and the next '|', e.g. "gi|12345|ref|X" gives
                // "12345". With no second '|', substring throws and the method returns null.
                id = idString.substring(3, idString.indexOf("|", 3));
            } else if (idString.toLowerCase().indexOf("snp|rs") != -1) {
                // 6 is the length of "snp|rs", so "x|snp|rs42" gives "42". This test ignores case;
                // the prefix tests do not.
                id = idString.substring(idString.toLowerCase().indexOf("snp|rs") + 6);
            }
            else if (idString.startsWith("ref")) {
                // just get the last accession in the list
                id = idString.substring(idString.lastIndexOf('|') + 1);
            }
            else if (idString.startsWith("lcl")) {
                id = idString;
            }
        } catch (Exception e) {
        }
        return id;
    }
}
