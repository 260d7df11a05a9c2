/*
 * Describes a link between two residue atoms as mirrored from and to groups of six strings each,
 * plus a model string, a float angle, and generic id, type, description and app objects.
 */
package com.zalvevio.data.bioinformatics.structure.macromolecule;

import com.zalvevio.data.AbstractValue;
import java.util.ArrayList;

/**
 * Saved state of CisPeptide: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CisPeptideValue extends AbstractValue {

    /**
     * Changing this number makes objects saved under the old one unreadable.
     */
    private static final long serialVersionUID = 1L;

    public float angle;
    public Object app;
    public ArrayList childIds;
    public Object description;
    public String fromAltLoc;
    public String fromAtomName;
    public String fromChain;
    public String fromIns;
    public String fromRes;
    public String fromResId;
    public Object id;
    public String model;
    public String toAltLoc;
    public String toAtomName;
    public String toChain;
    public String toIns;
    public String toRes;
    public String toResId;
    public Object type;
}
