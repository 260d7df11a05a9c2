/*
 * Represents one base of the drawn structure: its letter, its index in the padded bracket string,
 * a padding flag, its partner, the loop holding it, and a layout point and angle. RnaDrawer
 * creates bases while parsing, links partners both ways with setPairing, and marks padding with
 * setArtificial and a real position of -1.
 */
package com.zalvevio.graphics.rna;

class Base {
    private final int pos;
    private final char ch;
    private boolean artificial = false;
    private Base pairsTo = null;
    private Vec vec;
    private double angle;
    private SubStructure loop = null;
    /**
     * Stays -1 for padding bases; real bases are numbered from 0 in string order.
     */
    private int realPos = -1;
    
    @Override
	public String toString() {
        return "pos = " + pos + ", ch = " + ch +
        ", artificial = " + artificial + ", angle = " + angle;
    }

    void setRealPos(int p) {
    	realPos = p;
    }
    
    int getRealPos() {
    	return realPos;
    }
    
    /**
     * Hash and equality use only pos, so bases with the same index are equal regardless of letter
     * or pairing.
     */
    @Override
	public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + pos;
        return result;
    }

    @Override
	public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Base other = (Base) obj;
        if (pos != other.pos) {
            return false;
        }
        return true;
    }

    SubStructure getLoop() {
        return loop;
    }

    void setLoop(SubStructure loop) {
        this.loop = loop;
    }

    /**
     * Sets drawing coordinates, not the index pos.
     */
    void setPos(double x, double y) {
        vec = new Vec(x, y);
    }

    Vec getVec() {
        return vec;
    }

    void setAngle(double angle) {
        this.angle = angle;
    }

    double getAngle() {
        return angle;
    }

    Base(char ch, int pos) {
        this.ch = ch;
        this.pos = pos;
    }

    boolean paired() {
        return pairsTo != null;
    }

    void setArtificial() {
        artificial = true;
    }

    void setPairing(Base b) {
        pairsTo = b;
    }

    int getPos() {
        return pos;
    }

    boolean isReal() {
        return !artificial;
    }

    char getChar() {
        return ch;
    }

    Base pairedTo() {
        return pairsTo;
    }
}
