/*
 * Extends the Swing selection model with lead moving and whole-selection replacement from a
 * BitSet.
 */
package com.zalvevio.api.clc.util.model;

import java.util.BitSet;

import javax.swing.ListSelectionModel;

public interface PermutableListSelectionModel extends ListSelectionModel{
	
	public void moveLeadSelectionIndex(int leadIndex);
	public void setSelection(BitSet selection);
	
}
