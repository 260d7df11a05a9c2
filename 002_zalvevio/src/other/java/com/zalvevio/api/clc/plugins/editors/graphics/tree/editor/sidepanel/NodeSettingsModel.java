/*
 * Presents a wrapped NodeLayoutModel under its own side-panel id by subclassing NodeLayoutModel
 * and forwarding every overridden getter, setter, lifecycle and persistence call to the wrapped
 * instance, so both objects read and write one shared set of node settings. Change notifications
 * flow the other way: a listener added to the wrapped model in the constructor re-fires each of
 * the wrapped model's change events to this model's own listeners. Views built on this class, such
 * as NodeSettingsView, therefore stay in step with edits made through either object.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;

import java.awt.Color;
import java.awt.Font;
import java.util.Set;

/**
 * The superclass part of this object is set up by the super call, but none of the overridden
 * methods below use it; a NodeLayoutModel method not overridden here runs on this instance rather
 * than on the wrapped one.
 */
public class NodeSettingsModel extends NodeLayoutModel {
	/**
	 * The model that owns the settings; every override below reads from or writes to it, and it
	 * cannot be replaced after construction.
	 */
	private final NodeLayoutModel nodeLayoutModel;
	
	public NodeSettingsModel(NodeLayoutModel nodeLayoutModel) {
		// The title is fixed here rather than taken from the wrapped model.
		super("Node settings");
		this.nodeLayoutModel = nodeLayoutModel;
		
		// Listen for any changes happening on the 'real' model and pass them on to the listeners of my self.
		nodeLayoutModel.addSidePanelListener(new SidePanelListener() {
			@Override
			public void modelChanged(SidePanelModel model, SidePanelEvent e) {
				// Setters in this class only delegate and fire nothing themselves, so listeners of
				// this wrapper learn of a change through this bridge, whether it was made through
				// the wrapper or directly on the wrapped model.
				fireModelChanged();
			}
		});
		// setExpanded is not overridden, so it acts on this wrapper's inherited state and leaves
		// the wrapped model's own flag alone.
		setExpanded(true);
	}
	
	@Override
	public String getId() {
		// Returns a constant rather than delegating, so this wrapper is identified on its own and
		// not as the wrapped model.
		return "NodeSettingsModel";
	}
	
	@Override
	public TreeEditorIF getEditor() {
		// NodeSettingsView reaches the metadata layout model through this editor, which is the
		// wrapped model's.
		return nodeLayoutModel.getEditor();
	}

	@Override
	public void cleanup() {
		// Cleanup, factory reset and tree events all act on the wrapped model, so calling them
		// here changes the settings seen by anything else holding that model.
		nodeLayoutModel.cleanup();
	}

	@Override
	public void setToFactory() {
		// Listeners of this wrapper see the reset only if the wrapped model fires a change, which
		// the constructor's listener then relays.
		nodeLayoutModel.setToFactory();
	}

	@Override
	public void eventOccurred(PhyloEvent e, boolean undo) {
		nodeLayoutModel.eventOccurred(e, undo);
	}

	@Override
	protected State saveModel() {
		// State saved through this wrapper is exactly what the wrapped model saves, and loadModel
		// hands it back to the same object, so persistence goes through the wrapped model alone.
		return nodeLayoutModel.saveModel();
	}

	@Override
	protected void loadModel(State state) {
		nodeLayoutModel.loadModel(state);
	}

	@Override
	public String toString() {
		return nodeLayoutModel.toString();
	}

	@Override
	public Font getFont() {
		return nodeLayoutModel.getFont();
	}

	@Override
	public boolean getIsBold() {
		return nodeLayoutModel.getIsBold();
	}

	@Override
	public void setBold(boolean b) {
		// Like every setter here, only the wrapped model changes; no event is fired from this
		// class directly.
		nodeLayoutModel.setBold(b);
	}
	
	@Override
	public boolean getRotateSubtreeText() {
		return nodeLayoutModel.getRotateSubtreeText();
	}
	@Override
	public void setRotateSubtreeText(boolean b) {
		nodeLayoutModel.setRotateSubtreeText(b);
	}
	
	@Override
	public boolean getIsItalic() {
		return nodeLayoutModel.getIsItalic();
	}

	@Override
	public void setItalic(boolean b) {
		nodeLayoutModel.setItalic(b);
	}

	@Override
	public void setAvoidOverlappingSymbols(boolean b) {
		nodeLayoutModel.setAvoidOverlappingSymbols(b);
	}

	@Override
	public boolean getAvoidOverlappingSymbols() {
		return nodeLayoutModel.getAvoidOverlappingSymbols();
	}

	@Override
	public int getFontSize() {
		return nodeLayoutModel.getFontSize();
	}

	@Override
	public void setFontSize(int size) {
		nodeLayoutModel.setFontSize(size);
	}

	@Override
	public int getFontIndex() {
		return nodeLayoutModel.getFontIndex();
	}

	@Override
	public void setFontIndex(int idx) {
		nodeLayoutModel.setFontIndex(idx);
	}

	/**
	 * NodeSettingsView builds both its leaf and internal symbol combo boxes from this list.
	 */
	@Override
	public String[] getSymbolNames() {
		return nodeLayoutModel.getSymbolNames();
	}

	@Override
	public boolean getNodeFixedColor() {
		return nodeLayoutModel.getNodeFixedColor();
	}

	@Override
	public void setNodeUseFixedColor(boolean b) {
		nodeLayoutModel.setNodeUseFixedColor(b);
	}

	@Override
	public String getNodeMetaColor() {
		return nodeLayoutModel.getNodeMetaColor();
	}

	@Override
	public void setNodeMetaColor(String s) {
		nodeLayoutModel.setNodeMetaColor(s);
	}

	@Override
	public boolean getAlignLabels() {
		return nodeLayoutModel.getAlignLabels();
	}

	@Override
	public void setAlignLabels(boolean aligned) {
		nodeLayoutModel.setAlignLabels(aligned);
	}

	@Override
	public boolean mustAlignLabels() {
		return nodeLayoutModel.mustAlignLabels();
	}

	/**
	 * NodeSettingsView shows this as a slider percentage, so a size of 1.5 appears as 150 and the
	 * slider range 0 to 500 covers sizes 0.0 to 5.0.
	 */
	@Override
	public double getNodeSymbolSize() {
		return nodeLayoutModel.getNodeSymbolSize();
	}
	
	@Override
	public void setHideOverlappingLabels(boolean hide) {
		nodeLayoutModel.setHideOverlappingLabels(hide);
	}

	@Override
	public boolean getHideOverlappingLabels() {
		return nodeLayoutModel.getHideOverlappingLabels();
	}

	@Override
	public void setNodeSymbolSize(double d) {
		nodeLayoutModel.setNodeSymbolSize(d);
	}

	@Override
	public boolean getBackgroundUseFixedColor() {
		return nodeLayoutModel.getBackgroundUseFixedColor();
	}
	
	@Override
	public void setBackgroundUseFixedColor(boolean b) {
		nodeLayoutModel.setBackgroundUseFixedColor(b);
	}

	@Override
	public boolean getConnectLabels() {
		return nodeLayoutModel.getConnectLabels();
	}

	@Override
	public void setConnectLabels(boolean connect) {
		nodeLayoutModel.setConnectLabels(connect);
	}

	@Override
	public boolean getShowSubtreeBackground() {
		return nodeLayoutModel.getShowSubtreeBackground();
	}
	
	@Override
	public void setShowSubtreeBackground(boolean b) {
		nodeLayoutModel.setShowSubtreeBackground(b);
	}
	
	@Override
	public boolean getShowBackground() {
		return nodeLayoutModel.getShowBackground();
	}
	
	@Override
	public void setShowBackground(boolean b) {
		nodeLayoutModel.setShowBackground(b);
	}

	@Override
	public String getInternalSymbol() {
		return nodeLayoutModel.getInternalSymbol();
	}

	@Override
	public void setInternalSymbol(String internalSymbol) {
		nodeLayoutModel.setInternalSymbol(internalSymbol);
	}

	@Override
	public String getSymbolMode() {
		return nodeLayoutModel.getSymbolMode();
	}

	@Override
	public void setSymbolMode(String symbolMode) {
		nodeLayoutModel.setSymbolMode(symbolMode);
	}

	@Override
	public boolean getShowLeafLabels() {
		return nodeLayoutModel.getShowLeafLabels();
	}

	@Override
	public boolean showInternalNodeLabels() {
		return nodeLayoutModel.showInternalNodeLabels();
	}

	@Override
	public void setShowLeafLabels(boolean showTipLabels) {
		nodeLayoutModel.setShowLeafLabels(showTipLabels);
	}

	@Override
	public void setShowInternalNodeLabels(boolean showNodeLabels) {
		nodeLayoutModel.setShowInternalNodeLabels(showNodeLabels);
	}

	@Override
	public boolean showInternalNodeSymbols() {
		return nodeLayoutModel.showInternalNodeSymbols();
	}

	@Override
	public boolean showLeafSymbols() {
		return nodeLayoutModel.showLeafSymbols();
	}

	@Override
	public Color getNameColor() {
		return nodeLayoutModel.getNameColor();
	}

	@Override
	public void setNameColor(Color color) {
		nodeLayoutModel.setNameColor(color);
	}

	@Override
	public Color getBackgroundColor() {
		return nodeLayoutModel.getBackgroundColor();
	}

	@Override
	public void setBackgroundColor(Color color) {
		nodeLayoutModel.setBackgroundColor(color);
	}

	@Override
	public Color getNodeColor() {
		return nodeLayoutModel.getNodeColor();
	}

	@Override
	public void setNodeColor(Color color) {
		nodeLayoutModel.setNodeColor(color);
	}

	@Override
	public Color getNodeOutlineColor() {
		return nodeLayoutModel.getNodeOutlineColor();
	}

	@Override
	public void setNodeOutlineColor(Color color) {
		nodeLayoutModel.setNodeOutlineColor(color);
	}
	
	/**
	 * Per-node colors and text are read and written by node on the wrapped model; this class keeps
	 * no per-node data of its own.
	 */
	@Override
	public Color getSubtreeColor(PhyloNode node) {
		return nodeLayoutModel.getSubtreeColor(node);
	}

	@Override
	public void setSubtreeColor(PhyloNode node, Color color) {
		nodeLayoutModel.setSubtreeColor(node, color);
	}
	
	@Override
	public Color getSubtreeTextColor(PhyloNode node) {
		return nodeLayoutModel.getSubtreeTextColor(node);
	}
	
	@Override
	public void setSubtreeTextColor(PhyloNode node, Color color) {
		nodeLayoutModel.setSubtreeTextColor(node, color);
	}
	
	@Override
	public String getSubtreeText(PhyloNode node) {
		return nodeLayoutModel.getSubtreeText(node);
	}
	
	@Override
	public void setSubtreeText(PhyloNode node, String text) {
		nodeLayoutModel.setSubtreeText(node, text);
	}
	
	@Override
	public Color getSubtreeLineColor(PhyloNode node) {
		return nodeLayoutModel.getSubtreeLineColor(node);
	}
	
	@Override
	public void setSubtreeLineColor(PhyloNode node, Color color) {
		nodeLayoutModel.setSubtreeLineColor(node, color);
	}

	@Override
	public String getNodeAnnotation() {
		return nodeLayoutModel.getNodeAnnotation();
	}

	@Override
	public void setNodeAnnotation(String selectedItem) {
		nodeLayoutModel.setNodeAnnotation(selectedItem);;
	}

	@Override
	public String[] getNodeAnnotationNames() {
		return nodeLayoutModel.getNodeAnnotationNames();
	}

	@Override
	public boolean getLabelUseFixedColor() {
		return nodeLayoutModel.getLabelUseFixedColor();
	}

	@Override
	public void setLabelUseFixedColor(boolean b) {
		nodeLayoutModel.setLabelUseFixedColor(b);
	}

	@Override
	public String getLabelFromMeta() {
		return nodeLayoutModel.getLabelFromMeta();
	}

	@Override
	public void setLabelFromMeta(String selectedItem) {
		nodeLayoutModel.setLabelFromMeta(selectedItem);
	}
	
	@Override
	public String getBackgroundFromMeta() {
		return nodeLayoutModel.getBackgroundFromMeta();
	}

	@Override
	public void setBackgroundFromMeta(String selectedItem) {
		nodeLayoutModel.setBackgroundFromMeta(selectedItem);
	}

	@Override
	public Set<String> getMetaCategories() {
		return nodeLayoutModel.getMetaCategories();
	}

	@Override
	public boolean isDisplayed(String category) {
		return nodeLayoutModel.isDisplayed(category);
	}

}
