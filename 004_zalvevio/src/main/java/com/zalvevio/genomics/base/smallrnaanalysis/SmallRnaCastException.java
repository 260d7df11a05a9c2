package com.zalvevio.genomics.base.smallrnaanalysis;

/**
 * ClassCastException raised by the small RNA analysis.
 *
 */
public class SmallRnaCastException extends ClassCastException
{

    private static final long serialVersionUID = 1L;


    /**
     * Unchecked, because it extends ClassCastException; callers need not declare it.
     */
    public SmallRnaCastException(String s)
    {
        super(s);
    }

}
