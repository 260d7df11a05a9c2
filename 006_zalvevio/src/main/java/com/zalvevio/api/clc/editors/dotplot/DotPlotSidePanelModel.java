/*
 * Holds the dot plot side panel settings: the lock-axes flag and a ColorGradientModel whose
 * gradient and limit events are forwarded as side panel model changes. Its own listeners receive
 * the gradient model's change-starting and change-ending notifications. loadModel and saveModel
 * read and write both settings through State objects under fixed keys.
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
	private final ColorGradientModel cgm;
	private boolean isLoaded = false;

	/**
	 * Copy-on-write, so listeners may be added or removed while an event is being delivered.
	 */
	private List<DotPlotChangeListener> listeners = new CopyOnWriteArrayList<DotPlotChangeListener>();

	public DotPlotSidePanelModel(final ColorGradient[] gradients) {
		super("Dot Plot Preferences");
		cgm = ColorGradientModel.begin().gradients(gradients).minMaxString().finish();
		cgm.addListener(new GradientModelAdapter() {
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

	public void loadModel(final State model){
		cgm.setState(model.getChild(UKEY_COLOR_GRADIENT));
		// A missing entry keeps the current value, which is true for a new instance.
		lockAxes = model.get(UKEY_LOCK_AXES, Boolean.class, lockAxes);
		isLoaded = true;
		fireModelChanged();
	}

	public State saveModel() {
		final State map = new State();
		map.put(UKEY_LOCK_AXES, lockAxes);
		map.put(UKEY_COLOR_GRADIENT, cgm.getState());
		return map;
	}

	@Override
	public String getId() {
		return "DotPlotSidePanelModel";
	}

	public ColorGradientModel getColorGradientModel() {
		return cgm;
	}

	public float getColorGradientEnd(){
		return cgm.getEnd();
	}

	public void setColorGradientEnd(final float colorGradientEnd) {
		// Equal values return early without firing, so setting the same start, end or index does
		// not cause repaints.
		if(cgm.getEnd() == colorGradientEnd){
			return;
		}
		cgm.setEnd(colorGradientEnd);
		fireModelChanged();
	}

	public int getColorGradientIndex(){
		return cgm.getSelectedIndex();
	}

	public void setColorGradientIndex(final int colorGradientIndex) {
		if(cgm.getSelectedIndex() == colorGradientIndex){
			return;
		}
		cgm.setSelected(colorGradientIndex);
		fireModelChanged();
	}

	public float getColorGradientStart() {
		return cgm.getStart();
	}

	public void setColorGradientStart(final float colorGradientStart) {
		if(cgm.getStart() == colorGradientStart){
			return;
		}
		cgm.setStart(colorGradientStart);
		fireModelChanged();
	}

	public boolean lockAxes() {
		return lockAxes;
	}

	/**
	 * Always fires, even when the value is unchanged; the editor then compares against its own
	 * last value before rebuilding bounds.
	 */
	public void setLockAxes(final boolean lockAxes) {
		this.lockAxes = lockAxes;
		fireModelChanged();
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	public void addChangeListener(final DotPlotChangeListener listener){
		listeners.add(listener);
	}

	public void removeChangeListener(final DotPlotChangeListener listener){
		listeners.remove(listener);
	}

	private void fireChangeStarting(){
		for(final DotPlotChangeListener listener : listeners){
			listener.changeStarting();
		}
	}

	private void fireChangeEnding(){
		for(final DotPlotChangeListener listener : listeners){
			listener.changeEnding();
		}
	}

}
