/*
 * Keeps the bootstrap display settings: whether values are shown, an optional threshold, an
 * optional highlight limit and a font. Setters return early when the value is unchanged and
 * otherwise fire a model change. The threshold setter also pushes the value to the tree editor,
 * sending null as 0. Font-model changes and every tree event are re-fired as changes of this
 * model, so views refresh from either source.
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

/** GUI information about bootstrap settings */
public class BootstrapSettingsModel extends SidePanelModel implements PhyloListener, SidePanelListener {
	private static final String KEY_SHOW_BOOTSTRAP_VALUES = "showBootstrapValues";
	private static final String KEY_BOOTSTRAP_THRESHOLD = "bootstrapThreshold";
	private static final String KEY_HIGHLIGHT_BOOTSTRAP_ABOVE = "highlightBootstrapAbove";
	private static final String KEY_BOOTSTRAP_VALUE_FONT = "bootstrapValueFont";

	private final TreeEditorIF treeEditor;
	private final FontModel bootstrapValueFontModel = new FontModel("Bootstrap value font");
	private boolean showBootstrapValues;
	private Integer bootstrapThreshold;
	private Integer highlightBootstrapAbove;

	public BootstrapSettingsModel(TreeEditorIF treeEditor) {
		super("Bootstrap settings");
		this.treeEditor = treeEditor;
		bootstrapValueFontModel.setFactoryColor(new Color(153, 153, 153));
		bootstrapValueFontModel.addSidePanelListener(this);
		setExpanded(false);
	}
	
	public String getId() {
		return "BootstrapSettings";
	};

	@Override
	public void modelChanged(SidePanelModel model, SidePanelEvent event) {
		fireModelChanged();
	}
	
	/**
	 * Resets to no bootstrap display and no threshold. The fields are assigned directly, bypassing
	 * the setters, so the editor threshold is set to 0 here explicitly.
	 */
	public void setToFactory() {
		showBootstrapValues = false;
		bootstrapThreshold = null;
		highlightBootstrapAbove = null;

		treeEditor.setBootstrapThreshold(0);

		bootstrapValueFontModel.setToFactory();

		fireModelChanged(); 
	}

	@Override
	public void fireModelChanged() {
		super.fireModelChanged();
	}
	
	@Override
	public void eventOccurred(PhyloEvent evt, boolean finished) {
		fireModelChanged();
	}

	@Override
	protected State saveModel() {
		State retval = new State();
		retval.put(KEY_SHOW_BOOTSTRAP_VALUES, showBootstrapValues);
		// Nullable integers are stored as one-element arrays, and loadModel reads element 0, so a
		// missing threshold saves as {null} and loads back as null.
		retval.put(KEY_BOOTSTRAP_THRESHOLD, new Integer[] { bootstrapThreshold } );
		retval.put(KEY_HIGHLIGHT_BOOTSTRAP_ABOVE, new Integer[] { highlightBootstrapAbove } );
		retval.put(KEY_BOOTSTRAP_VALUE_FONT, bootstrapValueFontModel.saveModel().asSerializable());
		return retval;
	}

	@Override
	protected void loadModel(State state) {
		// A key absent from the state leaves the current value in place.
		Boolean showBootstrapValues = (Boolean)state.get(KEY_SHOW_BOOTSTRAP_VALUES, Boolean.class);
		if(showBootstrapValues!=null) this.showBootstrapValues = showBootstrapValues;
		Integer[] newBootstrapThreshold = (Integer[])state.get(KEY_BOOTSTRAP_THRESHOLD, Integer[].class);
		if(newBootstrapThreshold != null) {
			// The threshold goes through the setter so the editor is updated. The highlight value
			// below is assigned directly, and the final fireModelChanged covers it.
			setBootstrapThreshold(newBootstrapThreshold[0]);
			this.bootstrapThreshold = newBootstrapThreshold[0];
		}
		Integer[] newHighlightBootstrapAbove = (Integer[])state.get(KEY_HIGHLIGHT_BOOTSTRAP_ABOVE, Integer[].class);
		if(newHighlightBootstrapAbove != null) this.highlightBootstrapAbove = newHighlightBootstrapAbove[0];
		bootstrapValueFontModel.loadModel(State.fromSerializable((Serializable)state.get(KEY_BOOTSTRAP_VALUE_FONT, Serializable.class)));
		fireModelChanged();
	}
	
	public boolean hasBootstrapValues() {
		return treeEditor.hasBootstrapValues();
	}

	public boolean getShowBootstrapValues() {
		return showBootstrapValues;
	}
	
	public void setShowBootstrapValues(boolean showBootstrapValues) {
		if(showBootstrapValues==this.showBootstrapValues) return;
		this.showBootstrapValues = showBootstrapValues;
		fireModelChanged();
	}

	public Integer getBootstrapThreshold() {
		return bootstrapThreshold;
	}

	public void setBootstrapThreshold(Integer t) {
		if(Null.equals(t, bootstrapThreshold)) return;
		bootstrapThreshold = t;
		treeEditor.setBootstrapThreshold(bootstrapThreshold==null?0:bootstrapThreshold);
		fireModelChanged();
	}

	public Integer getHighlightBootstrapAbove() {
		return highlightBootstrapAbove;
	}

	public void setHighlightBootstrapAbove(Integer highlightBootstrapAbove) {
		if(Null.equals(highlightBootstrapAbove, this.highlightBootstrapAbove)) return;
		this.highlightBootstrapAbove = highlightBootstrapAbove;
		fireModelChanged();
	}

	public FontModel getBootstrapValueFontModel() {
		return bootstrapValueFontModel;
	}
}
