/*
 * Lists the two read ends that bases can be trimmed from, each holding a display label and a
 * description. getName and toString both return the label.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

/**
 * Auxiliary enumerator listing 5 prime end and 3 prime end options for trimming bases from a read.
 *
 */

public enum SequenceEndParameterOption implements Named, Described {
    FIVE_PRIME("Trim from 5'-end", "Bases will be trimmed from 5'-end of the read"),
    THREE_PRIME("Trim from 3'-end","Bases will be trimmed from 3'-end of the read");

    String name;
    String described;

    SequenceEndParameterOption(String name, String described)
    {
        this.name = name;
        this.described = described;
    }

    @Override
    public String getDescription()
    {
        return described;
    }

    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Returning the label means any text rendering shows "Trim from 5'-end" rather than
     * FIVE_PRIME.
     */
    @Override
    public String toString()
    {
        return name;
    }
}
