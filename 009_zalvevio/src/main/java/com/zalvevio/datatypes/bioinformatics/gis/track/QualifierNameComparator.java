/*
 * Orders qualifier names by the reference a QualifierRecognizer derives for them. compare wraps
 * each name in a ClcKeyValue under a fixed key, takes the first recognizer from
 * getAllQualifierRecognizers that yields a non-null reference, and compares those references,
 * falling back to the raw name when no recognizer matches.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.util.Comparator;

public class QualifierNameComparator implements Comparator<String>
{
    /**
     * Shared key for every ClcKeyValue built in compare, decoded once when the class loads.
     */
    private static final String key = decode("");

    /**
     * Reverses the XOR masking of a string constant.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 49;
                    break;
                case 1:
                    mask = 107;
                    break;
                case 2:
                    mask = 106;
                    break;
                case 3:
                    mask = 77;
                    break;
                default:
                    mask = 68;
                    break;
            }
            // Each character is XORed with a mask chosen by its index modulo 5, so running decode
            // on its own output restores the input.
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public int compare(String s1, String s2)
    {
        QualifierRecognizer qualifierRecognizer1;
        QualifierRecognizer qualifierRecognizer2;
        ClcKeyValue clcKeyValue1 = new ClcKeyValue(key, s1);
        ClcKeyValue clcKeyValue2 = new ClcKeyValue(key, s2);

        qualifierRecognizer1 = findRecognizer(clcKeyValue1);
        qualifierRecognizer2 = findRecognizer(clcKeyValue2);

        // The recognizer's reference is computed again here, so each recognized name costs two
        // getReference calls.
        s1 = qualifierRecognizer1 == null ? s1 : qualifierRecognizer1.getReference(clcKeyValue1);
        s2 = qualifierRecognizer2 == null ? s2 : qualifierRecognizer2.getReference(clcKeyValue2);

        // Ordering is plain String.compareTo, so it is case sensitive.
        return s1.compareTo(s2);
    }

    private QualifierRecognizer findRecognizer(ClcKeyValue clcKeyValue)
    {
        // Recognizers are tried in the order returned, so the first one giving a reference wins
        // even if others would too.
        for (QualifierRecognizer qualifierRecognizer : QualifierRecognizer.getAllQualifierRecognizers())
            if (qualifierRecognizer.getReference(clcKeyValue) != null)
                return qualifierRecognizer;
        return null;
    }
}
