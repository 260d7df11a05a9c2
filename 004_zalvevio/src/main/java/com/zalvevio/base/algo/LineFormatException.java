/*
 * Checked exception whose message puts the line number first and ends with the offending line's
 * content.
 */
package com.zalvevio.base.algo;

final class LineFormatException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    public LineFormatException(String message, int line, String content) {
        super("Line " + line + " " + message + ":\n" + content);
    }
}
