package com.zalvevio.structure.base.algorithms.molecularproperties.logp;

import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Element;

/**
 * All instances are unique, so lookups can compare by identity.
 * Only nine different permutations of bond check are used, so they are hardcoded here.
 */
public enum BondCheck {

    /**
     * Single bond to C
     */
    SINGLE_C(Bond.BondType.SINGLE, XLogPDescriptor.C),
    /**
     * Single bond to any non-C, non-H, non-I
     */
    SINGLE_X(Bond.BondType.SINGLE, XLogPDescriptor.X),

    /**
     * Single bond to any non-H element
     */
    SINGLE_A(Bond.BondType.SINGLE, XLogPDescriptor.A),

    /**
     * Double bond to any non-C, non-H, non-I
     */
    DOUBLE_X(Bond.BondType.DOUBLE, XLogPDescriptor.X),

    /**
     * Double bond to C
     */
    DOUBLE_C(Bond.BondType.DOUBLE, XLogPDescriptor.C),

    /**
     * Double bond to any non-H element
     */
    DOUBLE_A(Bond.BondType.DOUBLE, XLogPDescriptor.A),

    /**
     * Aromatic bond to C
     */
    AROMATIC_R(Bond.BondType.AROMATIC, XLogPDescriptor.R),

    /**
     * Aromatic bond to any non-C, non-H, non-I
     */
    AROMATIC_X(Bond.BondType.AROMATIC, XLogPDescriptor.X),

    /**
     * Aromatic bond to any non-H element
     */
    AROMATIC_A(Bond.BondType.AROMATIC, XLogPDescriptor.A);

    private final Bond.BondType b;
    private final XLogPDescriptor x;

    private BondCheck(Bond.BondType b, XLogPDescriptor x) {
        this.b = b;
        this.x = x;
    }

    public Bond.BondType getBondType() {
        return b;
    }

    public XLogPDescriptor getXLogPDescriptor() {
        return x;
    }

    /**
     * Returns null for any pair outside the nine constants. Examples are DOUBLE with R, any pair
     * using N, and bond types such as DELOCALIZED.
     */
    public static BondCheck getBondCheck(Bond.BondType b, XLogPDescriptor x) {
        if (b == Bond.BondType.SINGLE && x == XLogPDescriptor.C)
            return SINGLE_C;
        else if (b == Bond.BondType.SINGLE && x == XLogPDescriptor.X)
            return SINGLE_X;
        else if (b == Bond.BondType.SINGLE && x == XLogPDescriptor.A)
            return SINGLE_A;

        else if (b == Bond.BondType.DOUBLE && x == XLogPDescriptor.X)
            return DOUBLE_X;
        else if (b == Bond.BondType.DOUBLE && x == XLogPDescriptor.C)
            return DOUBLE_C;
        else if (b == Bond.BondType.DOUBLE && x == XLogPDescriptor.A)
            return DOUBLE_A;

        else if (b == Bond.BondType.AROMATIC && x == XLogPDescriptor.R)
            return AROMATIC_R;
        else if (b == Bond.BondType.AROMATIC && x == XLogPDescriptor.X)
            return AROMATIC_X;
        else if (b == Bond.BondType.AROMATIC && x == XLogPDescriptor.A)
            return AROMATIC_A;
        return null;
    }

    /**
     * X = Any element other than carbon, hydrogen and iodine
     * R = Carbon
     * A = Any element other than hydrogen
     * C = Carbon
     * N = Nitrogen
     */
    public enum XLogPDescriptor {
        /**
         * Iodine is excluded along with carbon and hydrogen, so a bond to iodine matches only A.
         */
        X {
            @Override
            public boolean isMatchToElement(Element e) {
                // X accepts nitrogen, so checkBond's special-group rule can satisfy X checks.
                return (e != Element.C && e != Element.H && e!= Element.I);
            }
        },
        /**
         * R and C both accept only carbon. R is paired with aromatic bonds, C with single and
         * double bonds.
         */
        R {
            @Override
            public boolean isMatchToElement(Element e) {
                return e == Element.C;
            }
        },
        A{
            @Override
            public boolean isMatchToElement(Element e) {
                // A accepts nitrogen, so the special-group rule also applies to A checks.
                return e != Element.H;
            }
        },
        C{
            @Override
            public boolean isMatchToElement(Element e) {
                return e == Element.C;
            }
        },
        /**
         * No BondCheck constant uses N; it is only used to test whether an element is nitrogen.
         */
        N{
            @Override
            public boolean isMatchToElement(Element e) {
                return e == Element.N;
            }
        };

        public abstract boolean isMatchToElement(Element e);


    }



}
