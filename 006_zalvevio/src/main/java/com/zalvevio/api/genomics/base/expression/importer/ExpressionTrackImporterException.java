/*
 * Checked exception used to report failures during expression track import, with the message,
 * cause, and message-plus-cause forms of Exception.
 */
package com.zalvevio.api.genomics.base.expression.importer;

public class ExpressionTrackImporterException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ExpressionTrackImporterException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ExpressionTrackImporterException(String message)
    {
        super(message);
    }

    public ExpressionTrackImporterException(Throwable cause)
    {
        super(cause);
    }
}
