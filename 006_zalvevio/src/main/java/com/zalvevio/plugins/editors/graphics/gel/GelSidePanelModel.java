/*
 * Holds the gel display options: band and lane colours, spread, whether a marker lane is included
 * and whether all sequences run in one lane. It saves and restores them through State, and most
 * setters fire a model change. User markers live on the Gelable passed to setGel, so setGel must
 * come before setMarkers, getMarkers, loadModel, saveModel or setToFactory.
 */
package com.zalvevio.plugins.editors.graphics.gel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.bioinformatics.gel.Gelable;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionMap;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

class GelSidePanelModel extends SidePanelModel {

	private static final String KEY_LANECOLOR = "laneColor";
	private static final String KEY_BANDCOLOR = "bandColor";
	private static final String UKEY_MARKER = "gel_marker";
	private static final String KEY_SPREAD = "spread";
	private static final String UKEY_MARKERSET = "marker_set";

	private Color bandColor = Color.BLACK;
	private Color laneColor = Color.WHITE;
	private int spread = 50;
	private boolean includeMarker = false;
	private boolean runAllSeqInOneLane = false;
	private Gelable gel;

	public boolean isCommitable() {
		return true;
	}

	/**
	 * This setter fires no change on its own; switchGelView applies the flag to the gel.
	 */
	void setRunAllSeqInOneLane(boolean runAllSeqInOneLane) {
		this.runAllSeqInOneLane = runAllSeqInOneLane;
	}

	boolean isRunAllSeqInOneLane() {
		return runAllSeqInOneLane;
	}
	
	/**
	 * Gel to include marker?
	 * @param b
	 */
	
	public void setIncludeMarker(boolean b){
		includeMarker = b;
		fireModelChanged();
	}
	
	public boolean getIncludeMarker(){
		return includeMarker;
	}
	
	/**
	 * GelViewer settings panel
	 *@param manager
	 */
	
	GelSidePanelModel(WorkbenchManager manager) {
		super("Gel options");
		setExpanded(false);
	}
	
	
	/**
	 * Set the new markers
	 * @param markers
	 *
	 */
	
	void setMarkers(List<Integer> markers){
		gel.setUserMarkers(markers);
		fireModelChanged();

	} 
	
	List<Integer> getMarkers(){
		return gel.getUserMarkers();
	}
	
	public void setLaneColor(Color col){
		this.laneColor = col;
		fireModelChanged();
	}
	
	public void setBandColor(Color col){
		this.bandColor = col;
		fireModelChanged();
	}

	public Color getLaneColor(){
		return laneColor;
	}

	public Color getBandColor(){
		return bandColor; 
	}

	public void setSpread(int spread){
		this.spread = spread;
		fireModelChanged();
	}

	public int getSpread(){
		return spread;
	}


	@SuppressWarnings("unchecked")
	public void loadModel(State model) {
		// Each stored key falls back to the current field value when absent.
		laneColor = (Color) model.get(KEY_LANECOLOR, Color.class, laneColor);
		bandColor = (Color) model.get(KEY_BANDCOLOR, Color.class, bandColor);
		spread = (Integer) model.get(KEY_SPREAD, Integer.class, Integer.valueOf(spread));
		includeMarker = (Boolean) model.get(UKEY_MARKER, Boolean.class, Boolean.valueOf(includeMarker));
		// Unlike the other keys, a missing one-lane flag resets to false instead of keeping the
		// current value.
		runAllSeqInOneLane = (Boolean) model.get(KEY_ONE_LANE, Boolean.class, Boolean.valueOf(false));
		// The gel's markers are replaced only when the state holds a marker list.
		List<Integer> e = (List) model.get(UKEY_MARKERSET, List.class);
		if (e != null) {
			gel.setUserMarkers(e);
		} 
			
		fireModelChanged();
	} 

	private static final String KEY_ONE_LANE = "one_lane_gel";
	@SuppressWarnings("unchecked")
	public State saveModel() {
		State model = new State();
		model.put(KEY_LANECOLOR, laneColor);
		model.put(KEY_BANDCOLOR, bandColor);
		model.put(KEY_SPREAD, spread);
		model.put(UKEY_MARKER, includeMarker);
		model.put(KEY_ONE_LANE, runAllSeqInOneLane);
		// The markers are copied into a new list, so the saved state does not share the gel's
		// list.
		model.put(UKEY_MARKERSET, new ArrayList<Integer>( (List) gel.getUserMarkers()));
		
		return model;
	}

	@Override
	public String getId() {
		return "GelSidePanelModel";
	}

	void setToFactory() {
		// Spread is not reset here and keeps its current value.
		bandColor = Color.BLACK;
		laneColor = Color.WHITE;
		includeMarker = false;
		gel.setUserMarkers(new ArrayList<Integer>());
		runAllSeqInOneLane = false;
		fireModelChanged();
	}

	/**
	 * rm must be a RestrictionMap, or the cast throws ClassCastException.
	 */
	void switchGelView(Gelable rm) {
		((RestrictionMap) rm).switchGelView(runAllSeqInOneLane);
		fireModelChanged();
	}

	public void setGel(Gelable gel) {
		this.gel = gel;
	}

	}
