/*
 * Sub-structure element built from a single base-pair element. It hands that element, plus two
 * class constants, to the SubRnaStructureElement constructor.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

/**
 * Connector stem sub-structure element.
 */
public final class ConnectorStemSubRnaStructureElement extends SubRnaStructureElement {

    // Encoded text constants, decoded when the class is loaded
    private static final String[] STRINGS = {
            decode(""),
            decode("")
    };

    /**
     * Each character is XORed with one of five keys, chosen by its index modulo 5.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /** Constructor from a BasePair element */
    public ConnectorStemSubRnaStructureElement(BasePairRnaStructureElement element) {
        // Passes the element together with both constants, in array order.
        super(element,STRINGS[0],STRINGS[1]);
    }
}
