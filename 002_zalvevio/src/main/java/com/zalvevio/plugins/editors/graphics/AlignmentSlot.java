package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;

/**
 * Contains a pointer to a matching read,
 * a symbol position in matched reads, and the symbol itself.
 */
public class AlignmentSlot {

    private CompoundLocalAlignment alignment;
	private int position;
	private byte symbol;
	/**
	 * This is the only field that changes after construction. It starts false and changes only
	 * through setHighlighted.
	 */
	private boolean highlighted;
	
	public AlignmentSlot(CompoundLocalAlignment alignment, int position, byte symbol) {
		this.alignment = alignment;
		this.position = position;
		this.symbol = symbol;
		this.highlighted = false;
	}

	public CompoundLocalAlignment getAlignment() {
		return alignment;
	}

	public int getPosition() {
		return position;
	}
	
	public byte getSymbol() {
		return symbol;
	}


    public boolean getHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean input) {
        highlighted = input;
    }
}
