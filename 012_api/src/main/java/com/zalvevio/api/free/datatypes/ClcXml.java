package com.zalvevio.api.free.datatypes;

/**
 * Internal, do not use
 */
public final class ClcXml extends AbstractClcObject
{
    private static final long serialVersionUID = -4455617748318967016L;
    private final String xml;

    // masked string constants: [0] workbench name, [1] toString prefix, [2] class key
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode("")
    };
    
    public ClcXml(String xml) {
        this.xml = xml;
        getObjectHolder().setName(STRINGS[0]);
    }
    
    public String getXml() {
        return xml;
    }

    public String toString() {
        return STRINGS[1] + xml + "";
    }
    
    /**
     * @return the classkey, needed for serialization. Please do not use
     */
    public String getClassKey() {
        return STRINGS[2];
    }

    /**
     * Reverses the XOR masking applied to the string constants.
     */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
