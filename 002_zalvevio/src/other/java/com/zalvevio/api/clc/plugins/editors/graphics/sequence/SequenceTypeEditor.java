/*
 * Declares what a sequence-type editor exposes to its views, side panels and actions: glyph info
 * for an alphabet, the sequence and feature layout models, feature display and sequence-info
 * models, feature and selection listeners looked up by an int id, the main horizontal and vertical
 * bounds, a string-keyed view-state store, and control over following the selection. It extends
 * NameEditor, and feature actions receive an instance of it through setContext together with the
 * sequence and clicked feature.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.clc.plugins.editors.graphics.AlphabetGlyphInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutView;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;

import java.awt.font.FontRenderContext;

public interface SequenceTypeEditor extends NameEditor
{
	public EditorGuiProvider getGuiProvider();

  	public AlphabetGlyphInfo getCharGlyphInfo(Alphabet a, FontRenderContext frc);
  	public AlphabetGlyphInfo getShortNameGlyphInfo(Alphabet a, FontRenderContext frc);
	public Alphabet getAlphabet();

 	public SequenceLayoutModel getLayoutModel();

	public SequenceLayoutView createSequenceLayoutView();

	public FeatureLayoutModel getFeatureLayoutModel();
	public FeatureShowModel getFeatureShowModel();

	public SequenceInfoModel getSequenceInfoModel();

	/**
	 * Both listener lookups take an int id and return a FeatureListener, the interface that
	 * FeatureAdapter implements with empty handlers.
	 */
	public FeatureListener getFeatureListener(int id);
	public FeatureListener getSelectionListener(int id);

	public SearchModel getSearchModel();

	public void setFeatureToolTip(Object source, double x, double y, Feature f);
	public ViewBounds getMainHorizontalBounds();
	public ViewBounds getMainVerticalBounds();

	public void updateFeatureTypes();

	public boolean isInModelUpdateBlock();

	/**
	 * View state is stored and read back by string key, so getViewState returns what putViewState
	 * stored under the same key.
	 */
	public void putViewState(String key, Object z);
	public Object getViewState(String key);

	public boolean hasSelection();
	public void suspendFollowSelection();
	public void resumeFollowSelection();

	public MultiIndexer getMultiIndexer();
}
