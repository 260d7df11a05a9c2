/*
 * Builds, persists and releases the side-panel models of a sequence-type editor: layout, text
 * layout, feature layout, feature visibility, sequence info, search and any registered
 * sub-sequence info models. init must run before the state, font and getter methods, since those
 * read the models it creates; subclass fields set in their constructors are ready by then, because
 * init is not called during construction. Glyph metrics are cached per alphabet and font render
 * context and built with the font last taken from the text layout model; revalidateFont drops both
 * caches when that font changes. Subclasses supply the alphabet and feature types the models are
 * built from.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.graphics.DefaultGraphicsEditorModel;
import com.zalvevio.api.clc.graphics.components.ColorGradientManager;
import com.zalvevio.api.clc.plugins.editors.graphics.AlphabetGlyphInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.CanvasRendererGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.NameModeInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractSequenceTypeEditorModel extends DefaultGraphicsEditorModel
		implements SequenceTypeEditorModel {
	private static final String KEY_LAYOUT_MODEL = "layoutModel";
	private static final String KEY_TEXT_LAYOUT_MODEL = "textLayoutModel";
	private static final String KEY_FEATURE_LAYOUT_MODEL = "featureLayoutModel";
	private static final String KEY_FEATURE_SHOW_MODEL = "featureShowModel";
	private static final String KEY_SEQUENCE_INFO_MODEL = "sequenceInfoModel";
	private static final String KEY_SEARCH_MODEL = "searchModel";
	/**
	 * Each sub-sequence model is stored under this prefix followed by its title, so two models
	 * with the same title share one key: the one saved later wins, and both load that same child.
	 */
	private static final String KEY_SUB_SEQUENCE_INFO_MODEL_BASE = "subSequenceInfoModelBase";

	// cache of glyph information for all chars, per alphabet and font render context
	private final Map<Alphabet, Map<FontRenderContext, AlphabetGlyphInfo>> charGlyphInfo = new HashMap<>();
	/**
	 * Same two-level shape as the char cache, but filled by GraphicsTools.getShortNameGlyphInfo.
	 */
	private final Map<Alphabet, Map<FontRenderContext, AlphabetGlyphInfo>> shortNameGlyphInfo = new HashMap<>();
	private TextLayoutModel textLayoutModel;
	private SequenceLayoutModel layoutModel;
	private FeatureLayoutModel featureLayoutModel;
	private FeatureShowModel featureShowModel;
	private SearchModel searchModel;
	protected SequenceInfoModel sequenceInfoModel;
	private List<SubSequenceInfoModel> subSequenceInfoModels = new ArrayList<>();
	/**
	 * The font both glyph caches were built with; revalidateFont compares against it to decide
	 * when the caches are stale.
	 */
	private Font font = null;

	public AbstractSequenceTypeEditorModel(final ClcObject clcObject) {
		// The single object is wrapped in a one-element array for the multi-object superclass
		// constructor.
		super(new ClcObject[] { clcObject });
	}

	@Override
	public final void init(final CanvasRendererGuiProvider guiProvider) {
		// Final so that every editor runs the same entry point; subclasses extend setup by
		// overriding initEditorModelInstance instead.
		initEditorModelInstance(guiProvider);
	}

	protected void initEditorModelInstance(final CanvasRendererGuiProvider guiProvider) {
		// The factory calls isNucleotide, which reads the subclass alphabet, so it cannot run
		// before the subclass constructor has finished.
		layoutModel = createSequenceLayoutModel();

		featureLayoutModel = new FeatureLayoutModel(getObject() instanceof Alignment);
		featureLayoutModel.setFeatureNameModes(getFeatureNameModes());
		featureLayoutModel.setFeaturePositionModes(getFeaturePositionModes());

		featureShowModel = new FeatureShowModel(getFeatureTypes());
		textLayoutModel = new TextLayoutModel();
		font = textLayoutModel.getFont();
		// The flag is true for anything other than a single Sequence, such as a list or an
		// alignment.
		searchModel = new SearchModel(!(getObject() instanceof Sequence));
		final List<InfoProvider> infoProviders = new ArrayList<>();
		// The list starts empty, so the sequence info model holds only the providers the GUI
		// provider inserts.
		guiProvider.insertExtraInfoProviders(infoProviders);
		sequenceInfoModel = new SequenceInfoModel(infoProviders.toArray(new InfoProvider[0]),
				ColorGradientManager.getGradients());
		// Every name-mode provider is restricted to the name modes this editor supports, matching
		// the filtering applied to feature name modes.
		for (final InfoProvider ip : sequenceInfoModel.getDataProviders()) {
			if (ip instanceof NameModeInfoProvider) {

				((NameModeInfoProvider) ip).getInfoProviderModel().setNameModes(getSupportedNameModes());
			}
		}
	}

	protected SequenceLayoutModel createSequenceLayoutModel() {
		return new SequenceLayoutModel(isNucleotide(), false);
	}

	/**
	 * Keeps each FeatureNameMode whose NameMode is supported, in enum declaration order. For
	 * example, if a subclass drops one NameMode from getSupportedNameModes, every feature name
	 * mode mapping to it disappears from the feature layout model.
	 */
	private List<FeatureNameMode> getFeatureNameModes() {
		final Set<NameMode> supportedModes = getSupportedNameModes();
		final Set<FeatureNameMode> result = new LinkedHashSet<>();
		for (final FeatureNameMode fnm : FeatureNameMode.values()) {
			if (supportedModes.contains(fnm.asNameMode())) {
				result.add(fnm);
			}
		}

		return new ArrayList<>(result);
	}

	/**
	 * By default all name modes, but subclasses can change this.
	 */
	protected Set<NameMode> getSupportedNameModes() {
		return EnumSet.allOf(NameMode.class);
	}

	/**
	 * The feature position modes.
	 */
	protected List<FeaturePositionMode> getFeaturePositionModes() {
		return FeaturePositionMode.VALUES;

	}

	/**
	 * Only an alphabet whose type equals PROTEINTYPE, ignoring case, gives false. Every other
	 * type, including unrecognised ones, counts as nucleotide.
	 */
	@Override
	public final boolean isNucleotide() {
		boolean isNucleotide = true;
		if (getAlphabet().getType().equalsIgnoreCase(AlphabetTools.PROTEINTYPE)) {
			isNucleotide = false;
		}
		return isNucleotide;
	}

	@Override
	protected void cleanupInner() {
		if (layoutModel != null) {
			layoutModel.cleanup();
		}
		if (featureLayoutModel != null) {
			featureLayoutModel.cleanup();
		}
		if (sequenceInfoModel != null) {
			sequenceInfoModel.cleanup();
		}
		if (featureShowModel != null) {
			featureShowModel.cleanup();
		}
		if (textLayoutModel != null) {
			textLayoutModel.cleanup();
		}
		if (subSequenceInfoModels != null) {
			subSequenceInfoModels.clear();
		}
		super.cleanupInner();
	}

	@Override
	public final void clearSubSequenceInfoModels() {
		// A new list replaces the old one rather than clearing it, so a list previously returned
		// by getSubSequenceInfoModels keeps its entries.
		subSequenceInfoModels = new ArrayList<>();
	}

	@Override
	public final List<SubSequenceInfoModel> getSubSequenceInfoModels() {
		return subSequenceInfoModels;
	}

	@Override
	public final FeatureLayoutModel getFeatureLayoutModel() {
		return featureLayoutModel;
	}

	@Override
	public final FeatureShowModel getFeatureShowModel() {
		return featureShowModel;
	}

	@Override
	public final SequenceLayoutModel getLayoutModel() {
		return layoutModel;
	}

	@Override
	public final TextLayoutModel getTextLayoutModel() {
		return textLayoutModel;
	}

	@Override
	public final SearchModel getSearchModel() {
		return searchModel;
	}

	@Override
	public final SequenceInfoModel getSequenceInfoModel() {
		return sequenceInfoModel;
	}

	@Override
	public final AlphabetGlyphInfo getCharGlyphInfo(final Alphabet alphabet, final FontRenderContext frc) {
		AlphabetGlyphInfo gi = null;
		Map<FontRenderContext, AlphabetGlyphInfo> map;
		map = charGlyphInfo.get(alphabet);
		if (map != null) {
			gi = map.get(frc);
		} else {
			map = new HashMap<>();
			charGlyphInfo.put(alphabet, map);
		}
		if (gi == null) {
			gi = GraphicsTools.getCharGlyphInfo(font, frc, alphabet);
			map.put(frc, gi);
		}
		return gi;
	}

	@Override
	public final AlphabetGlyphInfo getShortNameGlyphInfo(final Alphabet alphabet, final FontRenderContext frc) {
		AlphabetGlyphInfo gi = null;
		Map<FontRenderContext, AlphabetGlyphInfo> map;
		map = shortNameGlyphInfo.get(alphabet);
		if (map != null) {
			gi = map.get(frc);
		} else {
			map = new HashMap<>();
			shortNameGlyphInfo.put(alphabet, map);
		}
		if (gi == null) {
			gi = GraphicsTools.getShortNameGlyphInfo(font, frc, alphabet);
			map.put(frc, gi);
		}
		return gi;
	}

	@Override
	public void revalidateFont() {
		final Font font = textLayoutModel.getFont();
		if (!font.equals(this.font)) {
			this.font = font;
			charGlyphInfo.clear();
			shortNameGlyphInfo.clear();
		}
	}

	@Override
	public boolean hasQualityScores() {
		final ClcObject object = getObject();
		if (object.getContainedObjects().size() < EditorThresholds.TOO_MANY_CHILDREN) {
			final Iterator<Sequence> sequenceIterator = SequenceTools.getSequenceIterator(SequenceType.ALL,
					new Object[] { object });
			while (sequenceIterator.hasNext()) {
				final Sequence s = sequenceIterator.next();
				if (TraceDataTools.hasQualityScores(s)) {
					return true;
				}
			}
			return false;
		}
		final Boolean qualityDataAnnot = (Boolean) object.getAnnotation("assembly_contains_qualitydata");
		if (qualityDataAnnot != null) {
			return qualityDataAnnot;
		}
		return true;
	}

	@Override
	public boolean hasTraceData() {
		final ClcObject object = getObject();
		if (object.getContainedObjects().size() < EditorThresholds.TOO_MANY_CHILDREN) {
			final Iterator<Sequence> sequenceIterator = SequenceTools.getSequenceIterator(SequenceType.ALL,
					new Object[] { object });
			while (sequenceIterator.hasNext()) {
				final Sequence s = sequenceIterator.next();
				if (!TraceDataTools.hasTraceData(s)) {
					return false;
				}
			}
			return true;
		}
		final Boolean traceDataAnnot = (Boolean) object.getAnnotation("assembly_contains_tracedata");
		if (traceDataAnnot != null) {
			return traceDataAnnot;
		}
		return false;
	}

	@Override
	protected State getStateInner() {
		State state = super.getStateInner();
		state.put(KEY_LAYOUT_MODEL, layoutModel.save());
		state.put(KEY_TEXT_LAYOUT_MODEL, textLayoutModel.save());
		state.put(KEY_FEATURE_LAYOUT_MODEL, featureLayoutModel.save());
		state.put(KEY_FEATURE_SHOW_MODEL, featureShowModel.save());

		state.put(KEY_SEQUENCE_INFO_MODEL, sequenceInfoModel.save());

		state.put(KEY_SEARCH_MODEL, searchModel.save());

		for (final Iterator<SubSequenceInfoModel> i = subSequenceInfoModels.iterator(); i.hasNext();) {
			final SubSequenceInfoModel model = i.next();
			state.put(KEY_SUB_SEQUENCE_INFO_MODEL_BASE + model.getTitle(), model.save());
		}
		return state;
	}

	@Override
	protected void setStateInner(final State state) {
		super.setStateInner(state);
		layoutModel.load(state.getChild(KEY_LAYOUT_MODEL));
		textLayoutModel.load(state.getChild(KEY_TEXT_LAYOUT_MODEL));
		featureLayoutModel.load(state.getChild(KEY_FEATURE_LAYOUT_MODEL));
		featureShowModel.load(state.getChild(KEY_FEATURE_SHOW_MODEL));

		sequenceInfoModel.load(state.getChild(KEY_SEQUENCE_INFO_MODEL));

		searchModel.load(state.getChild(KEY_SEARCH_MODEL));
		for (final Iterator<SubSequenceInfoModel> i = subSequenceInfoModels.iterator(); i.hasNext();) {
			final SubSequenceInfoModel model = i.next();
			model.load(state.getChild(KEY_SUB_SEQUENCE_INFO_MODEL_BASE + model.getTitle()));
		}
	}
}
