/*
 * Pairs a text with a number taken from its digits, so tables can sort such strings numerically
 * with the text as tie-breaker; both the text and the number are packed into a byte stream.
 */
package com.zalvevio.api.base.tools;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.IOException;

public final class NumberString implements TableSorterObject<NumberString>, BytePackable {

    private static final long serialVersionUID = 1L;

    private String string;
    private Long value;

    public NumberString(String string) {
        if (string == null) {
            throw new IllegalArgumentException("string cannot be null");
        }
        this.string = string;

        // The value is the substring StringTools.find returns for DIGITS, parsed as a long. If
        // none is found or parsing fails, the value stays null and only the text decides order.
        Long val = null;
        try {
            final String numberSubstring = StringTools.find(string, StringTools.DIGITS);
            if (numberSubstring != null) {

                val = Long.parseLong(numberSubstring);
            }
        } catch (NumberFormatException e) {
            // no much we can do
        }
        this.value = val;
    }

    public NumberString() {
    }


    public String getString() {
        return string;
    }

    public Long getLong() {
        return value;
    }

    /**
     * Equality and hash use only the text; the derived number plays no part in them.
     */
    public boolean equals(Object o) {
        if (!(o instanceof NumberString)) {
            return false;
        }
        return ((NumberString) o).string.equals(string);
    }

    public int hashCode() {
        return string.hashCode();
    }

    public int compareTo(NumberString ns) {
        int c;
        // Numbers decide first, so texts whose numbers are 9 and 10 order by 9 against 10 rather
        // than by their characters. Equal numbers fall back to string order.
        c = Null.compare(value, ns.value);
        if (c != 0) {
            return c;
        }
        return string.compareTo(ns.string);
    }

    public String toString() {
        return this.string;
    }


    public void pack(BytePackingOutputStream stream) throws IOException {
        stream.packUnsharedString(string);
        // A presence flag comes before the long so that unpack knows whether to read it; unpack
        // reads the same fields in the same order.
        stream.packBoolean(value != null);
        if (value != null) {
            stream.packLong(value);
        }
    }

    public void unpack(BytePackingInputStream stream) throws IOException, ClassNotFoundException {
        string = stream.unpackUnsharedString();
        value = null;
        if (stream.unpackBoolean()) {
            value = stream.unpackLong();
        }
    }
}
