/*
 * Holds an array of gradients, the index of the selected one, start and end limits, and two
 * optional label strings, and notifies GradientModelListeners when these change. getColor rescales
 * a value by the limits and looks it up in the selected gradient. changeStarting and changeEnding
 * are only relayed to the listeners. getState and setState carry the selected index and the
 * limits, but not the gradients or the strings.
 */
package com.zalvevio.api.clc.editors.graphics.components;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.graphics.components.ColorGradientManager;

import java.awt.Color;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data model containing information about a color ramp and color
 * scalar.
 */
public final class ColorGradientModel implements Serializable {
	private static final long serialVersionUID = 8175289591504704334L;

	/**
	 * Copy-on-write lets a listener add or remove listeners while an event is being dispatched.
	 * Transient keeps listeners out of the serialized model.
	 */
	private final transient List<GradientModelListener> listeners = new CopyOnWriteArrayList<GradientModelListener>();

	private ColorGradient[] gradients = null;
	private int selected = 0;
	private float start = 0f, end = 1f;
	private String startString=null,endString=null;

	public ColorGradientModel(ColorGradientModel model) {
		// The copy shares the same gradients array. Its limits and selection are assigned
		// directly, so they fire no events.
		this(model.gradients,model.startString,model.endString);
		start = model.start;
		end = model.end;
		selected = model.selected;
	}

	public ColorGradientModel(ColorGradient[] gradients, String startString, String endString) {
		setGradients(gradients);
		setStartString(startString);
		setEndString(endString);
	}

	public ColorGradientModel(ColorGradient[] gradients) {
		this(gradients,null,null);
	}

	public ColorGradientModel() {
		// The gradients available are whatever array ColorGradientManager returns.
		this(ColorGradientManager.getGradients());
	}

	public void setGradients(ColorGradient[] gradients) {
		this.gradients = gradients;
	}
	public ColorGradient[] getGradients() {
		return gradients;
	}
	public ColorGradient getSelected() {
		return gradients[selected];
	}
	public int getSelectedIndex() {
		return selected;
	}
	public void setSelectedIndex(int index) {
		setSelected(index);
	}

	public void setSelected(int selected) {
		// Setting the current index again fires nothing. The index is not range-checked here;
		// getSelected and getColor index the array with it directly.
		if (this.selected == selected)
			return;
		this.selected = selected;
		fireGradientChange();
	}

	public float getStart() {
		return start;
	}
	public void setStart(float start) {
		if (this.start == start)
			return;
		this.start = start;
		fireLimitChange();
	}
	public float getEnd() {
		return end;
	}
	public void setEnd(float end) {
		if (this.end == end)
			return;
		this.end = end;
		fireLimitChange();
	}
	public Color getColor(float value) {
		float s;
		// Start 0.2, end 0.6 and value 0.4 give 0.5. With start and end both at 0.5, value 0.3
		// gives 0 and value 0.5 gives 1.
		if (end==start) {
			if (value < start) {
				s = 0;
			} else {
				s = 1;
			}
		} else {
			s = (value-start)/(end-start);
		}
		return gradients[selected].getColor(s);
	}
	public void addListener(GradientModelListener l) {
		listeners.add(l);
	}
	public void removeListener(GradientModelListener l) {
		listeners.remove(l);
	}

	public void changeStarting() {
		fireChangeStarting();
	}

	public void changeEnding() {
		fireChangeEnding();
	}

	private void fireGradientChange() {
		for (GradientModelListener l : listeners) {
			l.gradientChanged();
		}
	}
	private void fireStringsChange() {
		for (GradientModelListener l : listeners) {
			l.stringsChanged();
		}
	}
	private void fireLimitChange() {
		for (GradientModelListener l : listeners) {
			l.limitChanged();
		}
	}
	private void fireChangeStarting() {
		for (GradientModelListener l : listeners) {
			l.changeStarting();
		}
	}
	private void fireChangeEnding() {
		for (GradientModelListener l : listeners) {
			l.changeEnding();
		}
	}
	private static final String KEY_GRADIENT = "gradient";
	private static final String KEY_START = "start";
	private static final String KEY_END = "end";

	public State getState() {
		State state = new State();
		state.put(KEY_GRADIENT,selected);
		state.put(KEY_START,start);
		state.put(KEY_END,end);
		return state;
	}

	public void setState(State state) {
		// An index is applied only if it is present and below the array length. Start and end are
		// assigned without events, and a single limitChanged follows whether or not either key was
		// found.
		Integer i = (Integer)state.get(KEY_GRADIENT,Integer.class);
		if (i!=null && i<gradients.length) {
			setSelected(i);
		}
		Float f = (Float)state.get(KEY_START,Float.class);
		if (f!=null) {
			start = f;
		}
		f = (Float)state.get(KEY_END,Float.class);
		if (f!=null) {
			end = f;
		}
		fireLimitChange();
	}

	public void setStartString(String startString) {
		this.startString = startString;
		fireStringsChange();
	}
	public String getStartString() {
		return startString;
	}
	public String getEndString() {
		return endString;
	}
	public void setEndString(String endString) {
		this.endString = endString;
		fireStringsChange();
	}
	public void setStartEndStrings(String start, String end) {
		this.startString = start;
		this.endString = end;
		fireStringsChange();
	}

	/**
	 * Resets to the first gradient and the full 0 to 1 range, then fires both events even if
	 * nothing changed.
	 */
	public void setToFactory() {
		selected = 0;
		start = 0;
		end = 1;
		fireGradientChange();
		fireLimitChange();
	}

}
