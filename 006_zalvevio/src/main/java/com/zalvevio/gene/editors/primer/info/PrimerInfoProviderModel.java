/*
 * Holds the display settings for primer info tracks: seven on/off flags, one per shown measure,
 * plus a show mode, and maps them to the data providers of a PrimerSequenceEngine. The engine is
 * bound only in createClone, so a working instance comes from cloning against a PrimerEditorModel,
 * and every method that reads engine depends on that. Each setter fires a reload event after
 * storing its value. The flags and show mode are written to and read back from a State, with the
 * show mode split into three booleans.
 */
package com.zalvevio.gene.editors.primer.info;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.gene.editors.primer.PrimerCanvasRendererContext;
import com.zalvevio.gene.editors.primer.PrimerEditorModel;
import com.zalvevio.gene.editors.primer.PrimerInfoProviderFactory;
import com.zalvevio.gene.editors.primer.PrimerSequenceEngine;
import com.zalvevio.gene.editors.primer.drawing.PrimerNode;

import java.util.ArrayList;
import java.util.List;

public class PrimerInfoProviderModel extends AbstractInfoProviderModel implements GraphInfoProviderModel, SequenceGraphNodeProviderModel {

	public static final String ID = "PrimerInfoProvider";

	/**
	 * Keys under which the flags and show mode are stored in State; renaming one means settings
	 * saved under the old key are no longer read back.
	 */
	private static final String KEY_GC = "gc";
	private static final String KEY_MELT = "melt";
	private static final String KEY_SA = "sa";
	private static final String KEY_SEA = "sea";
	private static final String KEY_SEC_STRUCT = "secstruct";
	private static final String KEY_CLAMP_3 = "clamp_3";
	private static final String KEY_CLAMP_5 = "clamp_5";
	private static final String KEY_ULTRA = "ultra";
	private static final String KEY_BLOB = "blob";
	private static final String KEY_BAR = "bar";
	private final PrimerInfoProviderFactory primerInfoProviderFactory;
	/**
	 * Set only by createClone; it stays null in an instance made by the constructor.
	 */
	private PrimerSequenceEngine engine;
	/**
	 * Null until a setter, loadModelInternal or setToFactoryInternal assigns it; while null,
	 * isUltraCompact and isBlob both return false.
	 */
	private ShowMode showMode;
	private boolean gcContent;
	private boolean meltingTemperature;
	private boolean selfAnnealing;
	private boolean selfEndAnnealing;
	private boolean secondaryStructure;
	private boolean gc3end;
	private boolean gc5end;

	public PrimerInfoProviderModel(PrimerInfoProviderFactory primerInfoProviderFactory) {
		this.primerInfoProviderFactory = primerInfoProviderFactory;
	}

	public String getId() {
		return ID;
	}

	public String getName() {
		return "Primer info";
	}

	/**
	 * Returns null for any editor model that is not a PrimerEditorModel. The clone shares the
	 * factory and takes that model's engine, but its flags start false and its show mode null,
	 * since none of them are copied from this instance.
	 */
	public PrimerInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
		if (!(editorModel instanceof PrimerEditorModel)) {
			return null;
		}
		PrimerInfoProviderModel modelClone = new PrimerInfoProviderModel(primerInfoProviderFactory);
		modelClone.engine = ((PrimerEditorModel)editorModel).getPrimerEngine();
		return modelClone;
	}

	public ShowMode getShowMode() {
		return showMode;
	}

	/**
	 * Each setter here stores its value and then fires a reload event, so listeners are told of
	 * the change only once the field already holds the new value.
	 */
	public void setShowMode(ShowMode showMode) {
		this.showMode = showMode;
		fireReloadModelEvent();
	}

	public boolean isGcContent() {
		return gcContent;
	}

	public void setGcContent(boolean gcContent) {
		this.gcContent = gcContent;
		fireReloadModelEvent();
	}

	public boolean isMeltingTemperature() {
		return meltingTemperature;
	}

	public void setMeltingTemperature(boolean meltingTemperature) {
		this.meltingTemperature = meltingTemperature;
		fireReloadModelEvent();
	}

	public boolean isSelfAnnealing() {
		return selfAnnealing;
	}

	public void setSelfAnnealing(boolean selfAnnealing) {
		this.selfAnnealing = selfAnnealing;
		fireReloadModelEvent();
	}

	public boolean isSelfEndAnnealing() {
		return selfEndAnnealing;
	}

	public void setSelfEndAnnealing(boolean selfEndAnnealing) {
		this.selfEndAnnealing = selfEndAnnealing;
		fireReloadModelEvent();
	}

	public boolean isSecondaryStructure() {
		return secondaryStructure;
	}

	public void setSecondaryStructure(boolean secondaryStructure) {
		this.secondaryStructure = secondaryStructure;
		fireReloadModelEvent();
	}

	public boolean isGc3end() {
		return gc3end;
	}

	public void setGc3end(boolean gc3end) {
		this.gc3end = gc3end;
		fireReloadModelEvent();
	}

	public boolean isGc5end() {
		return gc5end;
	}

	public void setGc5end(boolean gc5end) {
		this.gc5end = gc5end;
		fireReloadModelEvent();
	}

	/**
	 * Builds a single PrimerNode over this model. The cast requires the renderer context to be a
	 * PrimerCanvasRendererContext, otherwise a ClassCastException is thrown.
	 */
	public SequenceGraphNodeProviderModel.SequenceGraphNodeSpec[] getSequenceGraphNodeSpecs(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, LinearSequenceTypeCanvasRendererContext canvasRendererContext, AbstractSequentialEditorRootNode rootNode, MultiIndexer multiIndexer, SequencePart sequencePart) {
		return SequenceGraphNodeProviderModel.SequenceGraphNodeSpec.createArray(new PrimerNode(letterPositionProvider, linePositionProvider, (PrimerCanvasRendererContext) canvasRendererContext, this, primerInfoProviderFactory));
	}

	public void showGraphChanged(boolean shown) {
	}

	public boolean isUltraCompact() {
		return ShowMode.ULTRA_COMPACT.equals(showMode);
	}

	public boolean isBlob() {
		return ShowMode.BLOB.equals(showMode);
	}

	/**
	 * Recalculates all eight engine providers, including the probe provider that no flag controls,
	 * whatever flags are on.
	 */
	public void recalculateData() {
		engine.getGcContentDataProvider().recalculateData();
		engine.getMeltingTemperatureDataProvider().recalculateData();
		engine.getSelfAnnealingDataProvider().recalculateData();
		engine.getSelfEndAnnealingDataProvider().recalculateData();
		engine.getSecStructureDataProvider().recalculateData();
		engine.getGc3endDataProvider().recalculateData();
		engine.getGc5endDataProvider().recalculateData();
		engine.getProbe5endDataProvider().recalculateData();
	}

	/**
	 * Adds the provider for each enabled flag in a fixed order; with only gcContent and gc5end on,
	 * the list holds the GC-content provider followed by the 5'-end provider. All flags off gives
	 * an empty list, and the probe provider is never included.
	 */
	public List<LazyDataProvider> getShownDataProviders() {
		List<LazyDataProvider> list = new ArrayList<LazyDataProvider>();
		if (gcContent)
			list.add(engine.getGcContentDataProvider());
		if (meltingTemperature)
			list.add(engine.getMeltingTemperatureDataProvider());
		if (selfAnnealing)
			list.add(engine.getSelfAnnealingDataProvider());
		if (selfEndAnnealing)
			list.add(engine.getSelfEndAnnealingDataProvider());
		if (secondaryStructure)
			list.add(engine.getSecStructureDataProvider());
		if (gc3end)
			list.add(engine.getGc3endDataProvider());
		if (gc5end)
			list.add(engine.getGc5endDataProvider());
		return list;
	}

	/**
	 * Lists all eight providers in the same order as recalculateData, independent of the flags.
	 */
	public List<BinaryLazyDataProvider> getAllDataProviders() {
		List<BinaryLazyDataProvider> list = new ArrayList<BinaryLazyDataProvider>();
		list.add(engine.getGcContentDataProvider());
		list.add(engine.getMeltingTemperatureDataProvider());
		list.add(engine.getSelfAnnealingDataProvider());
		list.add(engine.getSelfEndAnnealingDataProvider());
		list.add(engine.getSecStructureDataProvider());
		list.add(engine.getGc3endDataProvider());
		list.add(engine.getGc5endDataProvider());
		list.add(engine.getProbe5endDataProvider());
		return list;
	}

	/**
	 * Adds to the parent's state. The show mode is written as three booleans with at most one
	 * true; a null show mode writes all three as false.
	 */
	protected State saveModelInternal() {
		State map = super.saveModelInternal();
		map.put(KEY_GC, gcContent);
		map.put(KEY_MELT, meltingTemperature);
		map.put(KEY_SA, selfAnnealing);
		map.put(KEY_SEA, selfEndAnnealing);
		map.put(KEY_SEC_STRUCT, secondaryStructure);
		map.put(KEY_CLAMP_3, gc3end);
		map.put(KEY_CLAMP_5, gc5end);
		map.put(KEY_BAR, ShowMode.BAR.equals(showMode));
		map.put(KEY_BLOB, ShowMode.BLOB.equals(showMode));
		map.put(KEY_ULTRA, ShowMode.ULTRA_COMPACT.equals(showMode));
		return map;
	}

	/**
	 * A missing key leaves the current field value untouched. The mode keys are checked in the
	 * order bar, ultra, blob, so if a state had more than one set true the last one checked wins:
	 * bar and blob both true gives BLOB. If none is true, showMode keeps its previous value.
	 */
	protected void loadModelInternal(State model) {
		super.loadModelInternal(model);
		Boolean b = (Boolean) model.get(KEY_GC, Boolean.class);
		if (b != null) {
			gcContent = b;
		}

		b = (Boolean) model.get(KEY_MELT, Boolean.class);
		if (b != null) {
			meltingTemperature = b;
		}

		b = (Boolean) model.get(KEY_SA, Boolean.class);
		if (b != null) {
			selfAnnealing = b;
		}

		b = (Boolean) model.get(KEY_SEA, Boolean.class);
		if (b != null) {
			selfEndAnnealing = b;
		}

		b = (Boolean) model.get(KEY_SEC_STRUCT, Boolean.class);
		if (b != null) {
			secondaryStructure = b;
		}

		b = (Boolean) model.get(KEY_CLAMP_3, Boolean.class);
		if (b != null) {
			gc3end = b;
		}

		b = (Boolean) model.get(KEY_CLAMP_5, Boolean.class);
		if (b != null) {
			gc5end = b;
		}

		b = (Boolean) model.get(KEY_BAR, Boolean.class);
		if (b != null && b) {
			showMode = ShowMode.BAR;
		}

		b = (Boolean) model.get(KEY_ULTRA, Boolean.class);
		if (b != null && b) {
			showMode = ShowMode.ULTRA_COMPACT;
		}

		b = (Boolean) model.get(KEY_BLOB, Boolean.class);
		if (b != null && b) {
			showMode = ShowMode.BLOB;
		}
	}

	/**
	 * Turns every measure off and selects ULTRA_COMPACT, the only place in this class where a
	 * non-null default show mode is set.
	 */
	protected void setToFactoryInternal() {
		gcContent = false;
		meltingTemperature = false;
		selfAnnealing = false;
		selfEndAnnealing = false;
		secondaryStructure = false;
		gc3end = false;
		gc5end = false;
		showMode = ShowMode.ULTRA_COMPACT;
	}

	/**
	 * One mode is held at a time; it is persisted through the three KEY_BAR, KEY_BLOB and
	 * KEY_ULTRA booleans.
	 */
	public static enum ShowMode {
		ULTRA_COMPACT,
		BLOB,
		BAR;
	}
}
