package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.CanvasRendererGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractSequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.SelectionLines;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.annotation.MatchWeightAnnotation;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatter;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatterTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

/**
 * Defines the basic model for a sequence cluster editor.
 *
 */
public abstract class AbstractSequenceClusterEditorModel extends AbstractSequenceTypeEditorModel implements SequenceClusterEditorModel {
	// State key
	private static final String KEY_ASSEMBLY_MODEL = "assemblyModel";

	/**
	 * The supplier may return null. getCluster() then throws, while hasSelection() treats null as
	 * no selection.
	 */
	private final Supplier<SequenceCluster> sequenceClusterSupplier;
	private final ExecutorService executorService;

	/**
	 * Specifies the side panel model.
	 */
	private AssemblySidePanelModel assemblyModel;

	/**
	 * The match tracklet.
	 */
	private MatchTracklet matchTracklet;

	/**
	 * The global alignment of the cluster.
	 */
	private GlobalAlignment globalAlignment;

	/**
	 * The constructor.
	 *
	 * @param object The object shown by the model.
	 * @param sequenceClusterSupplier Supplies the cluster the model displays.
	 * @param executorService Background task executor.
	 */
	public AbstractSequenceClusterEditorModel(ClcObject object, Supplier<SequenceCluster> sequenceClusterSupplier, ExecutorService executorService) {
		super(object);
		this.sequenceClusterSupplier = sequenceClusterSupplier;
		this.executorService = executorService;
	}

	/**
	 * The constructor.
	 *
	 * @param sequenceCluster The model displays this cluster.
	 * @param executorService Background task executor.
	 */
	public AbstractSequenceClusterEditorModel(SequenceCluster sequenceCluster, ExecutorService executorService) {
		// Only this constructor builds the global alignment and match tracklet straight away. With
		// the supplier constructor, both stay null until refreshGlobalAlignment() is called.
		this(sequenceCluster, () -> sequenceCluster, executorService);
		refreshGlobalAlignment();
	}

	/**
	 * Initializes the instance.
	 */
	@Override
	protected void initEditorModelInstance(CanvasRendererGuiProvider guiProvider) {
		// Created before the superclass initialisation runs, so getAssemblyModel() is no longer
		// null during that call.
		assemblyModel = createAssemblyModel();
		super.initEditorModelInstance(guiProvider);
	}

	/**
	 * Clean ups.
	 */
	@Override
	protected void cleanupInner() {
		if (assemblyModel != null) {
			assemblyModel.cleanup();
		}
		if (matchTracklet != null) {
			// This is the same increase/decrease usage pair that refreshGlobalAlignment() uses to
			// clear the old tracklet.
			matchTracklet.getContainerObject().increaseUsage();
			matchTracklet.getContainerObject().decreaseUsage();
		}
		if (executorService != null) {
			// The model owns the executor. shutdownNow() interrupts running tasks, and nothing can
			// be submitted after cleanup.
			executorService.shutdownNow();
		}
		super.cleanupInner();
	}

	/**
	 * These position modes are the ones that work for assemblies.
	 *
	 * @return The modes.
	 */
	@Override
	protected List<FeaturePositionMode> getFeaturePositionModes() {
		return Arrays.asList(FeaturePositionMode.ON_SEQUENCE, FeaturePositionMode.NEXT_TO_SEQUENCE);
	}

	/**
	 * @return The model displays this cluster.
	 */
	@Override
	public SequenceCluster getCluster() {
		SequenceCluster sequenceCluster = sequenceClusterSupplier.get();
		if (sequenceCluster == null) {
			throw new IllegalStateException("No sequence cluster");
		}
		return sequenceCluster;
	}

	/**
	 * @return Background task executor.
	 */
	@Override
	public ExecutorService getExecutor() {
		return executorService;
	}

	/**
	 * @return The global alignment of the cluster.
	 */
	@Override
	public GlobalAlignment getGlobalAlignment() {
		return globalAlignment;
	}


	/**
	 * @return The assembly model.
	 */
	@Override
	public AssemblySidePanelModel getAssemblyModel() {
		return assemblyModel;
	}

	@Override
	public MatchTracklet getMatchTracklet() {
		return matchTracklet;
	}

	/**
	 * Sub-class must define.
	 *
	 * @return A new assembly side panel model.
	 */
	protected abstract AssemblySidePanelModel createAssemblyModel();

	@Override
	public void refreshGlobalAlignment() {
		// Must be assigned before the chromosome is built, because the chromosome length is read
		// from it.
		globalAlignment = getGlobalAlignmentFromSource();
		// Changing the underlying global alignment will also affect the matchtracklet. Clear them.
		if (matchTracklet != null) {
			matchTracklet.getContainerObject().increaseUsage();
			matchTracklet.getContainerObject().decreaseUsage();
		}
		SequenceCluster sequenceCluster = getCluster();
		// The single chromosome is named after the main sequence and spans the global alignment
		// length, so the tracklet works in alignment coordinates.
		Chromosome chr = new Chromosome(sequenceCluster.getMainSequence().getName(), globalAlignment.getLength(false));
		matchTracklet = FactoryManager.getInstance().getTrackFactory().createByReferenceMatchTrackletInAlignmentCoordinates(chr,
				sequenceCluster);
		// The tracklet is wrapped in a one-chromosome genome track called "Matches". finish()
		// closes the builder after its only add.
		MatchTrackBuilder builder = FactoryManager.getInstance().getTrackFactory().createMatchTrackBuilder("Matches",
				new Genome("genome", CreateSet.of(chr)));
		// add the matchtracklet to the track
		builder.add(matchTracklet);
		// no more tracks will appear
		builder.finish();
	}

	/**
	 * @return The global alignment taken from the cluster.
	 */
	protected GlobalAlignment getGlobalAlignmentFromSource() {
		SequenceCluster sequenceCluster = getCluster();
		return sequenceCluster.getGlobalAlignment();
	}

	/**
	 * @return The alphabet of the main sequence.
	 */
	@Override
	public Alphabet getAlphabet() {
		SequenceCluster sequenceCluster = getCluster();
		return sequenceCluster.getMainSequence().getAlphabet();
	}

	/**
	 * @return All feature types in use.
	 */
	@Override
	public Collection<String> getFeatureTypes() {
		SequenceCluster sequenceCluster = getCluster();
		TreeSet<String> set = new TreeSet<>();
		set.addAll(sequenceCluster.getMainSequence().getFeatureTypes());
		if (sequenceCluster.getConsensus() != null) {
			set.addAll(sequenceCluster.getConsensus().getSequence().getFeatureTypes());
		}
		set.addAll(sequenceCluster.getStatistics().getFeatureTypes());
		return new ArrayList<>(set);
	}

	@Override
	protected SequenceLayoutModel createSequenceLayoutModel() {
		SequenceCluster sequenceCluster = getCluster();
		// With weights, every formatter is offered and the last one is the default; for example, 5
		// formatters give index 4. Without weights, the default set is offered and index 0 is
		// chosen.
		boolean hasWeights = MatchWeightAnnotation.getMatchesHaveWeights(sequenceCluster);
		SequenceNameFormatter[] nameFormatters;
		int defaultFormatterIndex;
		if (hasWeights) {
			nameFormatters = SequenceNameFormatterTools.getAllFormatters();
			defaultFormatterIndex = nameFormatters.length - 1;
		} else {
			nameFormatters = SequenceNameFormatterTools.getDefaultFormatters();
			defaultFormatterIndex = 0;
		}
		SequenceLayoutModel sequenceLayoutModel = new SequenceClusterSequenceLayoutModel(nameFormatters, defaultFormatterIndex);
		sequenceLayoutModel.setSelectionLines(SelectionLines.NONE);
		sequenceLayoutModel.setSequenceLocker(true);
		return sequenceLayoutModel;
	}

	private class SequenceClusterSequenceLayoutModel extends SequenceLayoutModel {

		private final int defaultFormatterIndex;

		public SequenceClusterSequenceLayoutModel(SequenceNameFormatter[] nameFormatters, int defaultFormatterIndex) {
			// Calls isNucleotide() on the enclosing model while it is still being configured.
			super(nameFormatters, AbstractSequenceClusterEditorModel.this.isNucleotide(), true);
			this.defaultFormatterIndex = defaultFormatterIndex;
		}

		@Override
		public void setToFactory() {
			super.setToFactory();
			// Assigned after super.setToFactory(), so a factory reset ends on the formatter picked
			// at construction, not the superclass default.
			selectedFormatter = defaultFormatterIndex;
		}
	}

	/**
	 * @return True if the real sequence cluster has a non-empty selection. That is, an active sequence with a non-empty selection.
	 */
	@Override
	public final boolean hasSelection() {
		// Reads the supplier directly rather than calling getCluster(), so a missing cluster gives
		// false instead of an exception.
		SequenceCluster sequenceCluster = sequenceClusterSupplier.get();
		return sequenceCluster != null && sequenceCluster.getActiveSequence() != null && !sequenceCluster.getActiveSequence().getSelection().isEmpty();
	}

	// State management

	@Override
	protected State getStateInner() {
		State map = super.getStateInner();
		// Requires initEditorModelInstance to have run first, because assemblyModel is only
		// created there.
		map.put(KEY_ASSEMBLY_MODEL, assemblyModel.save());
		return map;
	}

	@Override
	protected void setStateInner(State state) {
		// The assembly model state is restored before the superclass state.
		assemblyModel.load(state.getChild(KEY_ASSEMBLY_MODEL));
		super.setStateInner(state);
	}

	public void sequenceClusterChanged() {
		refreshGlobalAlignment();
	}
}
