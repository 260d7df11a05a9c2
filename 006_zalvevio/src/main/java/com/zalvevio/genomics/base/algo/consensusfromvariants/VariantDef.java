/*
 * Describes a variant as replacing the main positions from start up to, but not including, end
 * with a symbol array.
 */
package com.zalvevio.genomics.base.algo.consensusfromvariants;

import java.io.Serializable;

abstract class VariantDef implements Serializable {

    private static final long serialVersionUID = 1;

    public abstract int getMainStartPosition();

    public abstract int getMainEndPosition();

    public abstract byte[] getVariantSymbols();

    /**
     * For example, start 5, end 7 with three symbols is an indel, while the same span with two
     * symbols is a substitution.
     */
    public boolean isIndel() {
        int mainLength = this.getMainEndPosition() - this.getMainStartPosition();
        int variantLength = this.getVariantSymbols().length;
        return mainLength != variantLength;
    }
}
