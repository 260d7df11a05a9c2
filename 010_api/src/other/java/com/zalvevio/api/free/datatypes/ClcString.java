package com.zalvevio.api.free.datatypes;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.CLCStringValue;

import java.io.ObjectStreamException;

/**
 * Class for holding a single String in a ClcObject.
 */
public final class ClcString extends AbstractClcObject implements Replaceable, ClcStringable {
    static final long serialVersionUID = 6290996724813628738L;

    private String text;

    private static final String[] strings;

    // Decodes the string constants used by this class
    static {
        String[] decoded = new String[2];
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        decoded[0] = new String(chars).intern();
        char[] chars2 = "".toCharArray();
        for (int i = 0; i < chars2.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars2[i] = (char) (chars2[i] ^ key);
        }
        decoded[1] = new String(chars2).intern();
        strings = decoded;
    }

    /**
     * Instantiates a new clc string.
     *
     * @param text the text to contain
     */
    public ClcString(String text) {
        super();
        this.text = text;
        if (text.length() > 10) {
            getObjectHolder().setName(text.substring(0, 10) + strings[0]);
        } else {
            getObjectHolder().setName(text);
        }
    }

    /**
     * Instantiates a new clc string with a separate name.
     *
     * @param text the text to contain
     * @param name the name of the object
     */
    public ClcString(String text, String name) {
        this.text = text;
        getObjectHolder().setName(name);
    }

    @Override
    public String toString() {
        return text;
    }

    public String asString() {
        return toString();
    }

    /**
     * Sets the text.
     *
     * @param text the new text
     */
    public void setText(String text) {
        this.text = text;
        setDirty(true);
    }

    /**
     * {@inheritDoc}
     */
    public String getClassKey() {
        return strings[1];
    }


    /**
     * 
     * @deprecated only for use by persistence.
     */
    @Deprecated
    public ClcString() {
    }

    /**
     * Returns the SerializableValue corresponding to this instance of ClcObject
     * <br><br>
     * This method is used primarily within persistence.<br><br>
     * 
     * 
     * @return the serializable form of this object
     */
    
    @Deprecated
    public Object writeReplace() throws ObjectStreamException {
        CLCStringValue value = new CLCStringValue();
        super.writeReplaceClcObject(value);
        value.text = text;
        return value;
    }

    /**
     * Restores the state of this instance from the SerializableValue.
     * <br><br>
     * This method is called primarily within persistence.<br><br>
     * IMPORTANT: The state of this instance should only be influenced by the
     * given value, all other previous state should be removed.
     * 
     * @param serializableValue the serializable form to restore state from
     */
    @Deprecated
    public void restoreState(Object serializableValue) {
        CLCStringValue value = (CLCStringValue) serializableValue;
        super.restoreStateClcObject(value);
        text = value.text;
    }


}
