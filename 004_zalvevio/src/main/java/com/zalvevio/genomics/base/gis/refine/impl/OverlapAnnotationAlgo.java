/*
 * Annotates each item of one input track (variant, annotation, expression or statistical
 * comparison) with information from the overlapping items of the tracks chosen in the parameters.
 * calculate picks one of four private inner annotators by the input's runtime type. It gives that
 * annotator this algorithm's parameters and input provider, then hands all work to it. Each
 * annotator walks the input with its overlap base class, builds a new item per input item and
 * passes it back to the owner's annotateItem. annotateItem shares the pendingAnnotations list
 * across threads under annotationLock. calculate must fill that list before the first annotateItem
 * call, and only one output channel, the one matching the input type, is attached to the running
 * annotator.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.algovalidation.AlgoCLTComplianceChecker;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItemImpl;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.genomics.base.gis.algo.AbstractExpressionOverlapAlgo;
import com.zalvevio.api.genomics.base.gis.algo.AbstractFeatureOverlapAlgo;
import com.zalvevio.api.genomics.base.gis.algo.AbstractTrackOverlapAlgo;
import com.zalvevio.api.genomics.base.gis.algo.AbstractVariantOverlapAlgo;
import com.zalvevio.api.genomics.base.gis.parameter.AnnotateWithOverlapInformationParameters;

import java.util.Iterator;
import java.util.List;

/**
 * Streaming and non-exclusive with up to six threads, so annotateItem may run on several threads
 * at once; that is why the first-item key registration is guarded by a lock.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 6)
public class OverlapAnnotationAlgo extends AbstractTrackOverlapAlgo {

	
	public static final String NAME = "Annotate with Overlap Information";
	public static long serialVersionUid = 2908662030428037902L;
	
	/**
	 * The input channel accepts any Track; calculate sorts by concrete type. Each of the four
	 * output descriptions below belongs to one track kind.
	 */
	public static final ChannelDescription<Track> inputChannel = new ChannelDescription<Track>("Input Track", "Variant, Annotation, Expression or Statistical Comparison Track", Track.class, "input-track-overlap-annotate");
	public static final ChannelDescription<FeatureTrack> annotationChannel = new ChannelDescription<FeatureTrack>("Annotation Track", "Annotation Track", FeatureTrack.class, "refined-feature-track-overlap-annotate");
	public static final ChannelDescription<VariantTrack> variantChannel = new ChannelDescription<VariantTrack>("Variant Track", "Variant Track", VariantTrack.class, "refined-variant-track-overlap-annotate");
	public static final ChannelDescription<ExpressionTrack> expressionChannel = new ChannelDescription<ExpressionTrack>("Expression Track", "Expression Track", ExpressionTrack.class, "refined-expression-track-overlap-annotate");
	public static final ChannelDescription<StatisticalComparisonTrack> statisticalChannel = new ChannelDescription<StatisticalComparisonTrack>(
			"Statistical Comparison Track", "Statistical Comparison Track", StatisticalComparisonTrack.class,
			"refined-statistical-comparison-track-overlap-annotate");
	
	/**
	 * Package-private so the inner annotators can attach these same channel objects, created once
	 * in the outer constructor, as their own outputs.
	 */
	final OutputChannel<FeatureTrack> annotationOutput;
	final OutputChannel<VariantTrack> variantOutput;
	final OutputChannel<ExpressionTrack> expressionOutput;
	final OutputChannel<StatisticalComparisonTrack> statisticalOutput;
	
	// Annotation keys that are registered once, on the first annotated item
	private List<String> pendingAnnotations = null;
	/**
	 * Guards both the read and the clearing of pendingAnnotations in annotateItem.
	 */
	private Object annotationLock = new Object();
	
	
	/**
	 * Registers one input channel and all four output channels. Only one output receives data in a
	 * given run, depending on the input type.
	 */
	public OverlapAnnotationAlgo(ApplicationContext context) {
		super(context);
		addInputChannel(inputChannel.createDefaultInputChannel());
		annotationOutput = annotationChannel.createDefaultOutputChannel();
		addOutputChannel(annotationOutput);
		variantOutput = variantChannel.createDefaultOutputChannel();
		addOutputChannel(variantOutput);
		expressionOutput = expressionChannel.createDefaultOutputChannel();
		addOutputChannel(expressionOutput);
		statisticalOutput = statisticalChannel.createDefaultOutputChannel();
		addOutputChannel(statisticalOutput);
		
	}

	@Override
	public void checkParametersAndInput(Target<String> errorOutput)
	{
		// The parameter tracks are resolved against the application context and validated together
		// with the input objects; problems are written to errorOutput rather than thrown.
		List<ClcObject> tracks = new AnnotateWithOverlapInformationParameters(
				getParameters()).key_parameter_track
				.getClcObjects(getApplicationContext());
		TrackOverlapAnnotator.validateTrackInputs(errorOutput, getInputObjectsIterator(), tracks,true);
	}
	
	/**
	 * Shared by this class's getInterpreter and by the getInterpreter of every inner annotator, so
	 * all of them read the parameters through the same interpreter type.
	 */
	protected AnnotateWithOverlapInformationParameters createParameters(
			AlgoParameters p) {
		return new AnnotateWithOverlapInformationParameters(p);
	}
	@Override
	public void calculate(OutputHandler outputHandler, CallableExecutor executor)
	throws AlgoException, InterruptedException {
		// Only the first input object is read; it alone decides which annotator runs.
		ClcObject input = getInputObjectsIterator().next();
		Activity activity = getActivity();
		List<ClcObject> tracks = new AnnotateWithOverlapInformationParameters(
				getParameters()).key_parameter_track
				.getClcObjects(getApplicationContext());
		final Algo algo;
		try {
			// Must be set before the annotator starts, because annotateItem consumes this list on
			// its first call. The flag is true only for a VariantTrack, not for a variation-type
			// FeatureTrack, even though both go to the variant annotator.
			pendingAnnotations = TrackOverlapAnnotator.collectAnnotationKeys(tracks, input instanceof VariantTrack );
			// Feature tracks of type VARIATION take the variant path, so this test must come
			// before the plain FeatureTrack branch, which would otherwise catch them.
			if(input instanceof VariantTrack || (input instanceof FeatureTrack && ((FeatureTrack) input).getTrackType().equals(FeatureTrackType.VARIATION))) {
				algo = new VariantOverlapAnnotator(getApplicationContext(), this, activity);
				algo.setInputObjectsIteratorProvider(getInputObjectsIteratorProvider());
				algo.setParameters(getParameters());
			} else if(input instanceof FeatureTrack) {
				algo = new FeatureOverlapAnnotator(getApplicationContext(), this, activity);
				algo.setInputObjectsIteratorProvider(getInputObjectsIteratorProvider());
				algo.setParameters(getParameters());
			}else if(input instanceof ExpressionTrack) {
				algo = new ExpressionOverlapAnnotator(getApplicationContext(), this, activity);
				algo.setInputObjectsIteratorProvider(getInputObjectsIteratorProvider());
				algo.setParameters(getParameters());
			} else if (input instanceof StatisticalComparisonTrack) {
				algo = new StatisticalComparisonOverlapAnnotator(getApplicationContext(), this, activity);
				algo.setInputObjectsIteratorProvider(getInputObjectsIteratorProvider());
				algo.setParameters(getParameters());
			} else {
				// Any other track type ends the run here, before an annotator is built.
				throw new AlgoException("Missing handler for input type: " + input.getClassKey());
			}
		} catch (AlgoException e) { throw passThroughException(e); }
		// Runs outside the try, so exceptions from the delegated run propagate directly through
		// the declared throws clause.
		algo.calculate(outputHandler, executor);
	}
	
	
	
	/**
	 * Adds overlap annotations to item, which the caller has just built from originalItem, and
	 * returns the same object. On the first call only, every pending key is added with a null
	 * value and the list is then cleared, so later items skip this block. With two keys and three
	 * items, only whichever item enters the lock first gets the two null entries. The
	 * duplicate-handling flag is read from the parameters on every call.
	 */
	Annotatable annotateItem(Annotatable item, TrackItem<?> originalItem, List<Iterator<TrackItem<?>>> iterators) {
		synchronized(annotationLock) {
			if(pendingAnnotations != null) {
				for(String key : pendingAnnotations) {
					item.addAnnotation(key,null);
				}
				pendingAnnotations = null;
			}
		}
		// The parameter value is cast to Boolean; iterators supply the overlapping items from the
		// other tracks for this item.
		TrackOverlapAnnotator.addOverlappingAnnotations(item, originalItem, iterators, (Boolean) new AnnotateWithOverlapInformationParameters(getParameters()).noDublicateAnnotations.get());
		return item;
	}
	
	
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getOutputTag() {
		return "OA";
	}

	@Override
	public String getClassKey() {
		return "annotate_overlapping";
	}

	@Override
	public double getVersion() {
		return 1.6;
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters p) {
		return createParameters(p);
	}

	/**
	 * Returns the given exception unchanged so the caller can write throw passThroughException(e).
	 */
	private static AlgoException passThroughException(AlgoException e) {
		return e;
	}

	/**
	 * Adapter for plain annotation tracks. It inherits the overlap walk from its base class and
	 * delegates name, class key, version, output tag and parameter interpretation to the owner, so
	 * it reports as the outer algorithm.
	 */
	private class FeatureOverlapAnnotator extends AbstractFeatureOverlapAlgo {
		OverlapAnnotationAlgo owner;
		Activity activity;
		public FeatureOverlapAnnotator(ApplicationContext applicationContext,
				OverlapAnnotationAlgo owner,
				Activity activity) {
			super(applicationContext);
			this.owner = owner;
			this.activity = activity;
			addOutputChannel(owner.annotationOutput);
			// verifyAlgoVersion always returns true, so this assertion never fails by itself. Its
			// checks run only when assertions are enabled.
			assert verifyAlgoVersion();
			
		}
		/**
		 * Expected value compared against generateAlgoVersionUID in verifyAlgoVersion; a change
		 * that alters the generated UID makes that assertion fail until this constant matches.
		 */
		public static final long serialVersionUID = 516073301076L;
		// Checks the algo version UID (when assertions are enabled) and CLT compliance
		private boolean verifyAlgoVersion() {
			long uid = 0;
			// The assignment inside the assert stores the generated UID, so the failure message
			// can show the actual value next to the expected one.
			assert (uid = generateAlgoVersionUID()) == serialVersionUID : "Algo version UID is " + uid + ", expected " + serialVersionUID;
			AlgoCLTComplianceChecker.checkAlgo(this);
			return true;
		}
		public boolean postponeAlgoCLTComplianceValidation() {
			// owner is null only until the constructor assigns it. Any call made from the
			// superclass constructor therefore postpones the compliance check.
			return owner == null;
		}
		@Override
		public long generateAlgoVersionUID() {
			// Returns 0 while owner is still unassigned, because super.generateAlgoVersionUID may
			// consult methods that delegate to owner.
			if(owner == null) { return 0; }
			return super.generateAlgoVersionUID();
		}
		@Override
		public Activity getActivity() {
			return activity;
		}
		protected ChannelDescription<FeatureTrack> getTrackOutputChannel() {
			return OverlapAnnotationAlgo.annotationChannel;
		}
		public Feature processFeature(TrackItem<Feature> feature,
			List<Iterator<TrackItem<?>>> overlappingIterators) {
			// A new Feature is built from the input item and annotated; annotateItem returns that
			// same object, so the cast back to Feature holds.
			Feature result = new Feature(feature.get());
			result = (Feature) owner.annotateItem(result, feature, overlappingIterators);
			return result;
		}
		@Override
		protected AlgoParametersInterpreter getInterpreter(AlgoParameters p) {
			return owner.createParameters(p);
		}
		protected String getOutputTag() {
			return owner.getOutputTag();
		}
		@Override
		public String getName() {
			return owner.getName();
		}
		@Override
		public String getClassKey() {
			return owner.getClassKey();
		}
		@Override
		public double getVersion() {
			return owner.getVersion();
		}
		
	}
	/**
	 * Same adapter pattern as FeatureOverlapAnnotator, writing to the expression output channel.
	 */
	private class ExpressionOverlapAnnotator extends AbstractExpressionOverlapAlgo {
		OverlapAnnotationAlgo owner;
		Activity activity;
		public ExpressionOverlapAnnotator(ApplicationContext applicationContext,
				OverlapAnnotationAlgo owner, Activity activity) {
			super(applicationContext);
			this.owner = owner;
			this.activity = activity;
			addOutputChannel(owner.expressionOutput);
			assert verifyAlgoVersion();
		}
		
		public static final long serialVersionUID = 516073301090L;
		// Checks the algo version UID (when assertions are enabled) and CLT compliance
		private boolean verifyAlgoVersion() {
			long uid = 0;
			// Same check as in FeatureOverlapAnnotator; the assignment captures the UID for the
			// failure message.
			assert (uid = generateAlgoVersionUID()) == serialVersionUID : "Algo version UID is " + uid + ", expected " + serialVersionUID;
			AlgoCLTComplianceChecker.checkAlgo(this);
			return true;
		}
		public boolean postponeAlgoCLTComplianceValidation() {
			return owner == null;
		}
		@Override
		public long generateAlgoVersionUID() {
			// Returns 0 until owner is set in the constructor, as in the other annotators.
			if(owner == null) { return 0; }
			return super.generateAlgoVersionUID();
		}
		@Override
		public Activity getActivity() {
			return activity;
		}
		protected ChannelDescription<ExpressionTrack> getTrackOutputChannel() {
			return OverlapAnnotationAlgo.expressionChannel;
		}
		public Feature processFeature(TrackItem<Feature> feature,
			List<Iterator<TrackItem<?>>> overlappingIterators) {
			// Expression items are handled as Features: a new Feature is built from each item and
			// passed to annotateItem.
			Feature result = new Feature(feature.get());
			result = (Feature) owner.annotateItem(result, feature, overlappingIterators);
			return result;
		}
		@Override
		protected AlgoParametersInterpreter getInterpreter(AlgoParameters p) {
			return owner.createParameters(p);
		}
		protected String getOutputTag() {
			return owner.getOutputTag();
		}
		@Override
		public String getName() {
			return owner.getName();
		}
		@Override
		public String getClassKey() {
			return owner.getClassKey();
		}
		@Override
		public double getVersion() {
			return owner.getVersion();
		}
	}
	
	/**
	 * Adapter for variant tracks and for VARIATION-type feature tracks; writes to the variant
	 * output channel.
	 */
	private class VariantOverlapAnnotator extends AbstractVariantOverlapAlgo {
		OverlapAnnotationAlgo owner;
		Activity activity;
		public VariantOverlapAnnotator(ApplicationContext applicationContext, OverlapAnnotationAlgo owner, Activity activity) {
			super(applicationContext);
			this.owner = owner;
			this.activity = activity;
			addOutputChannel(owner.variantOutput);
			assert verifyAlgoVersion();
		}
		
		public static final long serialVersionUID = 516073301172L;
		// Checks the algo version UID (when assertions are enabled) and CLT compliance
		private boolean verifyAlgoVersion() {
			long uid = 0;
			// Same version assertion as the other annotators, compared against this class's own
			// expected UID.
			assert (uid = generateAlgoVersionUID()) == serialVersionUID : "Algo version UID is " + uid + ", expected " + serialVersionUID;
			AlgoCLTComplianceChecker.checkAlgo(this);
			return true;
		}
		public boolean postponeAlgoCLTComplianceValidation() {
			return owner == null;
		}
		@Override
		public long generateAlgoVersionUID() {
			// Returns 0 until owner is assigned, as in the other annotators.
			if(owner == null) { return 0; }
			return super.generateAlgoVersionUID();
		}
		@Override
		public Activity getActivity() {
			return activity;
		}
		protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
			return OverlapAnnotationAlgo.variantChannel;
		}
		/**
		 * Answers false to the base-class hook, so this algorithm does not ask the base class to
		 * prune homozygous reference variants.
		 */
		protected boolean pruneHomozygousReferenceVariants() {
			return false;
		}
		public Variant processVariant(TrackItem<Variant> item, List<Iterator<TrackItem<?>>> overlappingIterators) {
			// The output variant comes from createObject on the input variant and then goes
			// through annotateItem, which returns the same object.
			Variant result = item.get().createObject();
			result = (Variant) owner.annotateItem(result, item, overlappingIterators);
			return result;
		}
		@Override
		protected AlgoParametersInterpreter getInterpreter(AlgoParameters p) {
			return owner.createParameters(p);
		}
		protected String getOutputTag() {
			return owner.getOutputTag();
		}
		@Override
		public String getName() {
			return owner.getName();
		}
		@Override
		public String getClassKey() {
			return owner.getClassKey();
		}
		@Override
		public double getVersion() {
			return owner.getVersion();
		}
	}
	/**
	 * Adapter for statistical comparison tracks. Unlike the others it overrides getOutputChannel
	 * and processItem of its own base class.
	 */
	private final class StatisticalComparisonOverlapAnnotator extends AbstractStatisticalComparisonAlgo {
		OverlapAnnotationAlgo owner;
		Activity activity;
		public StatisticalComparisonOverlapAnnotator(ApplicationContext applicationContext,
				OverlapAnnotationAlgo owner, Activity activity) {
			super(applicationContext);
			this.owner = owner;
			this.activity = activity;
			addOutputChannel(owner.statisticalOutput);
			assert verifyAlgoVersion();
		}
		
		public static final long serialVersionUID = 516073301175L;
		// Checks the algo version UID (when assertions are enabled) and CLT compliance
		private boolean verifyAlgoVersion() {
			long uid = 0;
			// Same version assertion pattern as the other annotators.
			assert (uid = generateAlgoVersionUID()) == serialVersionUID : "Algo version UID is " + uid + ", expected " + serialVersionUID;
			AlgoCLTComplianceChecker.checkAlgo(this);
			return true;
		}
		public boolean postponeAlgoCLTComplianceValidation() {
			return owner == null;
		}
		@Override
		public long generateAlgoVersionUID() {
			// Returns 0 until owner is assigned, as in the other annotators.
			if(owner == null) { return 0; }
			return super.generateAlgoVersionUID();
		}
		@Override
		public Activity getActivity() {
			return activity;
		}
		@Override
		protected ChannelDescription<StatisticalComparisonTrack> getOutputChannel() {
			return FilterBasedOnOverlapAlgo.statisticalComparisonTrackChannel;
		}
		@Override
		public StatisticalComparisonTrackItem processItem(TrackItem<StatisticalComparisonTrackItem> item, List<Iterator<TrackItem<?>>> overlappingIterators) {
			// A StatisticalComparisonTrackItemImpl is built from the input item so that
			// annotateItem has an Annotatable to add annotations to; the result is cast back to
			// the item interface.
			StatisticalComparisonTrackItemImpl copy = new StatisticalComparisonTrackItemImpl(item.get());
			StatisticalComparisonTrackItem result = (StatisticalComparisonTrackItem) owner.annotateItem(copy, item, overlappingIterators);
			return result;
		}
		@Override
		protected AlgoParametersInterpreter getInterpreter(AlgoParameters p) {
			return owner.createParameters(p);
		}
		@Override
		protected String getOutputTag() {
			return owner.getOutputTag();
		}
		@Override
		public String getName() {
			return owner.getName();
		}
		@Override
		public String getClassKey() {
			return owner.getClassKey();
		}
		@Override
		public double getVersion() {
			return owner.getVersion();
		}
	}
}
