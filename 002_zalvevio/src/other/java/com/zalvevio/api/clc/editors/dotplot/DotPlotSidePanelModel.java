/*
 * Holds the dot plot preferences: whether axes are locked, and a color gradient model with start,
 * end and selected gradient. Gradient and limit changes are reported as model changes, and change
 * start and end are passed to the registered DotPlotChangeListeners. The state is saved under two
 * keys, and loading keeps the current lockAxes when its key is absent, marks the model loaded and
 * fires a change.
 */
package com.zalvevio.api.clc.editors.dotplot;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelAdapter;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DotPlotSidePanelModel extends SidePanelModel {
	private boolean lockAxes = true;
	
	private static final String UKEY_COLOR_GRADIENT = "colorGradient";
	private static final String UKEY_LOCK_AXES = "lockAxes";

	private ColorGradientModel cgm = null;
	private boolean isLoaded = false;
	/**
	 * A copy-on-write list lets listeners add or remove themselves while the fire loops iterate.
	 */
	private List<DotPlotChangeListener> listeners = new CopyOnWriteArrayList<DotPlotChangeListener>();
	
	public DotPlotSidePanelModel(ColorGradient[] gradients) {
		super("Dot Plot Preferences");
		cgm = new ColorGradientModel(gradients, "min", "max");
		cgm.addListener(new GradientModelAdapter(){
			
			@Override
			public void gradientChanged() {
				fireModelChanged();
			}
			
			@Override
			public void limitChanged() {
				fireModelChanged();
			}
			
			@Override
			public void changeStarting() {
				fireChangeStarting();
			}
			
			@Override
			public void changeEnding() {
				fireChangeEnding();
			}
		});
	}
	
	@Override public void loadModel(State state) {
		cgm.setState(state.getChild(UKEY_COLOR_GRADIENT));
		lockAxes = state.get(UKEY_LOCK_AXES, Boolean.class, lockAxes);
		isLoaded = true;
		fireModelChanged();
	}

	@Override public State saveModel() {
		State state = new State();
		state.put(UKEY_LOCK_AXES, lockAxes);
		state.put(UKEY_COLOR_GRADIENT, cgm.getState());
		return state;
	}

	public ColorGradientModel getColorGradientModel() {
		return cgm;
	}
	
	
	public float getColorGradientEnd() {
		return cgm.getEnd();
	}

	public void setColorGradientEnd(float end) {
		// Each gradient setter returns early on an equal value, so no change event fires for a
		// no-op.
		if(cgm.getEnd() == end) {
			return;
		}
		cgm.setEnd(end);
		fireModelChanged();
		
	}

	public int getColorGradientIndex() {
		return cgm.getSelectedIndex();
	}

	public void setColorGradientIndex(int index) {
		if(cgm.getSelectedIndex() == index) {
			return;
		}
		cgm.setSelected(index);
		fireModelChanged();
	}
	
	public float getColorGradientStart() {
		return cgm.getStart();
	}

	public void setColorGradientStart(float start) {
		if(cgm.getStart() == start) {
			return;
		}
		cgm.setStart(start);
		fireModelChanged();
	}

	public boolean lockAxes() {
		return lockAxes;
	}

	/**
	 * Unlike the gradient setters, this fires a change even when the value is unchanged.
	 */
	public void setLockAxes(boolean lockAxes) {
		this.lockAxes = lockAxes;
		fireModelChanged();
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	public void addChangeListener(DotPlotChangeListener listener) {
		listeners.add(listener);
	}
	
	public void removeChangeListener(DotPlotChangeListener listener) {
		listeners.remove(listener);
	}

	private void fireChangeStarting() {
		for (DotPlotChangeListener l : listeners) {
			l.changeStarting();
		}
	}
	
	private void fireChangeEnding() {
		for (DotPlotChangeListener l : listeners) {
			l.changeEnding();
		}
	}
	
	@Override
	public String getId() {
		return DotPlotSidePanelModel.class.getSimpleName();
	}
}
