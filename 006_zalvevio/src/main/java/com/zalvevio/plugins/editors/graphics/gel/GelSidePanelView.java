/*
 * Builds the Swing side panel for a gel view and keeps it in step with GelSidePanelModel: color
 * pickers and the spread slider write into the model, updateUI copies model values back into the
 * widgets, and a marker ladder toggle goes with a free-text list of sizes. For restriction maps it
 * adds a choice between one lane and separate lanes. A listener on the editor's gel refreshes the
 * marker text on GelMarkersChangedEvent and is detached in cleanup.
 */
package com.zalvevio.plugins.editors.graphics.gel;

import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.gel.GelMarkersChangedEvent;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionMap;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class GelSidePanelView extends SidePanelView {

	private static final long serialVersionUID = 1754134506920396284L;

	private final GelEditor editor;
	
	private StandardLayout panel = null;
	private StandardLayout panelGelLanes = null;
	
	private final GelSidePanelModel model;
	
	private ColorPickerLabel bandColor;
	private ColorPickerLabel laneColor;
	
	private JLabel laneLabel;
	private JLabel bandLabel;
	private JLabel sliderLabel;
	
	private JSlider slider;
	private JCheckBox markerButton;
	private JTextField markerField;
	/**
	 * Null unless the gel is a RestrictionMap; updateUI checks for this before touching it.
	 */
	private JRadioButton laneAllSeqsSelect;

	private final ObjectListener gelListener;
	
	GelSidePanelView(final GelSidePanelModel model, final GelEditor editor) {
		super(model);
		 
		this.model = model;
		
		this.editor = editor;
		model.setGel(editor.getGel());
	
		gelListener = new ObjectListener() {
			public void eventOccurred(ObjectEvent event) {
				if (event instanceof GelMarkersChangedEvent) {
					updateMarkers();
				}
			}
		};
		
		editor.getGel().addListener(gelListener);

		createUI();
	}

	private void createUI() {
		// The guard lets getComponent call this repeatedly while the widgets are built only once.
		if (panel == null) {
			panel = new StandardLayout();
			
			laneColor = new ColorPickerLabel(model.getLaneColor(),"Pick a color",editor.getManager()) {

				private static final long serialVersionUID = -5617271151466206315L;

				@Override
				protected void colorChosen(Color newColor) {
					model.setLaneColor(newColor);
				}
			};
			
			bandColor = new ColorPickerLabel(model.getBandColor(),"Pick a color",editor.getManager()) {

				private static final long serialVersionUID = 8695581453850545521L;

				@Override
				protected void colorChosen(Color newColor) {
					model.setBandColor(newColor);
				}
			};
			
			
			sliderLabel = new JLabel("Scale band spread");
			// Range 0 to 140, starting at 50; each change, also mid-drag, goes straight to the
			// model's spread.
			slider = new JSlider(0, 140, 50);
			slider.setPreferredSize(new Dimension(75,slider.getPreferredSize().height));
			slider.addChangeListener(new ChangeListener() {

				public void stateChanged(ChangeEvent event) {
					model.setSpread(slider.getValue());			
				}
			});
			
			markerButton = new JCheckBox("Show marker ladder");
			markerButton.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent event) {
					model.setIncludeMarker(markerButton.isSelected());
					// Selects the whole field and focuses it so typing replaces the old text;
					// markerField is assigned later in createUI but exists before any click can
					// arrive.
					markerField.setSelectionStart(0);
			        markerField.setSelectionEnd(markerField.getText().length());
			        markerField.requestFocus();
				}
			});
			
			laneLabel = new JLabel("Gel background");
			bandLabel = new JLabel("Band");
			
			// One-shot 2000 ms timer that each keystroke restarts, so setMarkers runs once, two
			// seconds after the last key.
			final Timer markerTimer = new Timer(2000, new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					setMarkers();
				}
				
			});
			markerTimer.setRepeats(false);
			
			markerField = new JTextField("<Enter size numbers on marker>");
			markerField.setToolTipText("Input a sequence of markers, e.g. \"100, 200, 400, 800\"");
			
			markerField.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent event) {
					// Enter parses at once and stops the pending timer so the same text is not
					// parsed twice.
					markerTimer.stop();
					setMarkers();
				}
			});
			
			markerField.addKeyListener(new KeyAdapter() {

				public void keyTyped(KeyEvent e) {
					if (markerTimer.isRunning()) {
						markerTimer.restart();
					} else {
						markerTimer.start();
					}
				}	
			});
			
			panel.addComps(laneColor,laneLabel);
			panel.addComps(bandColor,bandLabel);
			panel.addComps(sliderLabel,slider);
			panel.addComp(markerButton);
			panel.addComp(markerField);
			
			// side panel buttons to run all sequences in one lane or in separate lanes
			if (RestrictionMap.class.isInstance(editor.getGel())) {
				panelGelLanes = new StandardLayout();
				laneAllSeqsSelect = new JRadioButton("All sequences in one lane");
				JRadioButton laneOneSeqsSelect = new JRadioButton("Sequences in separate lanes", true);
				ButtonGroup group = new ButtonGroup();
				group.add(laneOneSeqsSelect);
				group.add(laneAllSeqsSelect);
				// Fires on both selection and deselection; picking separate lanes deselects this
				// button through the group and sets one-lane mode to false. After the switch the
				// field is refilled from the model, then parsed back into it.
				laneAllSeqsSelect.addItemListener(new ItemListener() {
					  public void itemStateChanged(ItemEvent e) {
						  model.setRunAllSeqInOneLane((e.getStateChange() == ItemEvent.SELECTED));
						  model.switchGelView(editor.getGel());
						  updateMarkers();
						  setMarkers();
					  }
				});
				panelGelLanes.addComp(laneOneSeqsSelect);
				panelGelLanes.addComp(laneAllSeqsSelect);
				panel.addComp(panelGelLanes);
			}
		}
	}

	/**
	 * Keeps the whole part of each comma-separated value of at least 1, in input order, and drops
	 * pieces that fail to parse; "100, 250.7, abc, 0.5" gives [100, 250], and empty text or the
	 * placeholder gives an empty list.
	 */
	private void setMarkers() {
		//  Extract numbers from string input
		String s = markerField.getText();
		
		String[] strings = s.split(",");
		
		List<Integer> markers = new ArrayList<Integer>();		
		for (int i = 0; i < strings.length; i++) {
			try {
				double val = Double.parseDouble(strings[i].trim());
				if (val >= 1) {
					markers.add((int)val);
				}
			} catch (NumberFormatException e) {}
		}
		
		model.setMarkers(markers);
	}
	
	@Override
	public JComponent getComponent() {
		createUI();
		return panel;
	}

	public void updateUI(SidePanelModel m) {
		// The cast relies on getModel() returning a GelSidePanelModel.
		GelSidePanelModel theModel = (GelSidePanelModel)getModel();
		bandColor.setColor(theModel.getBandColor());
		laneColor.setColor(theModel.getLaneColor());
		slider.setValue(theModel.getSpread());
		// setSelected fires no ActionEvent, so the marker field is not refocused here.
		markerButton.setSelected(theModel.getIncludeMarker());
		
		// the lane buttons only exist for restriction maps
		if (laneAllSeqsSelect != null) {
			// This does fire the item listener when the state changes, which re-runs the lane
			// switch.
			laneAllSeqsSelect.setSelected(theModel.isRunAllSeqInOneLane());
		}
		
		// Set before updateMarkers, which picks placeholder or marker list from this enabled
		// state.
		markerField.setEnabled(theModel.getIncludeMarker());
		
		updateMarkers();
	}
	
	private void updateMarkers() {
		if (!markerField.isEnabled()) {
			markerField.setText("<Enter size numbers on marker>");
		} else {
			// Joined with a comma and space, matching the commas setMarkers splits on.
			markerField.setText(IterableTools.toString(model.getMarkers(),", "));
		}
	}
	
	@Override
	public void cleanup() {
		super.cleanup();
		if (editor != null) {
			editor.getGel().removeListener(gelListener);
		}
	}

}
