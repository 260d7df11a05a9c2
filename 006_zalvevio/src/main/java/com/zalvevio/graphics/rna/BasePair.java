/*
 * Holds two bases as b1 and b2; layout code reads their angles to place a helix between them.
 */
package com.zalvevio.graphics.rna;

class BasePair {
    Base b1;
    Base b2;

    @Override
	public String toString() {
        return b1 + "\n" + b2 + "\n";
    }

    BasePair(Base p1, Base p2) {
        if(p1.getPos() < p2.getPos()) {
            b1 = p1;
            b2 = p2;
        } else {
            b1 = p1;
            b2 = p2;
        }
    }
}
