/*
 * Matches DisulfideBondValue field for field, except that its two extra strings are named
 * fromSymOp and toSymOp instead of startSymOp and endSymOp.
 */
package com.zalvevio.data.bioinformatics.structure.macromolecule;

import com.zalvevio.data.AbstractValue;
import java.util.ArrayList;

/**
 * Saved state of Linkage: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LinkageValue extends AbstractValue {

    /**
     * Java serialization rejects a stream carrying a different number, so changing it makes
     * linkages saved earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    public Object app;
    public ArrayList childIds;
    public Object description;
    public String fromAltLoc;
    public String fromAtomName;
    public String fromChain;
    public String fromIns;
    public String fromRes;
    public String fromResId;
    public String fromSymOp;
    public Object id;
    public String toAltLoc;
    public String toAtomName;
    public String toChain;
    public String toIns;
    public String toRes;
    public String toResId;
    public String toSymOp;
    public Object type;
}
