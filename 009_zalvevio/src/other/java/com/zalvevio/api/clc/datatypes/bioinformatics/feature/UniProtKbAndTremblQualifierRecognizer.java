/*
 * Recognizes a protein database cross-reference in a feature qualifier and builds a lookup URL
 * from it. getReference accepts a qualifier only if its key equals one entry of a three-slot
 * string table built at class load and its unquoted value starts with another entry, then returns
 * the remainder. getUrl joins a third entry with an ID, and getShortName returns the prefix entry.
 * When QualifierRecognizer.controlFlag is non-zero, the checks are skipped and the unquoted key is
 * returned.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

class UniProtKbAndTremblQualifierRecognizer extends QualifierRecognizer {

    /**
     * Filled once by the static block below: slot 1 is the expected key, slot 0 the value prefix
     * and short name, slot 2 the URL base.
     */
    private static final String[] strings;

    // decodes the string table
    static {
        String[] table = new String[3];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int state = -1;
        // Each pass yields one entry, filling slots 0, 1 and 2 in that order as state moves from
        // -1 to 0 to 1; every character is XOR-ed with a mask chosen by its position modulo 5, and
        // the result is interned.
        decode: while (true) {
            int currentState = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            int checkEnd;
            if (length <= 1) {
                checkEnd = 0;
            } else {
                checkEnd = 1;
            }
            while (true) {
                if (checkEnd == 0) {
                    char[] buffer = chars;
                    int charIndex = pos;
                    while (true) {
                        char c = buffer[charIndex];
                        int mask;
                        switch (pos % 5) {
                            case 0:
                                mask = 29;
                                break;
                            case 1:
                                mask = 34;
                                break;
                            case 2:
                                mask = 59;
                                break;
                            case 3:
                                mask = 89;
                                break;
                            default:
                                mask = 44;
                                break;
                        }
                        buffer[charIndex] = (char) (c ^ mask);
                        pos++;
                        if (end != 0) {
                            break;
                        }
                        buffer = chars;
                        charIndex = end;
                    }
                    checkEnd = 1;
                    continue;
                }
                if (end <= pos) {
                    String value = new String(chars).intern();
                    switch (currentState) {
                        case 0:
                            target[index] = value;
                            target = table;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            break decode;
                        default:
                            target[index] = value;
                            target = table;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue decode;
                    }
                }
                checkEnd = 0;
            }
        }
        strings = table;
    }
    
    /**
     * Returns null unless the key equals strings[1] and the unquoted value begins with strings[0];
     * those checks run only while controlFlag is 0.
     */
    public String getReference(ClcKeyValue qualifier) {
        int flag = QualifierRecognizer.controlFlag;
        Object referenceID = qualifier.getKey();
        if (flag == 0) {
            if (!referenceID.equals(strings[1])) {
                return null;
            }
            referenceID = qualifier.getValue();
        }
        // Under a non-zero flag the key itself is unquoted and returned, and it must be a String
        // for the cast to succeed.
        String reference = StringTools.removeQuotes((String) referenceID);
        // A fixed 17 characters are cut off after the prefix check, regardless of the length of
        // strings[0]; a 25-character unquoted value that passes the check leaves its last 8.
        if (flag == 0) {
            if (!reference.startsWith(strings[0])) {
                return null;
            }
            // remove the prefix
            reference = reference.substring(17);
        }
        return reference;
    }

    /**
     * Concatenates the base in strings[2] with reference as is.
     */
    public String getUrl(String reference) {
        return strings[2] + reference;
    }

    /**
     * Same entry getReference checks as the value prefix.
     */
    public String getShortName() {
        return strings[0];
    }
}
