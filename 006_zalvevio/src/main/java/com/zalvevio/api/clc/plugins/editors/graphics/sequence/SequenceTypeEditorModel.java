/*
 * Declares the model behind sequence-type editors. It is initialized with a GUI provider. It
 * answers questions about the alphabet and whether the data is nucleotide. It supplies the
 * side-panel models for search, sequence info, layout and feature display. It gives glyph
 * measurements for drawing symbols and reports whether quality scores or trace data exist.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.clc.plugins.editors.graphics.AlphabetGlyphInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.CanvasRendererGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.awt.font.FontRenderContext;
import java.util.Collection;
import java.util.List;

/**
 * A model for any object being presented as symbols along a main axis e.g. sequences or sequence lists
 */
public interface SequenceTypeEditorModel extends NameEditorModel {
	void init(CanvasRendererGuiProvider guiProvider);
	boolean isNucleotide();
	SearchModel getSearchModel();
	SequenceInfoModel getSequenceInfoModel();
	SequenceLayoutModel getLayoutModel();
	FeatureShowModel getFeatureShowModel();
	FeatureLayoutModel getFeatureLayoutModel();
	Alphabet getAlphabet();
	Collection<String> getFeatureTypes();
	/**
	 * Both glyph queries take the alphabet and a FontRenderContext, so the result can differ for
	 * each rendering context a caller draws with.
	 */
	AlphabetGlyphInfo getCharGlyphInfo(Alphabet alphabet, FontRenderContext frc);
	AlphabetGlyphInfo getShortNameGlyphInfo(Alphabet alphabet, FontRenderContext frc);
	void revalidateFont();
	List<SubSequenceInfoModel> getSubSequenceInfoModels();
	void clearSubSequenceInfoModels();
	/**
	 * Quality scores and trace data are queried through separate flags, so callers check each one
	 * on its own.
	 */
	boolean hasQualityScores();
	boolean hasTraceData();
}
