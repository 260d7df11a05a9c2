package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;

public class MAScatterPlotSidePanelModel extends ScatterPlotSidePanelModel {

	private static final String UKEY_DRAW_Y_EQUAL_ZERO_AXIS;

	// Decodes the obfuscated state key
	static {
		String unmasked = "";
		char[] masked = unmasked.toCharArray();
		for (int i = 0; i < masked.length; i++) {
			switch(i%5) {
				case 0:
					masked[i] = (char) (masked[i] ^  '\u000b');
					break;
				case 1:
					masked[i] = (char) (masked[i] ^  '*');
					break;
				case 2:
					masked[i] = (char) (masked[i] ^  '8');
					break;
				case 3:
					masked[i] = (char) (masked[i] ^  'I');
					break;
				default:
					masked[i] = (char) (masked[i] ^  'i');
					break;
			}
		}
		UKEY_DRAW_Y_EQUAL_ZERO_AXIS = new String(masked).intern();
		
	}

	public MAScatterPlotSidePanelModel(Plotable plotable, Plot plot) {
		super(plotable, plot);
		reset();
	}
	
	private void reset() {
		this.drawYEqualsZeroLine = true;
	}
	
	private boolean drawYEqualsZeroLine;
	
	@Override
	protected void loadModelInternal(State state) {
		super.loadModelInternal(state);
		this.drawYEqualsZeroLine = (Boolean) state.get(UKEY_DRAW_Y_EQUAL_ZERO_AXIS, Boolean.class, this.drawYEqualsZeroLine);
	}
	
	@Override
	public State saveModel() {
		State state = super.saveModel();
		state.put(UKEY_DRAW_Y_EQUAL_ZERO_AXIS, drawYEqualsZeroLine);
		return state;
	}
	
	@Override
	public boolean isDrawYEqualsZeroLine() {
		return drawYEqualsZeroLine;
	}
	
	public void setDrawYEqualZeroAxis(boolean drawYEqualsZeroAxis) {
		this.drawYEqualsZeroLine = drawYEqualsZeroAxis;
		fireModelChanged();
	}
	
	@Override
	protected void setToFactoryInner() {
		super.setToFactoryInner();
		reset();
	}
}
