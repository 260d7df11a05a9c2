/*
 * Wraps a ValidationException as a control exception, keeping it as the cause and prefixing its
 * message with SANITY_PREFIX.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.progene.base.workflow.control.ValidationException;

public class SanityCheckException extends ControlException
{
    public static final String SANITY_PREFIX = "Sanity check failed: ";
    private static final long serialVersionUID = 1L;

    public SanityCheckException(ValidationException cause)
    {
        super(SANITY_PREFIX + cause.getMessage(), cause);
    }
}
