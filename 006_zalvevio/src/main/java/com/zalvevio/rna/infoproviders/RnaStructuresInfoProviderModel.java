/*
 * Provides the settings model behind the secondary-structure rows drawn under each sequence in a
 * sequence editor, and builds those rows. For each sequence, getSequenceGraphNodeSpecs fetches the
 * attached RNA structures, sorts them with the chosen SortMode, and keeps either all of them or
 * the first firstStructures. It records the counts per sequence id, notifies the reload listeners
 * and creates one letter-box node per kept structure. Those nodes call back here for bracket
 * glyphs, glyph offsets and paired or unpaired probability colours. The editor model and the count
 * map are set only by createClone, so glyph and spec building work only on cloned instances.
 */
package com.zalvevio.rna.infoproviders;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructures;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelAdapter;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelListener;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.components.ColorGradientManager;
import com.zalvevio.api.clc.graphics.graph.GraphicNodeCommons;
import com.zalvevio.api.clc.plugins.editors.graphics.GeneralGlyphInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsTools;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorNameAdapter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorNameListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.ColorCalculator;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderConstants;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;

import java.awt.Color;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RnaStructuresInfoProviderModel extends AbstractInfoProviderModel implements GraphInfoProviderModel, SequenceGraphNodeProviderModel {

	/**
	 * Built through the identity helper id(String), so ID is exactly the given string.
	 */
	public static final String ID = id("RnaStructuresInfoProvider"); 

	/**
	 * Keys under which loadModelInternal and saveModelInternal store each setting; a renamed key
	 * finds nothing in older saved states, and the matching field then keeps its current value.
	 */
	private static final String KEY_NO_MATCH = "no match";
	private static final String KEY_MATCH = "match";
	private static final String KEY_STRUCTURES = "structures";
	private static final String KEY_HEIGHT = "height";
	private static final String KEY_SORT_MODE = "sort mode";
	private static final String KEY_BASE_PAIR_PROBABILITY_COLOR_MODEL_FG =
			"paired probability color model fg";
	private static final String KEY_BASE_PAIR_PROBABILITY_COLOR_MODEL_BG =
			"paired probability color model bg";
	private static final String KEY_BASE_PAIR_PROBABILITY_FG = "paired probability fg";
	private static final String KEY_BASE_PAIR_PROBABILITY_BG = "paired probability bg";
	private static final String KEY_UNPAIRED_PROBABILITY_COLOR_MODEL_FG =
			"unpaired probability color model fg";
	private static final String KEY_UNPAIRED_PROBABILITY_COLOR_MODEL_BG =
			"unpaired probability color model bg";
	private static final String KEY_UNPAIRED_PROBABILITY_FG = "unpaired probability fg";
	private static final String KEY_UNPAIRED_PROBABILITY_BG = "unpaired probability bg";

	/**
	 * Fixed set of choices for the middle entry of the glyph array built in newGlyphInfo. The
	 * position of each constant in VALUES is the int stored in noMatchGlyphIndex and saved under
	 * KEY_NO_MATCH, so reordering VALUES changes what saved indices mean.
	 */
	public static final class NoMatchGlyph {

		public static final NoMatchGlyph NONE = new NoMatchGlyph("none", "");
		public static final NoMatchGlyph DOT = new NoMatchGlyph("dot", "\u00b7");
		public static final NoMatchGlyph DASH = new NoMatchGlyph("dash", "-");

		public static final List<NoMatchGlyph> VALUES;

		static {
			// Order gives NONE=0, DOT=1, DASH=2; the factory default index 1 selects DOT.
			List<NoMatchGlyph> values = new ArrayList<NoMatchGlyph>();
			values.add(NONE);
			values.add(DOT);
			values.add(DASH);
			VALUES = Collections.unmodifiableList(values);
		}

		private final String name;
		private final String glyph;

		private NoMatchGlyph(String name, String glyph) {
			this.name = name;
			this.glyph = glyph;
		}

		public String getGlyph() {
			return glyph;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Indices into the three-entry glyph array built by newGlyphInfo (opening, no match, closing,
	 * in that order); getGlyphVector, getOffsetX and getOffsetY take these values.
	 */
	public static final int GLYPH_INFO_INDEX_OF_OPENING_MATCH = id(0);
	public static final int GLYPH_INFO_INDEX_OF_NO_MATCH = id(1);
	public static final int GLYPH_INFO_INDEX_OF_CLOSING_MATCH = id(2);

	/**
	 * Fixed set of opening and closing glyph pairs. Its VALUES position is the int in
	 * matchGlyphIndex, saved under KEY_MATCH.
	 */
	public static final class MatchGlyph {

		public static final MatchGlyph NONE = new MatchGlyph("none", "", "");
		public static final MatchGlyph NORMAL = new MatchGlyph("( and )", "(", ")");
		public static final MatchGlyph SQUARE = new MatchGlyph("[ and ]", "[", "]");
		public static final MatchGlyph CURLY = new MatchGlyph("{ and }", "{", "}");

		public static final List<MatchGlyph> VALUES;

		static {
			// Order gives NONE=0, NORMAL=1, SQUARE=2, CURLY=3; the factory default index 1 selects
			// NORMAL.
			List<MatchGlyph> values = new ArrayList<MatchGlyph>();
			values.add(NONE);
			values.add(NORMAL);
			values.add(SQUARE);
			values.add(CURLY);
			VALUES = Collections.unmodifiableList(values);
		}

		private final String name;
		private final String openingGlyph;
		private final String closingGlyph;

		private MatchGlyph(String name, String openingGlyph, String closingGlyph) {
			this.name = name;
			this.openingGlyph = openingGlyph;
			this.closingGlyph = closingGlyph;
		}

		public String getOpeningGlyph() {
			return openingGlyph;
		}

		public String getClosingGlyph() {
			return closingGlyph;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Pairs a display name with a comparator. The comparators chain as tie-breakers: name falls
	 * back to energy, energy to time stamp, and time stamp to serial number. Probability has no
	 * tie-breaker.
	 */
	public static final class SortMode {

		/**
		 * Referring to ENERGY_COMPARATOR before its declaration is legal here because the field is
		 * read inside compare, at call time, after class initialisation has finished.
		 */
		private static final Comparator<RnaStructure> NAME_COMPARATOR = new Comparator<RnaStructure>() {

			public int compare(RnaStructure s1, RnaStructure s2) {
				// Collator.getInstance() uses the default locale, so name order follows that
				// locale's collation rules rather than raw character codes.
				int nameCompare = Collator.getInstance().compare(s1.getName(), s2.getName());
				if (nameCompare != 0) return nameCompare;
				return ENERGY_COMPARATOR.compare(s1, s2);
			}
		};
		private static final Comparator<RnaStructure> ENERGY_COMPARATOR = new Comparator<RnaStructure>() {

			public int compare(RnaStructure s1, RnaStructure s2) {
				// Ascending energy: for energies -30 and -20 the difference is -10, so the -30
				// structure sorts first.
				int energyCompare = s1.getEnergy() - s2.getEnergy();
				if (energyCompare != 0) return energyCompare;
				return TIME_COMPARATOR.compare(s1, s2);
			}
		};
		private static final Comparator<RnaStructure> TIME_COMPARATOR = new Comparator<RnaStructure>() {

			public int compare(RnaStructure s1, RnaStructure s2) {
				// Arguments are swapped so newer time stamps sort first; equal stamps fall back to
				// ascending serial number.
				int timeStampCompare = s2.getTimeStamp().compareTo(s1.getTimeStamp());
				if (timeStampCompare != 0) return timeStampCompare;
				return s1.getSerialNumber() - s2.getSerialNumber();
			}
		};
		private static final Comparator<RnaStructure> PROBABILITY_COMPARATOR = new Comparator<RnaStructure>() {

			public int compare(RnaStructure s1, RnaStructure s2) {
				// Arguments are swapped so higher probability sorts first, e.g. 0.9 before 0.4.
				return Double.compare(s2.getProbability(), s1.getProbability());
			}
		};
		/**
		 * ENERGY takes its display name from RnaStructure.ENERGY_MEASURE.
		 */
		public static final SortMode ENERGY = new SortMode(RnaStructure.ENERGY_MEASURE, ENERGY_COMPARATOR);
		public static final SortMode NAME = new SortMode("name", NAME_COMPARATOR);
		public static final SortMode TIME = new SortMode("time", TIME_COMPARATOR);
		public static final SortMode PROBABILITY = new SortMode("probability", PROBABILITY_COMPARATOR);

		public static final List<SortMode> VALUES;

		static {
			// Order gives ENERGY=0, NAME=1, TIME=2, PROBABILITY=3; sortingIndex selects from this
			// list, and the factory default 2 is TIME.
			List<SortMode> values = new ArrayList<SortMode>();
			values.add(ENERGY);
			values.add(NAME);
			values.add(TIME);
			values.add(PROBABILITY);
			VALUES = Collections.unmodifiableList(values);
		}

		private final String name;
		private final Comparator<RnaStructure> comparator;

		private SortMode(String name, Comparator<RnaStructure> comparator) {
			this.name = name;
			this.comparator = comparator;
		}

		public Comparator<RnaStructure> getComparator() {
			return comparator;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * A copy-on-write list lets a listener add or remove listeners while fireReloadStructureCount
	 * iterates, because iteration runs over a snapshot.
	 */
	private final List<InfoProviderReloadStructureCountListener> reloadStructureCountListeners =
			new CopyOnWriteArrayList<InfoProviderReloadStructureCountListener>();

	/**
	 * One foreground and one background gradient per category; each calculator pairs a positional
	 * evaluator with its category's background and foreground models.
	 */
	private final ColorGradientModel basePairProbabilityFgColorModel;
	private final ColorGradientModel basePairProbabilityBgColorModel;
	private final ColorCalculator<RnaStructure> basePairColorCalculator;
	private final ColorGradientModel unpairedProbabilityFgColorModel;
	private final ColorGradientModel unpairedProbabilityBgColorModel;
	private final ColorCalculator<RnaStructure> unpairedColorCalculator;

	/**
	 * Glyph data measured with the approximate render context; only its offsets are read. Rebuilt
	 * by resetGlyphInfo.
	 */
	private GeneralGlyphInfo glyphInfo;
	/**
	 * Glyph data built lazily with the caller's FontRenderContext; only its glyph vectors are
	 * read. Cleared by resetGlyphInfo so the next getGlyphVector call rebuilds it.
	 */
	private GeneralGlyphInfo glyphInfoDrawable = null;
	private int noMatchGlyphIndex;
	private int matchGlyphIndex;
	private InfoProviderConstants.GraphHeight graphHeight;
	private int sortingIndex;
	/**
	 * Number of leading sorted structures kept when showAllStructures is false.
	 */
	private int firstStructures;
	private boolean showAllStructures;
	private boolean showBasePairProbabilityForeground;
	private boolean showBasePairProbabilityBackground;
	private boolean showUnpairedProbabilityForeground;
	private boolean showUnpairedProbabilityBackground;
	/**
	 * Per sequence id, a two-entry array: total structure count, then the number actually shown.
	 */
	private Map<String, int[]> seqIdToStructureCount;
	private SequenceTypeEditorModel editorModel;
	private EditorNameListenerFactory editorNameListenerFactory;

	/**
	 * One shared listener serves all four gradient models. Gradient and limit edits become
	 * colour-change events, and change-start and change-end are forwarded so a batch of edits
	 * stays bracketed for observers.
	 */
	public RnaStructuresInfoProviderModel() {
		GradientModelListener gml = new GradientModelAdapter() {

			@Override
			public void gradientChanged() {
				fireColorChange();
			}

			@Override
			public void limitChanged() {
				fireColorChange();
			}

			@Override
			public void changeStarting() {
				fireChangeStarting();
			}

			@Override
			public void changeEnding() {
				fireChangeEnding();
			}
		};
		basePairProbabilityBgColorModel = ColorGradientModel.begin().defaultGradient(
				ColorGradientManager.RED_YELLOW_GREEN_CYAN_BLUE_PURPLE_STEP).percentage().finish();
		basePairProbabilityBgColorModel.addListener(gml);
		basePairProbabilityFgColorModel = ColorGradientModel.begin().defaultGradient(
				ColorGradientManager.RED_YELLOW_GREEN_CYAN_BLUE_PURPLE_STEP).percentage().finish();
		basePairProbabilityFgColorModel.addListener(gml);
		// ColorCalculator takes the background model before the foreground model; swapping them
		// would swap what getBgColor and getFgColor return.
		basePairColorCalculator = new ColorCalculator<RnaStructure>(new BasePairProbabilityPositionalEvaluator(),
				basePairProbabilityBgColorModel, basePairProbabilityFgColorModel);

		unpairedProbabilityBgColorModel = ColorGradientModel.begin().defaultGradient(
				ColorGradientManager.RED_YELLOW_GREEN_CYAN_BLUE_PURPLE_STEP).percentage().finish();
		unpairedProbabilityBgColorModel.addListener(gml);
		unpairedProbabilityFgColorModel = ColorGradientModel.begin().defaultGradient(
				ColorGradientManager.RED_YELLOW_GREEN_CYAN_BLUE_PURPLE_STEP).percentage().finish();
		unpairedProbabilityFgColorModel.addListener(gml);
		unpairedColorCalculator = new ColorCalculator<RnaStructure>(new UnpairedProbabilityPositionalEvaluator(),
				unpairedProbabilityBgColorModel, unpairedProbabilityFgColorModel);
	}

	public interface InfoProviderReloadStructureCountListener {

		void reloadStructureCount();
	}

	public final void addReloadStructureCountListener(InfoProviderReloadStructureCountListener reloadStructureCountListener) {
		reloadStructureCountListeners.add(reloadStructureCountListener);
	}

	public void removeReloadStructureCountListener(InfoProviderReloadStructureCountListener reloadStructureCountListener) {
		reloadStructureCountListeners.remove(reloadStructureCountListener);
	}

	/**
	 * Called once per getSequenceGraphNodeSpecs call, after the count map has been updated, so
	 * listeners read fresh counts.
	 */
	private void fireReloadStructureCount() {
		for (InfoProviderReloadStructureCountListener reloadStructureCount : reloadStructureCountListeners) {
			reloadStructureCount.reloadStructureCount();
		}
	}

	public String getId() {
		return ID;
	}

	public String getName() {
		return "Secondary structure";
	}

	/**
	 * Returns a new instance with the constructor's initial settings, the given editor model and
	 * an empty count map; it does not copy this instance's settings. The side-panel listener
	 * rebuilds the clone's glyph info whenever the text layout settings change, so glyphs follow
	 * the current font.
	 */
	public RnaStructuresInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
		RnaStructuresInfoProviderModel clone = new RnaStructuresInfoProviderModel();
		clone.editorModel = editorModel;
		clone.seqIdToStructureCount = new HashMap<String, int[]>();
		editorModel.getTextLayoutModel().addSidePanelListener(new SidePanelListener() {

			public void modelChanged(SidePanelModel model, SidePanelEvent event) {
				clone.resetGlyphInfo();
			}
		}, true);
		return clone;
	}

	public void setEditorNameListenerFactory(EditorNameListenerFactory editorNameListenerFactory) {
		this.editorNameListenerFactory = editorNameListenerFactory;
	}

	/**
	 * Intentionally empty; showing or hiding the graph needs no action from this model.
	 */
	public void showGraphChanged(boolean shown) {}

	public int getNoMatchGlyphIndex() {
		return noMatchGlyphIndex;
	}

	/**
	 * The index must lie in 0..2 (NoMatchGlyph.VALUES). Glyph info is rebuilt before the graph
	 * change is fired so that redraws use the new glyph; an out-of-range index makes VALUES.get
	 * throw inside resetGlyphInfo.
	 */
	public void setNoMatchGlyphIndex(int noMatchGlyphIndex) {
		this.noMatchGlyphIndex = noMatchGlyphIndex;
		resetGlyphInfo();
		fireGraphChange();
	}

	public int getMatchGlyphIndex() {
		return matchGlyphIndex;
	}

	/**
	 * The index must lie in 0..3 (MatchGlyph.VALUES). Glyph info is rebuilt before the redraw
	 * event, as in setNoMatchGlyphIndex.
	 */
	public void setMatchGlyphIndex(int matchGlyphIndex) {
		this.matchGlyphIndex = matchGlyphIndex;
		resetGlyphInfo();
		fireGraphChange();
	}

	public InfoProviderConstants.GraphHeight getGraphHeight() {
		return graphHeight;
	}

	public void setGraphHeight(InfoProviderConstants.GraphHeight graphHeight) {
		this.graphHeight = graphHeight;
		fireGraphChange();
	}

	public int getSortingIndex() {
		return sortingIndex;
	}

	/**
	 * The index must lie in 0..3 (SortMode.VALUES). It takes effect at the next
	 * getSequenceGraphNodeSpecs call.
	 */
	public void setSortingIndex(int sortingIndex) {
		this.sortingIndex = sortingIndex;
		fireGraphChange();
	}

	public int getFirstStructures() {
		return firstStructures;
	}

	/**
	 * Has a visible effect only while showAllStructures is false.
	 */
	public void setFirstStructures(int firstStructures) {
		this.firstStructures = firstStructures;
		fireGraphChange();
	}

	public boolean isShowAllStructures() {
		return showAllStructures;
	}

	/**
	 * Unlike the other setters, this also fires a reload-model event, because it changes which
	 * rows exist and not just how they look.
	 */
	public void setShowAllStructures(boolean showAllStructures) {
		this.showAllStructures = showAllStructures;
		fireReloadModelEvent();
		fireGraphChange();
	}

	public boolean isShowBasePairProbabilityForeground() {
		return showBasePairProbabilityForeground;
	}

	public void setShowBasePairProbabilityForeground(boolean showBasePairProbabilityForeground) {
		this.showBasePairProbabilityForeground = showBasePairProbabilityForeground;
		fireGraphChange();
	}

	public boolean isShowBasePairProbabilityBackground() {
		return showBasePairProbabilityBackground;
	}

	public void setShowBasePairProbabilityBackground(boolean showBasePairProbabilityBackground) {
		this.showBasePairProbabilityBackground = showBasePairProbabilityBackground;
		fireGraphChange();
	}

	public boolean isShowUnpairedProbabilityForeground() {
		return showUnpairedProbabilityForeground;
	}

	public void setShowUnpairedProbabilityForeground(boolean showUnpairedProbabilityForeground) {
		this.showUnpairedProbabilityForeground = showUnpairedProbabilityForeground;
		fireGraphChange();
	}

	public boolean isShowUnpairedProbabilityBackground() {
		return showUnpairedProbabilityBackground;
	}

	public void setShowUnpairedProbabilityBackground(boolean showUnpairedProbabilityBackground) {
		this.showUnpairedProbabilityBackground = showUnpairedProbabilityBackground;
		fireGraphChange();
	}

	public ColorGradientModel getUnpairedProbabilityFgColorModel() {
		return unpairedProbabilityFgColorModel;
	}

	public ColorGradientModel getUnpairedProbabilityBgColorModel() {
		return unpairedProbabilityBgColorModel;
	}

	public ColorGradientModel getBasePairProbabilityFgColorModel() {
		return basePairProbabilityFgColorModel;
	}

	public ColorGradientModel getBasePairProbabilityBgColorModel() {
		return basePairProbabilityBgColorModel;
	}

	/**
	 * Returns the live map, so callers see later updates made by getSequenceGraphNodeSpecs.
	 */
	public Map<String, int[]> getSeqIdToStructureCount() {
		return seqIdToStructureCount;
	}

	/**
	 * Builds an empty array when the sequence has no structures attached. Otherwise the structures
	 * are sorted and trimmed, and the counts are stored. Example: 5 structures with
	 * showAllStructures false and firstStructures 2 give the map entry {5, 2} and two specs.
	 */
	public SequenceGraphNodeProviderModel.SequenceGraphNodeSpec[] getSequenceGraphNodeSpecs(PositionProvider letterPositionProvider,
			PositionProvider linePositionProvider, LinearSequenceTypeCanvasRendererContext canvasRendererContext,
			AbstractSequentialEditorRootNode rootNode, MultiIndexer multiIndexer, SequencePart sequencePart) {
		BasicIndexer indexer = new DefaultBasicIndexer(multiIndexer, sequencePart);
		Sequence sequence = indexer.getSequence();
		RnaStructures structures = RnaStructures.getStructures(sequence);
		if (structures == null) return SequenceGraphNodeSpec.createArray();
		List<RnaStructure> selectedStructures = getSelectedStructures(structures);
		// Overwrites any earlier entry for the same sequence id, so the map holds the counts from
		// the latest build.
		seqIdToStructureCount.put(sequence.getId(), new int[] { structures.getStructureCount(), selectedStructures.size() });
		fireReloadStructureCount();
		SequenceGraphNodeSpec[] specs = new SequenceGraphNodeSpec[selectedStructures.size()];
		int i = 0;
		for (RnaStructure structure : selectedStructures) {
			// Each node receives this model for glyphs and colours, the structure's name as the
			// row label, and the graph height current at build time.
			specs[i] = new SequenceGraphNodeSpec(new RnaSecondaryStructureLetterBoxNode(letterPositionProvider, linePositionProvider,
					this, canvasRendererContext, indexer, structure, getGraphHeight()), structure.getName(),
					createEditorNameListener(sequence, structure));
			++i;
		}
		return specs;
	}

	/**
	 * Falls back to a plain EditorNameAdapter when no factory has been set.
	 */
	private EditorNameListener createEditorNameListener(Sequence sequence, RnaStructure structure) {
		if (editorNameListenerFactory == null) {
			return new EditorNameAdapter();
		} else {
			return editorNameListenerFactory.createEditorNameListener(sequence, structure);
		}
	}

	public interface EditorNameListenerFactory {

		EditorNameListener createEditorNameListener(Sequence sequence, RnaStructure structure);
	}

	/**
	 * The position's paired state chooses the base-pair or the unpaired calculator. Null is
	 * returned whenever the matching background option is off.
	 */
	public Color getBgColor(RnaStructure structure, int position) throws PersistenceException {
		if (structure.isPaired(position)) {
			return showBasePairProbabilityBackground ? basePairColorCalculator.getBgColor(structure, position, 1) : null;
		} else {
			return showUnpairedProbabilityBackground ? unpairedColorCalculator.getBgColor(structure, position, 1) : null;
		}
	}

	/**
	 * Same selection as getBgColor, using the foreground options and models.
	 */
	public Color getFgColor(RnaStructure structure, int position) throws PersistenceException {
		if (structure.isPaired(position)) {
			return showBasePairProbabilityForeground ? basePairColorCalculator.getFgColor(structure, position, 1) : null;
		} else {
			return showUnpairedProbabilityForeground ? unpairedColorCalculator.getFgColor(structure, position, 1) : null;
		}
	}

	/**
	 * The render context is used only on the first call after a reset; later calls reuse the
	 * cached glyphs even if a different context is passed.
	 */
	public GlyphVector getGlyphVector(int glyphInfoIndex, FontRenderContext frc) {
		if (glyphInfoDrawable == null) {
			glyphInfoDrawable = newGlyphInfo(frc);
		}
		return glyphInfoDrawable.glyphs[glyphInfoIndex];
	}

	/**
	 * Offsets come from glyphInfo, measured with the approximate context, so they do not depend on
	 * the drawing context. glyphInfo stays null until resetGlyphInfo first runs.
	 */
	public float getOffsetX(int glyphInfoIndex) {
		return glyphInfo.offsetX[glyphInfoIndex];
	}

	public float getOffsetY(int glyphInfoIndex) {
		return glyphInfo.offsetY[glyphInfoIndex];
	}

	/**
	 * Sorts a copy so the structure set's own list keeps its order. Trimming example: with 5
	 * structures, firstStructures 2 keeps the first 2, and firstStructures 8 keeps all 5 via
	 * Math.min.
	 */
	private List<RnaStructure> getSelectedStructures(RnaStructures structures) {
		List<RnaStructure> result = new ArrayList<RnaStructure>(structures.getStructures());
		Collections.sort(result, SortMode.VALUES.get(sortingIndex).getComparator());
		if (showAllStructures) return result;
		return result.subList(0, Math.min(result.size(), firstStructures));
	}

	/**
	 * Clears the lazy drawable glyphs and rebuilds the offset glyphs together, so the offsets and
	 * vectors describe the same glyph choice.
	 */
	private void resetGlyphInfo() {
		glyphInfoDrawable = null;
		glyphInfo = newGlyphInfo(GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE);
	}

	/**
	 * Reads the font from the editor model, which is set only in createClone. The array order must
	 * match the GLYPH_INFO_INDEX constants.
	 */
	private GeneralGlyphInfo newGlyphInfo(FontRenderContext frc) {
		MatchGlyph matchGlyph = MatchGlyph.VALUES.get(matchGlyphIndex);
		NoMatchGlyph noMatchGlyph = NoMatchGlyph.VALUES.get(noMatchGlyphIndex);
		return GraphicsTools.getGlyphInfo(editorModel.getTextLayoutModel().getFont(), frc,
				new String[] { matchGlyph.getOpeningGlyph(), noMatchGlyph.getGlyph(), matchGlyph.getClosingGlyph() });
	}

	/**
	 * Identity helpers: each returns its argument unchanged.
	 */
	private static final int id(int i) {
		return i;
	}

	private static final String id(String s) {
		return s;
	}

	@Override
	protected void loadModelInternal(State model) {
		super.loadModelInternal(model);
		Integer i = model.get(KEY_NO_MATCH, Integer.class);
		if (i != null) {
			int index = i.intValue();
			if (0 <= index && index < NoMatchGlyph.VALUES.size()) {
				noMatchGlyphIndex = index;
			}
		}
		i = model.get(KEY_MATCH, Integer.class);
		if (i != null) {
			int index = i.intValue();
			if (0 <= index && index < MatchGlyph.VALUES.size()) {
				matchGlyphIndex = index;
			}
		}
		i = model.get(KEY_SORT_MODE, Integer.class);
		if (i != null) {
			int index = i.intValue();
			if (0 <= index && index < SortMode.VALUES.size()) {
				sortingIndex = index;
			}
		}
		// The stored height is read back as an index into GraphHeight.VALUES.
		i = model.get(KEY_HEIGHT, Integer.class);
		if (i != null) {
			int index = i.intValue();
			if (0 <= index && index < InfoProviderConstants.GraphHeight.VALUES.size()) {
				graphHeight = InfoProviderConstants.GraphHeight.VALUES.get(index);
			}
		}
		// Read as Number so any numeric type decodes. Example: a stored Integer.MAX_VALUE means
		// show all and resets firstStructures to 1, while a stored 3 means show the first 3.
		Number n = model.get(KEY_STRUCTURES, Number.class);
		if (n != null) {
			// Integer.MAX_VALUE is stored when all structures are shown
			if (n.intValue() == Integer.MAX_VALUE) {
				showAllStructures = true;
				firstStructures = 1;
			} else {
				showAllStructures = false;
				firstStructures = n.intValue();
			}
		}
		basePairProbabilityFgColorModel.setState(model.getChild(KEY_BASE_PAIR_PROBABILITY_COLOR_MODEL_FG));
		basePairProbabilityBgColorModel.setState(model.getChild(KEY_BASE_PAIR_PROBABILITY_COLOR_MODEL_BG));
		unpairedProbabilityFgColorModel.setState(model.getChild(KEY_UNPAIRED_PROBABILITY_COLOR_MODEL_FG));
		unpairedProbabilityBgColorModel.setState(model.getChild(KEY_UNPAIRED_PROBABILITY_COLOR_MODEL_BG));
		// Each flag changes only when its key is present and holds a Boolean.
		Boolean b = model.get(KEY_BASE_PAIR_PROBABILITY_FG, Boolean.class);
		if (b != null) {
			showBasePairProbabilityForeground = b.booleanValue();
		}
		b = model.get(KEY_BASE_PAIR_PROBABILITY_BG, Boolean.class);
		if (b != null) {
			showBasePairProbabilityBackground = b.booleanValue();
		}
		b = model.get(KEY_UNPAIRED_PROBABILITY_FG, Boolean.class);
		if (b != null) {
			showUnpairedProbabilityForeground = b.booleanValue();
		}
		b = model.get(KEY_UNPAIRED_PROBABILITY_BG, Boolean.class);
		if (b != null) {
			showUnpairedProbabilityBackground = b.booleanValue();
		}
		resetGlyphInfo();
		fireReloadModelEvent();
	}

	@Override
	protected State saveModelInternal() {
		State model = super.saveModelInternal();
		model.put(KEY_NO_MATCH, noMatchGlyphIndex);
		model.put(KEY_MATCH, matchGlyphIndex);
		model.put(KEY_SORT_MODE, sortingIndex);
		model.put(KEY_HEIGHT, graphHeight.intValue());
		// One key encodes both the flag and the count: show-all is written as Integer.MAX_VALUE,
		// and firstStructures is then not saved, so loading sets it back to 1.
		if (showAllStructures) {
			model.put(KEY_STRUCTURES, Integer.MAX_VALUE);
		} else {
			model.put(KEY_STRUCTURES, firstStructures);
		}
		model.put(KEY_BASE_PAIR_PROBABILITY_COLOR_MODEL_FG, basePairProbabilityFgColorModel.getState());
		model.put(KEY_BASE_PAIR_PROBABILITY_COLOR_MODEL_BG, basePairProbabilityBgColorModel.getState());
		model.put(KEY_BASE_PAIR_PROBABILITY_FG, showBasePairProbabilityForeground);
		model.put(KEY_BASE_PAIR_PROBABILITY_BG, showBasePairProbabilityBackground);
		model.put(KEY_UNPAIRED_PROBABILITY_COLOR_MODEL_FG, unpairedProbabilityFgColorModel.getState());
		model.put(KEY_UNPAIRED_PROBABILITY_COLOR_MODEL_BG, unpairedProbabilityBgColorModel.getState());
		model.put(KEY_UNPAIRED_PROBABILITY_FG, showUnpairedProbabilityForeground);
		model.put(KEY_UNPAIRED_PROBABILITY_BG, showUnpairedProbabilityBackground);
		return model;
	}

	@Override
	protected void setToFactoryInternal() {
		noMatchGlyphIndex = 1;
		matchGlyphIndex = 1;
		sortingIndex = 2;
		graphHeight = InfoProviderConstants.GraphHeight.LOW;
		showAllStructures = true;
		basePairProbabilityFgColorModel.setToFactory();
		basePairProbabilityBgColorModel.setToFactory();
		showBasePairProbabilityForeground = false;
		showBasePairProbabilityBackground = false;
		unpairedProbabilityFgColorModel.setToFactory();
		unpairedProbabilityBgColorModel.setToFactory();
		showUnpairedProbabilityForeground = false;
		showUnpairedProbabilityBackground = false;
		firstStructures = 1;
		resetGlyphInfo();
		fireReloadModelEvent();
	}
}
