/*
 * Gives a second NodeLayoutModel identity to an existing NodeLayoutModel by wrapping it and
 * forwarding calls to it. Apart from getId, which returns a fixed id, every overridden method
 * hands its arguments to the wrapped model and returns that model's result. Node state, saving,
 * loading, reset and cleanup therefore all live in the one wrapped object. The constructor
 * subscribes to the wrapped model's change events and fires a change on this model each time, so
 * listeners attached to the wrapper hear about edits made through either object.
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

public class NodeSettingsModel extends NodeLayoutModel {

  // -- Attributes --

  /**
   * The node layout model that provides the behavior for this model
   */
  private final NodeLayoutModel nodeLayoutModel;


  // -- Constructors --

  public NodeSettingsModel(NodeLayoutModel nodeLayoutModel) {
    // Java requires the superclass constructor to run first. The title goes to NodeLayoutModel's
    // constructor, while toString below still returns the wrapped model's text rather than this
    // string.
    super("Node settings");
    // The field is assigned before the listener is registered. A null argument fails with a
    // NullPointerException on the next line.
    this.nodeLayoutModel = nodeLayoutModel;

    // This relays every change of the wrapped model to this model's own listeners.
    this.nodeLayoutModel.addSidePanelListener(new SidePanelListener(){
      @Override
      public void modelChanged(SidePanelModel model, SidePanelEvent event) {
        // The source model and event received are dropped, so subscribers see whatever event
        // fireModelChanged builds for this wrapper.
        fireModelChanged();
      }  
    });

    // This sets the wrapper's own expanded flag. It is not forwarded, so the wrapped model is not
    // touched by this call.
    setExpanded(true);
  }



  @Override
  public String getId() {
    // This is the only override that does not consult the wrapped model. The id stays fixed
    // whatever the wrapped model reports as its own.
    return "NodeSettingsModel";
  }

  @Override
  public TreeEditorIF getEditor() {
    // Wrapper and wrapped model therefore always report the same editor.
    return nodeLayoutModel.getEditor();
  }

  @Override
  public void cleanup() {
    nodeLayoutModel.cleanup();
  }

  @Override
  public void setToFactory() {
    // Reset acts on the wrapped model. Any change notification it raises reaches this wrapper's
    // listeners through the relay registered in the constructor.
    nodeLayoutModel.setToFactory();
  }

  @Override
  public void eventOccurred(PhyloEvent event, boolean compound) {
    // Tree events are applied once, to the wrapped model, with the compound flag passed through
    // unchanged.
    nodeLayoutModel.eventOccurred(event, compound);
  }

  @Override
  protected State saveModel() {
    // The State produced here is the wrapped model's State. Saving through the wrapper or directly
    // through the wrapped model gives the same result.
    return nodeLayoutModel.saveModel();
  }

  @Override
  protected void loadModel(State model) {
    // Loading goes to the wrapped model, so after this call both objects report the loaded values.
    nodeLayoutModel.loadModel(model);
  }
  
  @Override
  public String toString() {
    // This returns the wrapped model's text, not the title passed to super.
    return nodeLayoutModel.toString();
  }
  // -- Methods to delegate --
  
  @Override
  public Font getFont() {
    // The font is built by the wrapped model. Bold, italic, size and index set through this
    // wrapper show up here exactly as that model applies them.
    return nodeLayoutModel.getFont();
  }

  @Override
  public boolean getIsBold() {
    return nodeLayoutModel.getIsBold();
  }

  @Override
  public void setBold(boolean b) {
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
  public void setFontSize(int i) {
    nodeLayoutModel.setFontSize(i);
  }
  
  @Override
  public int getFontIndex() {
    return nodeLayoutModel.getFontIndex();
  }


  @Override
  public void setFontIndex(int i) {
    nodeLayoutModel.setFontIndex(i);
  }
  
  @Override
  public String[] getSymbolNames() {
    // This returns the wrapped model's array as it comes. The view uses it as the item list for
    // both of its symbol combo boxes.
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
  public void setAlignLabels(boolean b) {
    nodeLayoutModel.setAlignLabels(b);
  }


  @Override
  public boolean mustAlignLabels() {
    // Like getAlignLabels, this is answered entirely by the wrapped model; the wrapper adds no
    // logic to either.
    return nodeLayoutModel.mustAlignLabels();
  }


  @Override
  public double getNodeSymbolSize() {
    // The view shows this size on a slider as the size times 100, so 1.25 appears as 125.
    return nodeLayoutModel.getNodeSymbolSize();
  }


  @Override
  public void setHideOverlappingLabels(boolean b) {
    nodeLayoutModel.setHideOverlappingLabels(b);
  }


  @Override
  public boolean getHideOverlappingLabels() {
    return nodeLayoutModel.getHideOverlappingLabels();
  }


  @Override
  public void setNodeSymbolSize(double d) {
    // The view calls this with the slider value divided by 100.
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
  public void setConnectLabels(boolean b) {
    nodeLayoutModel.setConnectLabels(b);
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
    // Read and written by the view's internal nodes symbol combo box.
    return nodeLayoutModel.getInternalSymbol();
  }



  @Override
  public void setInternalSymbol(String symbol) {
    nodeLayoutModel.setInternalSymbol(symbol);
  }



  @Override
  public String getSymbolMode() {
    // Read and written by the view's leaf node symbol combo box.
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
  public void setShowLeafLabels(boolean showLeafLabels) {
    nodeLayoutModel.setShowLeafLabels(showLeafLabels);
  }



  @Override
  public void setShowInternalNodeLabels(boolean showInternalNodeLabels) {
    nodeLayoutModel.setShowInternalNodeLabels(showInternalNodeLabels);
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
  public void setNameColor(Color nameColor) {
    nodeLayoutModel.setNameColor(nameColor);
  }



  @Override
  public Color getBackgroundColor() {
    return nodeLayoutModel.getBackgroundColor();
  }



  @Override
  public void setBackgroundColor(Color c) {
    nodeLayoutModel.setBackgroundColor(c);
  }



  @Override
  public Color getNodeColor() {
    // The view's node color picker reads this in modelChanged and writes it back through
    // setNodeColor.
    return nodeLayoutModel.getNodeColor();
  }



  @Override
  public void setNodeColor(Color nodeColor) {
    nodeLayoutModel.setNodeColor(nodeColor);
  }



  @Override
  public Color getNodeOutlineColor() {
    return nodeLayoutModel.getNodeOutlineColor();
  }



  @Override
  public void setNodeOutlineColor(Color nodeOutlineColor) {
    nodeLayoutModel.setNodeOutlineColor(nodeOutlineColor);
  }



  @Override
  public Color getSubtreeColor(PhyloNode node) {
    // Per-node values are held by the wrapped model. The node passed in is forwarded untouched, so
    // its handling of unknown or null nodes applies unchanged.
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
  public void setNodeAnnotation(String nodeAnnotation) {
    nodeLayoutModel.setNodeAnnotation(nodeAnnotation);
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
  public void setLabelUseFixedColor(boolean use) {
    nodeLayoutModel.setLabelUseFixedColor(use);
  }



  @Override
  public String getLabelFromMeta() {
    return nodeLayoutModel.getLabelFromMeta();
  }



  @Override
  public void setLabelFromMeta(String s) {
    nodeLayoutModel.setLabelFromMeta(s);
  }



  @Override
  public String getBackgroundFromMeta() {
    return nodeLayoutModel.getBackgroundFromMeta();
  }



  @Override
  public void setBackgroundFromMeta(String s) {
    nodeLayoutModel.setBackgroundFromMeta(s);
  }




  @Override
  public Set<String> getMetaCategories() {
    // This returns the wrapped model's set without wrapping or copying it here.
    return nodeLayoutModel.getMetaCategories();
  }



  @Override
  public boolean isDisplayed(String legend) {
    // The answer for the legend name comes from the wrapped model's state.
    return nodeLayoutModel.isDisplayed(legend);
  }
}
