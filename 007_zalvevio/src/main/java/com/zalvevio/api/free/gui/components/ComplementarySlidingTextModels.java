/*
 * Links two StringEndsSlidingTextModels, top as row 0 and bottom as row 1. When either model
 * changes, the other model's StringEndsInfo is rebuilt from both rows' current strings. The start
 * strings fix the original ends, and a flag keeps that rebuild from feeding back.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.free.gui.components.StringEndsSlidingTextModel.StringEndsInfo;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Sets up two string ends sliding text models, adjusting them according
 * to each others content.
 *
 */
public final class ComplementarySlidingTextModels {
	private final String[][] fullStrings;
	private final String[][] startStrings;
	private String[][] currentStrings;
	private StringEndsSlidingTextModel topModel;
	private StringEndsSlidingTextModel botModel;
	private boolean adjustmentInProgress = false;
	
	public ComplementarySlidingTextModels(String[][] fullStrings, String[][] startStrings) {
		this.fullStrings = fullStrings;
		this.startStrings = startStrings;
		// Starts as the same array as startStrings; adjustModels later replaces it and never
		// writes into it.
		currentStrings = startStrings;
		topModel = new StringEndsSlidingTextModel(getInfo(0));
		botModel = new StringEndsSlidingTextModel(getInfo(1));
		ChangeListener changeListener = new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				adjustModels((StringEndsSlidingTextModel)e.getSource());
			}
		};
		topModel.addChangeListener(changeListener);
		botModel.addChangeListener(changeListener);
	}
	
	@SuppressWarnings("hiding")
	private StringEndsInfo[] getInfo(int row) {
		StringEndsInfo[] result = new StringEndsInfo[fullStrings[row].length];
		for( int i=0; i<result.length; i++ ){
			// Segment i reads its left end at index 3*i-1 and its right end at 3*i+1; the first
			// segment has no left end and the last has no right end.
			int padLeft = i==0 ? 0 : currentStrings[row][3*i-1].length();
			int padRight = i==result.length-1 ? 0 : currentStrings[row][3*i+1].length();
			int origPadLeft = i==0 ? 0 : startStrings[row][3*i-1].length();
			int origPadRight = i==result.length-1 ? 0 : startStrings[row][3*i+1].length();
			int otherPadLeft = i==0 ? 0 : currentStrings[1 - row][3*i-1].length();
			int otherPadRight = i==result.length-1 ? 0 : currentStrings[1-row][3*i+1].length();
			// Ends are passed as min, current, max. Example: full length 8, original right end 2,
			// other row 3, current 2 gives 8-3=5, 8-2=6, 8-2=6; left ends 1 original, 4 other, 1
			// current give 1, 1, 4.
			result[i] = new StringEndsInfo(fullStrings[row][i], Math.min(origPadLeft, otherPadLeft), padLeft, Math.max(origPadLeft, otherPadLeft), fullStrings[row][i].length()-Math.max(origPadRight, otherPadRight), fullStrings[row][i].length()-padRight, fullStrings[row][i].length()-Math.min(origPadRight, otherPadRight));
		}
		return result;
	}

	private void adjustModels(StringEndsSlidingTextModel masterModel) {
		// Set while the slave is updated, so a change event raised then is ignored instead of
		// adjusting the master back.
		if( adjustmentInProgress ){
			return;
		}
		int masterRow = masterModel==topModel ? 0 : 1;
		StringEndsSlidingTextModel slaveModel = masterModel==topModel ? botModel : topModel;
		int slaveRow = 1 - masterRow;
		currentStrings = new String[2][];
		currentStrings[masterRow] = masterModel.getStrings();
		currentStrings[slaveRow] = slaveModel.getStrings();
		adjustmentInProgress = true;
		slaveModel.setStringEndsInfo(getInfo(slaveRow));
		adjustmentInProgress = false;
	}

	public SlidingTextModel getTopModel() {
		return topModel;
	}

	public SlidingTextModel getBotModel() {
		return botModel;
	}

	public String[][] getCurrentStrings() {
		// Reads both models directly, not the cached currentStrings.
		return new String[][] {topModel.getStrings(), botModel.getStrings()};
	}
}
