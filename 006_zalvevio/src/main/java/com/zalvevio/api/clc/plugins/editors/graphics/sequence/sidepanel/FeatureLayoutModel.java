/*
 * Holds the annotation layout settings for a sequence side panel: whether features, arrows and
 * gradients are shown, how features spread, where they are placed and how their names are drawn.
 * Each single-value setter that changes a value calls fireModelChanged so listeners can redraw.
 * The allowed position and name modes can be narrowed at run time, and the current mode is then
 * moved to an allowed one. saveModel and loadModel turn the settings into and out of a State keyed
 * by fixed strings.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeatureLayoutModel extends SidePanelModel {

	private boolean showArrows = true;
	private boolean showGradients = true;
	private FeatureSpreadMode featureSpread = FeatureSpreadMode.LITTLE_OFFSET;
	private FeaturePositionMode featurePositionMode = FeaturePositionMode.NEXT_TO_SEQUENCE;
	/**
	 * setFeaturePositionModes stores the caller's list itself, so later changes to that list
	 * change which modes count as valid.
	 */
	private List<FeaturePositionMode> featurePositionModes = FeaturePositionMode.VALUES;
	private FeatureNameMode featureNameMode = FeatureNameMode.STACKED;
	/**
	 * setFeatureNameModes replaces this with its own copy of the given list.
	 */
	private List<FeatureNameMode> featureNameModes = Arrays.asList(FeatureNameMode.values());

	private boolean showFeatures = true;

	/**
	 * These keys name the saved values in State; renaming one means settings saved under the old
	 * name are no longer found and the current value is kept.
	 */
	private static final String KEY_SHOW_FEATURES = "showFeatures";
	private static final String KEY_SHOW_ARROWS = "showArrows";
	private static final String KEY_SHOW_GRADIENTS = "showGradients";
	private static final String KEY_FEATURE_SPREAD = "featureSpread";
	private static final String KEY_FEATURE_POSITION = "featurePosition";
	private static final String KEY_FEATURE_NAME = "featureName";

	/**
	 * For alignments the panel starts with features hidden, piled on the sequence and unnamed; in
	 * both cases it starts collapsed.
	 */
	public FeatureLayoutModel(boolean isAlignment) {
		super("Annotation layout");

		if (isAlignment) {
			showFeatures = false;
			featureSpread = FeatureSpreadMode.PILED;
			featurePositionMode = FeaturePositionMode.ON_SEQUENCE;
			featureNameMode = FeatureNameMode.NONE;
		}

		setExpanded(false);
	}

	/**
	 * Each value is applied only when get returns non-null, and integers outside the range of
	 * their enum's value list are ignored, so an absent entry keeps the current setting. Position
	 * and name modes are also checked against the allowed lists. Listeners are notified once at
	 * the end, even if nothing changed.
	 */
	public void loadModel(State model) {
		Boolean b = (Boolean) model.get(KEY_SHOW_FEATURES, Boolean.class);
		if (b != null) {
			showFeatures = b;
		}
		b = (Boolean) model.get(KEY_SHOW_ARROWS, Boolean.class);
		if (b != null) {
			showArrows = b;
		}
		b = (Boolean) model.get(KEY_SHOW_GRADIENTS, Boolean.class);
		if (b != null) {
			showGradients = b;
		}

		Integer i = (Integer) model.get(KEY_FEATURE_SPREAD, Integer.class);
		if (i != null) {
			int index = i;
			if (0 <= index && index < FeatureSpreadMode.VALUES.size()) {
				featureSpread = FeatureSpreadMode.VALUES.get(index);
			}
		}

		i = (Integer) model.get(KEY_FEATURE_POSITION, Integer.class);
		if (i != null) {
			int index = i;
			if (0 <= index && index < FeaturePositionMode.VALUES.size()) {
				featurePositionMode = getValidFeaturePositionMode(FeaturePositionMode.VALUES.get(index));
			}
		}
		i = (Integer) model.get(KEY_FEATURE_NAME, Integer.class);
		if (i != null) {
			int index = i;
			if (0 <= index && index < FeatureNameMode.values().length) {
				featureNameMode = getValidFeatureNameMode(FeatureNameMode.values()[index]);
			}
		}

		fireModelChanged();
	}

	public State saveModel() {
		State model = new State();
		model.put(KEY_SHOW_FEATURES, showFeatures);
		model.put(KEY_SHOW_ARROWS, showArrows);
		model.put(KEY_SHOW_GRADIENTS, showGradients);
		// Spread and position are written with intValue while the name mode uses its ordinal;
		// loadModel reads all three back as indexes into VALUES or values().
		model.put(KEY_FEATURE_SPREAD, featureSpread.intValue());
		model.put(KEY_FEATURE_POSITION, featurePositionMode.intValue());
		model.put(KEY_FEATURE_NAME, featureNameMode.ordinal());
		return model;
	}

	public boolean showFeatures() {
		return showFeatures;
	}

	public void setShowFeatures(boolean showFeatures) {
		if (this.showFeatures == showFeatures) {
			return;
		}
		this.showFeatures = showFeatures;
		fireModelChanged();
	}

	public boolean showArrows() {
		return showArrows;
	}

	public void setShowArrows(boolean showArrows) {
		if (this.showArrows == showArrows) {
			return;
		}
		this.showArrows = showArrows;
		fireModelChanged();
	}

	public boolean showGradients() {
		return showGradients;
	}

	public void setShowGradients(boolean showGradients) {
		if (this.showGradients == showGradients) {
			return;
		}
		this.showGradients = showGradients;
		fireModelChanged();
	}

	public FeatureSpreadMode getFeatureSpread() {
		return featureSpread;
	}

	public void setFeatureSpread(FeatureSpreadMode featureSpread) {
		if (this.featureSpread == featureSpread) {
			return;
		}
		this.featureSpread = featureSpread;
		fireModelChanged();
	}

	public List<FeatureSpreadMode> getFeatureSpreadModes() {
		return FeatureSpreadMode.VALUES;
	}

	public FeaturePositionMode getFeaturePositionMode() {
		return featurePositionMode;
	}

	public void setFeaturePositionMode(FeaturePositionMode featurePosition) {
		if (this.featurePositionMode == featurePosition) {
			return;
		}
		this.featurePositionMode = featurePosition;
		fireModelChanged();
	}

	public List<FeaturePositionMode> getFeaturePositionModes() {
		return featurePositionModes;
	}

	/**
	 * Moves the current mode onto the new list and notifies listeners even if neither the list
	 * contents nor the mode changed.
	 */
	public void setFeaturePositionModes(List<FeaturePositionMode> featurePositionModes) {
		this.featurePositionModes = featurePositionModes;
		featurePositionMode = getValidFeaturePositionMode(featurePositionMode);
		fireModelChanged();
	}

	/**
	 * Example: with allowed modes [ON_SEQUENCE] and current NEXT_TO_SEQUENCE, the first allowed
	 * entry ON_SEQUENCE is returned; an empty list yields NEXT_TO_SEQUENCE.
	 */
	private FeaturePositionMode getValidFeaturePositionMode(FeaturePositionMode featurePositionMode) {
		if (this.featurePositionModes.contains(featurePositionMode)) {
			return featurePositionMode;
		}
		return this.featurePositionModes.isEmpty() ? FeaturePositionMode.NEXT_TO_SEQUENCE : this.featurePositionModes.get(0);
	}

	public FeatureNameMode getFeatureNameMode() {
		return featureNameMode;
	}

	/**
	 * The equality check runs before validation, so passing a mode outside the allowed list stores
	 * the fallback from getValidFeatureNameMode instead of the given mode.
	 */
	public void setFeatureNameMode(FeatureNameMode featureNameMode) {
		if (this.featureNameMode == featureNameMode) {
			return;
		}
		this.featureNameMode = getValidFeatureNameMode(featureNameMode);
		fireModelChanged();
	}

	public List<FeatureNameMode> getFeatureNameModes() {
		return featureNameModes;
	}

	public void setFeatureNameModes(List<FeatureNameMode> featureNameModes) {
		this.featureNameModes = new ArrayList<>(featureNameModes);
		featureNameMode = getValidFeatureNameMode(featureNameMode);
		fireModelChanged();
	}

	/**
	 * This picks the last allowed entry, not the first: with allowed modes [NONE] and current
	 * STACKED the result is NONE, and an empty list also gives NONE.
	 */
	private FeatureNameMode getValidFeatureNameMode(FeatureNameMode featureNameMode) {
		if (this.featureNameModes.contains(featureNameMode)) {
			return featureNameMode;
		}
		return this.featureNameModes.isEmpty() ? FeatureNameMode.NONE : this.featureNameModes.get(this.featureNameModes.size() - 1);
	}

	@Override
	public String getId() {
		return "FeatureLayoutModel";
	}

	/**
	 * Restores the non-alignment defaults even on a panel built for an alignment, keeps the
	 * allowed mode lists, and always notifies listeners.
	 */
	public void setToFactory() {
		showArrows = true;
		showGradients = true;
		featureSpread = FeatureSpreadMode.LITTLE_OFFSET;
		featurePositionMode = getValidFeaturePositionMode(FeaturePositionMode.NEXT_TO_SEQUENCE);
		featureNameMode = getValidFeatureNameMode(FeatureNameMode.STACKED);
		showFeatures = true;
		fireModelChanged();
	}
}
