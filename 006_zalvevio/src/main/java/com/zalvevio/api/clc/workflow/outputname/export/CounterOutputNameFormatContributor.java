/*
 * Supplies a counter value fixed at construction as the replacement text for the {counter}
 * placeholder.
 */
package com.zalvevio.api.clc.workflow.outputname.export;

import com.zalvevio.api.clc.workflow.outputname.AbstractOutputNameFormatContributor;

/**
 * {@link OutputNameFormatContributor} providing the counter value.
 */
public class CounterOutputNameFormatContributor extends AbstractOutputNameFormatContributor {
     /**
      * Public constant 1, offered as a first counter value; this class itself never reads it.
      */
     public static final int INITIAL_COUNTER = 1;

    private final int counter;

    public CounterOutputNameFormatContributor(int counter) {
        this.counter = counter;
    }

    /**
     * Ignores the token text and returns the counter in decimal, e.g. 7 becomes "7".
     */
    @Override
    public String getReplacement(String tokenString) throws UnsupportedOperationException {
        return Integer.toString(counter);
    }

    @Override
    public String getStringPlaceholder() {
        return "{counter}";
    }
}
