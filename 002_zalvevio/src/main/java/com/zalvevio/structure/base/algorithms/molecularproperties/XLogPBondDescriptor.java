/*
 * Pairs each of the nine xLogP bond descriptor constants with a bond type and an atom class, and
 * tests elements against those atom classes. Each constant stores its pair, getBondCheck does the
 * reverse lookup from a pair to a constant, and each AtomClass constant supplies its own element
 * test.
 */
package com.zalvevio.structure.base.algorithms.molecularproperties;

import com.zalvevio.api.structure.base.datatypes.Bond.BondType;
import com.zalvevio.api.structure.base.datatypes.Element;

/**
 * The bond descriptors used in the xLogP algorithm. Each of these objects are descriptors for bonds constructed from
 * an element and a {@link BondType}.
 * For example, {@link #SINGLE_A} matches bonds constructed by {@link BondType#SINGLE} and an {@link Element} that
 * fits {@link AtomClass#A} (any heavy atom).
 */

public enum XLogPBondDescriptor {

    SINGLE_C(BondType.SINGLE, AtomClass.C),
    SINGLE_X(BondType.SINGLE, AtomClass.X),
    SINGLE_A(BondType.SINGLE, AtomClass.A),
    DOUBLE_X(BondType.DOUBLE, AtomClass.X),
    DOUBLE_C(BondType.DOUBLE, AtomClass.C),
    DOUBLE_A(BondType.DOUBLE, AtomClass.A),
    AROMATIC_R(BondType.AROMATIC, AtomClass.R),
    AROMATIC_X(BondType.AROMATIC, AtomClass.X),
    AROMATIC_A(BondType.AROMATIC, AtomClass.A);

    private final BondType bondType;
    private final AtomClass xLogPDescriptor;

    XLogPBondDescriptor(BondType bondType, AtomClass xLogPDescriptor) {
        this.bondType = bondType;
        this.xLogPDescriptor = xLogPDescriptor;
    }

    public BondType getBondType() {
        return bondType;
    }

    public AtomClass getXLogPDescriptor() {
        return xLogPDescriptor;
    }

    /**
     * The reverse of the constructor pairs; any pair not listed gives null, e.g. SINGLE with R,
     * DOUBLE with R, or any pair that uses N.
     */
    public static XLogPBondDescriptor getBondCheck(BondType bondType, AtomClass xLogPDescriptor){

        if (bondType == BondType.SINGLE && xLogPDescriptor == AtomClass.C){   return SINGLE_C;   }
        if (bondType == BondType.SINGLE && xLogPDescriptor == AtomClass.X){   return SINGLE_X;   }
        if (bondType == BondType.SINGLE && xLogPDescriptor == AtomClass.A){   return SINGLE_A;   }
        if (bondType == BondType.DOUBLE && xLogPDescriptor == AtomClass.X){   return DOUBLE_X;   }
        if (bondType == BondType.DOUBLE && xLogPDescriptor == AtomClass.C){   return DOUBLE_C;   }
        if (bondType == BondType.DOUBLE && xLogPDescriptor == AtomClass.A){   return DOUBLE_A;   }
        if (bondType == BondType.AROMATIC && xLogPDescriptor == AtomClass.R){ return AROMATIC_R; }
        if (bondType == BondType.AROMATIC && xLogPDescriptor == AtomClass.X){ return AROMATIC_X; }
        if (bondType == BondType.AROMATIC && xLogPDescriptor == AtomClass.A){ return AROMATIC_A; }

        return null;
    }

    public enum AtomClass {

        // heteroatom
        X {
            public boolean isMatchToElement(Element element) {
                // Anything except carbon, hydrogen and iodine, so oxygen, nitrogen and other
                // halogens such as chlorine all count.
                return (element!=Element.C && element!=Element.H && element!=Element.I);
            }

        // ring carbon
        }, R {
            // Tests only the element, so its result always equals C's; ring membership is not
            // checked here.
            public boolean isMatchToElement(Element element) {
                return element == Element.C;
            }

        // any heavy atom
        }, A {
            public boolean isMatchToElement(Element element) {
                return element != Element.H;
            }

        // carbon
        }, C {
            public boolean isMatchToElement(Element element) {
                return element == Element.C;
            }

        // nitrogen
        }, N {
            public boolean isMatchToElement(Element element) {
                return element == Element.N;
            }
        };

        /**
         * Classes overlap: carbon, for example, matches R, A and C, while hydrogen matches none of
         * X, R or A.
         */
        public abstract boolean isMatchToElement(Element element);

    }
}
