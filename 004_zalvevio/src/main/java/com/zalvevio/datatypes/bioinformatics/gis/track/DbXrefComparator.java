/*
 * Orders strings by the database reference they contain when read as db_xref qualifier values.
 * Each string is wrapped in a db_xref key-value pair. The first registered recognizer that
 * extracts a reference supplies it, and the two references are compared lexicographically.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.util.Comparator;

public class DbXrefComparator implements Comparator<String> {

     
    @Override
    public int compare(String o1, String o2) {
               //try to extract DB Reference
        ClcKeyValue s1Kv = new ClcKeyValue(
                    "db_xref",
                    o1);
        ClcKeyValue s2Kv = new ClcKeyValue(
                    "db_xref",
                    o2);
        QualifierRecognizer r1 = findRecognizer(s1Kv);
        QualifierRecognizer r2 = findRecognizer(s2Kv);
        // With no matching recognizer the raw string is compared, so recognized and unrecognized
        // values still sort against each other.
        String ref1 = r1 != null ? r1.getReference(s1Kv) : o1;
        String ref2 = r2 != null ? r2.getReference(s2Kv) : o2;
        
        
        return ref1.compareTo(ref2);
        
    }
    private QualifierRecognizer findRecognizer(ClcKeyValue s1Kv) {
        for(QualifierRecognizer r : QualifierRecognizer.getAllQualifierRecognizers() ){
            if(r.getReference(s1Kv) !=null)
                return r;
        }
        return null;
    }
}
