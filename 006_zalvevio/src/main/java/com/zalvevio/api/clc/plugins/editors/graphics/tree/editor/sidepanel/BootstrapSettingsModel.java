/*
 * Holds the bootstrap display settings for a tree editor: whether values are shown, a threshold, a
 * highlight-above value and a nested font model. The threshold is also pushed into the
 * TreeEditorIF, with null sent as 0. Font model changes and tree events are both re-announced as
 * change events of this model. saveModel and loadModel store the settings in a State, wrapping the
 * nullable integers in one-element arrays.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;

import java.awt.Color;
import java.io.Serializable;

public class BootstrapSettingsModel extends SidePanelModel implements PhyloListener, SidePanelListener{
	private static final String KEY_SHOW_BOOTSTRAP_VALUES = "showBootstrapValues";
	private static final String KEY_BOOTSTRAP_THRESHOLD = "bootstrapThreshold";
	private static final String KEY_HIGHLIGHT_BOOTSTRAP_ABOVE = "highlightBootstrapAbove";
	private static final String KEY_BOOTSTRAP_VALUE_FONT = "bootstrapValueFont";

	private final TreeEditorIF treeEditor;

	/**
	 * This model owns the font model and registers itself as its listener, so font edits reach
	 * this model's listeners.
	 */
	private final FontModel bootstrapValueFontModel = new FontModel("Bootstrap value font");

	private boolean showBootstrapValues;
	/**
	 * Null means no threshold; the tree editor then receives 0.
	 */
	private Integer bootstrapThreshold;
	private Integer highlightBootstrapAbove;

	/**
	 * Constructor
	 */
	public BootstrapSettingsModel(TreeEditorIF treeEditor) {
		super("Bootstrap settings");
		this.treeEditor = treeEditor;
		// This factory color is restored when setToFactory is called on the font model.
		bootstrapValueFontModel.setFactoryColor(new Color(0x999999));
		bootstrapValueFontModel.addSidePanelListener(this);
		this.setExpanded(false);
	}

	@Override
	public String getId() {
		return "BootstrapSettings";
	}

	@Override
	public void modelChanged(SidePanelModel model, SidePanelEvent event) {
		fireModelChanged();
	}

	public void setToFactory() {
		this.showBootstrapValues = false;
		this.bootstrapThreshold = null;
		this.highlightBootstrapAbove = null;
		// The fields are assigned directly rather than through the setters, so the editor's
		// threshold is reset here explicitly before the event fires.
		this.treeEditor.setBootstrapThreshold(0);
		bootstrapValueFontModel.setToFactory();
		fireModelChanged();
	}

	@Override
	public void fireModelChanged() {
		super.fireModelChanged();
	}

	@Override
	public void eventOccurred(PhyloEvent event, boolean compound) {
		fireModelChanged();
	}

	protected State saveModel() {
		State map = new State();
		map.put(KEY_SHOW_BOOTSTRAP_VALUES, this.showBootstrapValues);
		// A one-element array lets loadModel tell a missing key (the array is null) from a stored
		// null value (ia[0] is null).
		map.put(KEY_BOOTSTRAP_THRESHOLD, new Integer[]{this.bootstrapThreshold});
		map.put(KEY_HIGHLIGHT_BOOTSTRAP_ABOVE, new Integer[]{this.highlightBootstrapAbove});
		map.put(KEY_BOOTSTRAP_VALUE_FONT, this.bootstrapValueFontModel.saveModel().asSerializable());
		return map;
	}

	protected void loadModel(State map) {
		// A key missing from the map leaves the current value unchanged.
		Boolean b = map.get(KEY_SHOW_BOOTSTRAP_VALUES, Boolean.class);
		if (b != null) {
			this.showBootstrapValues = b;
		}
		Integer[] ia = map.get(KEY_BOOTSTRAP_THRESHOLD, Integer[].class);
		if (ia != null) {
			// The setter passes the loaded value to the tree editor and fires an event only when
			// it differs from the current threshold.
			this.setBootstrapThreshold(ia[0]);
			this.bootstrapThreshold = ia[0];
		}
		ia = map.get(KEY_HIGHLIGHT_BOOTSTRAP_ABOVE, Integer[].class);
		if (ia != null) {
			this.highlightBootstrapAbove = ia[0];
		}
		// The font settings are stored as a Serializable and rebuilt through
		// State.fromSerializable.
		bootstrapValueFontModel.loadModel(State.fromSerializable(map.get(KEY_BOOTSTRAP_VALUE_FONT, Serializable.class)));

		fireModelChanged();
	}

	public boolean hasBootstrapValues() {
		return treeEditor.hasBootstrapValues();
	}

	public boolean getShowBootstrapValues() {
		return showBootstrapValues;
	}

	public void setShowBootstrapValues(boolean b) {
		if (b == this.showBootstrapValues) return;
		showBootstrapValues = b;
		fireModelChanged();
	}

	public Integer getBootstrapThreshold() {
		return bootstrapThreshold;
	}

	public void setBootstrapThreshold(Integer i) {
		// Nothing happens when the value is unchanged. Otherwise the editor gets the threshold
		// with null sent as 0, so setBootstrapThreshold(null) passes 0.
		if (Null.equals(i, this.bootstrapThreshold)) return;
		bootstrapThreshold = i;
		this.treeEditor.setBootstrapThreshold(bootstrapThreshold == null ? 0 : bootstrapThreshold);
		fireModelChanged();
	}

	public Integer getHighlightBootstrapAbove() {
		return highlightBootstrapAbove;
	}

	public void setHighlightBootstrapAbove(Integer i) {
		if (Null.equals(i, this.highlightBootstrapAbove)) return;
		highlightBootstrapAbove = i;
		fireModelChanged();
	}

	/**
	 * The returned font model is the same instance this model listens to, so edits made through it
	 * fire this model's change event.
	 */
	public FontModel getBootstrapValueFontModel() {
		return this.bootstrapValueFontModel;
	}
}
