package com.zalvevio.api.free.datatypes;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.CLCStringValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

/**
 * This is how to store a String in a ClcObject. In most cases, it is better to save a richer data class into
 * the clc object. But if the only result of the plugin is some simple statistic or something similarly
 * small, then that value can be saved here by creating a ClcString and adding it to the ClcObjectHolder.
 */
public final class ClcString extends AbstractClcObject implements Replaceable, ClcStringable, StreamableObject
{
    // ***************************************************************************************************************
    //                                                Private variables
    // ***************************************************************************************************************
    static final long serialVersionUID = 6290996724813628738L;
    private String text;

    // masked string constants: [0] class key, [1] suffix appended to shortened names
    private static final String[] STRINGS = {
            decode(""),
            decode("")
    };
    
    // ***************************************************************************************************************
    //                                               Constructors
    // ***************************************************************************************************************
    /*
     * Creates a ClcString. If the text is longer than 10 characters, then the first 10 characters followed by a
     * suffix will be used as a name for the object used on workbenches.
     * 
     * @param text The text to store in the object
     */
    public ClcString(String text) {
        this.text = text;
        
        // make sure we have a name for the workbench
        if (text.length() > 10) {
            getObjectHolder().setName(text.substring(0, 10) + STRINGS[1]);
        } else {
            getObjectHolder().setName(text);
        }
    }
    
    /*
     * Creates a ClcString.
     * 
     * @param text The text to store in the object
     * @param name The name to show on workbenches
     */
    public ClcString(String text, String name) {
        this.text = text;
        
        // set the name for the workbench
        getObjectHolder().setName(name);
    }
    
    // ***************************************************************************************************************
    //                                           Accessing the object
    // ***************************************************************************************************************
    /**
     * See {@link #asString()} 
     */
    public String toString() {
        return text;
    }
    
    public String asString() {
        return toString();
    }
    
    /**
     * Set the string to the new value
     * 
     * @param text The new value of the string
     */
    public void setText(String text) {
        this.text = text;
        this.setDirty(true);
    }
    
    /*
     * Internal, do not use
     */
    public String getClassKey() {
        return STRINGS[0];
    }

    // ***************************************************************************************************************
    //                                    The text as a stream of plain text
    // ***************************************************************************************************************
    public InputStream openInputStream() {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    public Reader openReader() {
        return new StringReader(text);
    }

    public String getMimeType() {
        return "text/plain";
    }

    public String getCharsetName() {
        return StandardCharsets.UTF_8.name();
    }

    /**
     * The length of the text in UTF-8 bytes, as openInputStream gives it.
     */
    public long length() {
        return text.getBytes(StandardCharsets.UTF_8).length;
    }
    
    // ***************************************************************************************************************
    //                                           Serialization stuff
    // ***************************************************************************************************************
    /**
     * internal, do not use
     */
    @Deprecated
    public ClcString() {
        super();
    }
    
    /**
     * internal, do not use
     */
    @Deprecated
    public Object writeReplace() throws ObjectStreamException {
        CLCStringValue sv = new CLCStringValue();
        super.writeReplaceClcObject(sv);
        sv.text = this.text;
        return sv;
    }
    
    /**
     * internal, do not use
     */
    @Deprecated
    public void restoreState(Object tiv) {
        CLCStringValue sv = (CLCStringValue)tiv;
        super.restoreStateClcObject(sv);
        text = sv.text;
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
                    key = 1;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
