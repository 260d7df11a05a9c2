/*
 * A checked exception carrying a message that describes which spike-in control data rule was
 * broken.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.control;

public final class SpikeInControlInvariantViolationException extends Exception{

    private static final long serialVersionUID = 179767411589529324L;

    public SpikeInControlInvariantViolationException(final String message){
        super(message);
    }
}
