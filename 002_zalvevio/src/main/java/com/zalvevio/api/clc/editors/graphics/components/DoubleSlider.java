/*
 * Stacks two Swing sliders vertically and reads each one as a fraction of its own range: the top
 * slider is the start and the bottom slider is the end. A change to the top slider calls
 * changeStarting on every listener, and a change to the bottom slider calls changeEnding. The two
 * values are independent, so start may exceed end.
 */
package com.zalvevio.api.clc.editors.graphics.components;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Implements a component with two sliders and a model.
 */
public class DoubleSlider extends  JComponent {
	private static final long serialVersionUID = -7708062667722749525L;

	private JSlider slider1 = new JSlider();
	private JSlider slider2;
	private List<DoubleSliderListener> listeners;

	public DoubleSlider() {
		// Both sliders keep the default 0 to 100 range, so these values read back as 0.0 and 1.0.
		// They are set before the change listeners are attached, so they notify no one.
		slider1.setValue(0);
		slider2 = new JSlider();
		slider2.setValue(100);
		setLayout(new BorderLayout());
		add(slider1,BorderLayout.NORTH);
		add(slider2,BorderLayout.SOUTH);
		
		slider1.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				fireStartChanged();
			}
		});
		slider2.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				fireEndChanged();
			}
		});
		listeners = new ArrayList<DoubleSliderListener>();
	}

	public float getStart() {
		return getFloatValue(slider1);
	}
	
	public void setStart(float value) {
		setFloatValue(slider1,value);
	}
	
	public float getEnd() {
		return getFloatValue(slider2);
	}
	
	public void setEnd(float value) {
		setFloatValue(slider2,value);
	}

	/**
	 * With minimum 0, maximum 100 and value 25, this returns 0.25.
	 */
	private float getFloatValue(JSlider slider) {
		return ((float)(slider.getValue()-slider.getMinimum()))/((float)(slider.getMaximum()-slider.getMinimum()));
	}

	/**
	 * This is the inverse of getFloatValue, rounded to the nearest tick. On a 0 to 100 slider,
	 * 0.333 gives round(33.3) = 33.
	 */
	private void setFloatValue(JSlider slider, float value) {
		slider.setValue((int)Math.round(slider.getMinimum()+(slider.getMaximum()-slider.getMinimum())*value));
	}
	
	public void addListener(DoubleSliderListener listener) {
		listeners.add(listener);
	}
	
	private void fireStartChanged() {
		for (DoubleSliderListener listener : listeners){
			listener.changeStarting();
		}
	}
	private void fireEndChanged() {
		for (DoubleSliderListener listener : listeners){
			listener.changeEnding();
		}
	}
}
