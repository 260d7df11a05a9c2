/*
 * Checked exception for failures while fetching reference data objects, with or without an
 * underlying cause.
 */
package com.zalvevio.api.genomics.referencedata;

public class ReferenceDataObjectException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ReferenceDataObjectException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

    public ReferenceDataObjectException(final String message)
    {
        super(message);
    }
}
