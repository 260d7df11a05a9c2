/*
 * Joins non-null strings with a separator; consume returns the joined text, or null if nothing was
 * appended, and resets the builder.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

public class SeparatedStringBuilder {

    private final String separator;

    private StringBuilder buffer;

    public SeparatedStringBuilder(String separator) {
        this.separator = separator;
    }

    public void append(String s) {
        if (null == s) {
            return;
        }
        // A null buffer means nothing has been appended yet, so the separator goes only between
        // items: "a" then "b" with "," gives "a,b".
        if (null == this.buffer) {
            this.buffer = new StringBuilder();
        } else {
            this.buffer.append(this.separator);
        }
        this.buffer.append(s);
    }

    public String consume() {
        String s = (null == this.buffer) ? null : this.buffer.toString();
        this.buffer = null;
        return s;
    }
}
