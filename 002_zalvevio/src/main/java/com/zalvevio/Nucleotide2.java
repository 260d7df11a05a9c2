/*
 * Represents one character of the padded bracket string laid out by PopupMenuStyler. Its symbol
 * and position are fixed at construction. Its partner, owning HelixLoop, index, angle and
 * screen-independent coordinates are filled in later, during layout and drawing.
 * StructurePainter.drawNucleotide sets the coordinates, and PopupMenuStyler reads the angle back
 * when placing helices and the start label.
 */
package com.zalvevio;

class Nucleotide2 {
    private final int position;
    private final char symbol;
    private boolean artificial = false;
    private Nucleotide2 partner = null;
    private Vector2 coordinates;
    private double angle;
    private HelixLoop element = null;
    /**
     * Stays -1 for artificial gap and brace positions; real positions get consecutive indexes from
     * 0 in normalizeBrackets.
     */
    private int index = -1;

    @Override
    public String toString() {
        return "pos = " + position + ", ch = " + symbol + ", artificial = " + artificial + ", angle = " + angle;
    }

    void setIndex(int index) {
        this.index = index;
    }

    int getIndex() {
        return this.index;
    }

    /**
     * Hash and equality use the position alone, so two nucleotides at the same position are equal
     * whatever their symbol, partner or flags.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + position;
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
        final Nucleotide2 other = (Nucleotide2) obj;
        if (position != other.position) {
            return false;
        }
        return true;
    }

    HelixLoop getElement() {
        return element;
    }

    void setElement(HelixLoop element) {
        this.element = element;
    }

    void setCoordinates(double x, double y) {
        coordinates = new Vector2(x, y);
    }

    Vector2 getCoordinates() {
        return coordinates;
    }

    void setAngle(double angle) {
        this.angle = angle;
    }

    double getAngle() {
        return angle;
    }

    Nucleotide2( char symbol, int position) {
        this.symbol = symbol;
        this.position = position;
    }

    /**
     * True once a non-null partner is set; normalizeBrackets links both ends of each bracket pair,
     * braces included.
     */
    boolean isPaired() {
        return partner != null;
    }

    void markArtificial() {
        this.artificial = true;
    }

    void setPartner(Nucleotide2 nucl2) {
        this.partner = nucl2;
    }
    
    int getPosition() {
        return position;
    }
    
    boolean isReal() {
        return !this.artificial;
    }

    char getSymbol() {
        return symbol;
    }

    Nucleotide2 getPartnerNucleotide() {
        return partner;
    }
}
