/*
 * Pairs a bond type with an element class to define nine bond patterns, and maps a pair back to
 * its pattern. ElementClass holds element tests, and each of its constants overrides the one
 * matches method.
 */
package com.zalvevio.structure.base.algorithms;

import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Element;

public enum BondPattern {
    SINGLE_C(Bond.BondType.SINGLE, ElementClass.C),
    SINGLE_X(Bond.BondType.SINGLE, ElementClass.X),
    SINGLE_A(Bond.BondType.SINGLE, ElementClass.A),
    DOUBLE_X(Bond.BondType.DOUBLE, ElementClass.X),
    DOUBLE_C(Bond.BondType.DOUBLE, ElementClass.C),
    DOUBLE_A(Bond.BondType.DOUBLE, ElementClass.A),
    AROMATIC_R(Bond.BondType.AROMATIC, ElementClass.R),
    AROMATIC_X(Bond.BondType.AROMATIC, ElementClass.X),
    AROMATIC_A(Bond.BondType.AROMATIC, ElementClass.A);
    private final Bond.BondType bondType;
    private final ElementClass elementClass;

    private BondPattern(Bond.BondType bondType, ElementClass elementClass) {
        this.bondType = bondType;
        this.elementClass = elementClass;
    }

    public Bond.BondType getBondType() {
        return this.bondType;
    }

    public ElementClass getElementClass() {
        return this.elementClass;
    }

    /**
     * Returns the constant for the pair, or null when the pair has no constant. For example,
     * (AROMATIC, C) and (SINGLE, R) give null, every pair with N gives null because no pattern
     * uses N, and a null argument gives null.
     */
    public static BondPattern of(Bond.BondType bondType, ElementClass elementClass) {
        if (bondType == Bond.BondType.SINGLE && elementClass == ElementClass.C) {
            return SINGLE_C;
        } else if (bondType == Bond.BondType.SINGLE && elementClass == ElementClass.X) {
            return SINGLE_X;
        } else if (bondType == Bond.BondType.SINGLE && elementClass == ElementClass.A) {
            return SINGLE_A;
        } else if (bondType == Bond.BondType.DOUBLE && elementClass == ElementClass.X) {
            return DOUBLE_X;
        } else if (bondType == Bond.BondType.DOUBLE && elementClass == ElementClass.C) {
            return DOUBLE_C;
        } else if (bondType == Bond.BondType.DOUBLE && elementClass == ElementClass.A) {
            return DOUBLE_A;
        } else if (bondType == Bond.BondType.AROMATIC && elementClass == ElementClass.R) {
            return AROMATIC_R;
        } else if (bondType == Bond.BondType.AROMATIC && elementClass == ElementClass.X) {
            return AROMATIC_X;
        } else {
            return bondType == Bond.BondType.AROMATIC && elementClass == ElementClass.A ? AROMATIC_A : null;
        }
    }

    public static enum ElementClass {
        // any element except carbon, hydrogen and iodine
        X {
            @Override
            public boolean matches(Element element) {
                return element != Element.C && element != Element.H && element != Element.I;
            }
        },
        /**
         * Matches carbon only, the same test as C. The two stay separate constants: only the
         * aromatic pattern uses R, while the single and double patterns use C.
         */
        R {
            @Override
            public boolean matches(Element element) {
                return element == Element.C;
            }
        },
        // any heavy atom
        A {
            @Override
            public boolean matches(Element element) {
                return element != Element.H;
            }
        },
        C {
            @Override
            public boolean matches(Element element) {
                return element == Element.C;
            }
        },
        /**
         * Matches nitrogen only; no BondPattern constant refers to it.
         */
        N {
            @Override
            public boolean matches(Element element) {
                return element == Element.N;
            }
        };

        /**
         * Each constant supplies its own test. A null element passes X and A, since both only
         * compare by reference, and fails R, C and N.
         */
        public abstract boolean matches(Element element);
    }
}
