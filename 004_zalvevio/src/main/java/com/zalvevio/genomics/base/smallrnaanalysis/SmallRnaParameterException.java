package com.zalvevio.genomics.base.smallrnaanalysis;

/**
 * Checked exception raised by the small RNA analysis.
 *
 */
public class SmallRnaParameterException extends Exception
{

    private static final long serialVersionUID = 1L;


    /**
     * Checked, so callers must catch or declare it; the cause is kept.
     */
    public SmallRnaParameterException(String s, Throwable cause)
    {
        super(s, cause);
    }

    public SmallRnaParameterException(String s)
    {
        super(s);
    }

}
