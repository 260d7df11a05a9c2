package com.zalvevio.api.free.datatypes.framework.history;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.ParameterEntryValue;

import java.io.ObjectStreamException;

/**
 <p> ParameterEntry class.<br>
 Holds the parameter name and the parameter value for one
 parameter in a <code>HistoryEntry</code>. Parameters are stored
 as plain Strings.
 @see HistoryEntry
 */
public final class ParameterEntry implements Replaceable {

    private String name;
    private String value;
    private static final String separator;
    static
        {
            // Decodes the obfuscated separator string.
            char[] charArray = "".toCharArray();
            for(int i = 0; i < charArray.length; i++) {
                int mask;
                if(i % 5 == 0) mask = 28;
                else if(i % 5 == 1) mask = 63;
                else if(i % 5 == 2) mask = 66;
                else if(i % 5 == 3) mask = 108;
                else mask = 50;
                charArray[i] = (char) (charArray[i] ^ mask);
            }
            separator = new String(charArray).intern();
        }

    /**
     Creates a <code>ParameterEntry</code> with
     a name and a value.
     @param pname name of the parameter.
     @param pvalue value of the parameter.
     */
    public ParameterEntry(String pname, String pvalue) {
        name = pname;
        value = pvalue;
    }

    /**
     Returns the parameter name
     @return the parameter name.
     */
    public String getParameterName() {
        return name;
    }

    /**
     Returns the parameter value
     @return the parameter value.
     */
    public String getParameterValue() {
        return value;
    }

    /**
     Returns the parameter information as a string.
     @return name and value separated by some symbol.
     */
    public String toString() {
        return name + separator + value;
    }

    /////////// Serialize //////////////////

    @Deprecated
    public ParameterEntry() {

    }

    @Override
    @Deprecated
    public Object writeReplace() throws ObjectStreamException {
        ParameterEntryValue values = new ParameterEntryValue();
        values.name = name;
        values.value = value;
        return values;
    }

    @Deprecated
    public void restoreState(Object state) throws ObjectStreamException {
        final ParameterEntryValue values = (ParameterEntryValue) state;
        name = values.name;
        value = values.value;
    }
}
