package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.resource.ResourceRequirement;
import com.zalvevio.api.base.algorithm.resource.ResourceRequirementReader;
import com.zalvevio.api.base.bioinformatics.metadata.MetadataTransferProvider;
import com.zalvevio.api.base.framework.Identifiable;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

/**
 * Base class for algorithms. An algorithm declares its input and output channels and is configured
 * with parameters before {@link #calculate(OutputHandler, CallableExecutor)} is called. Results are
 * posted to the output channels and to the {@link OutputHandler}; failures are reported by throwing
 * an {@link AlgoException}.
 */
public abstract class Algo extends AbstractProgressMeasurable implements Identifiable {

	/**
	 * Shared by all instances; used only for debug output when channel descriptions cannot be read
	 * by reflection.
	 */
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, Algo.class);

	/** Default algo version UID.
	 * */
	public static final long DEFAULT_ALGO_VERSION_UID = 0L;

	/**
	 * Stays null until setParameters is called. generateAlgoVersionUID and lockClcObjectParameters
	 * both accept a null value here.
	 */
	private AlgoParameters parameters;
	/**
	 * Null until set explicitly. On first access checkInputObjectProvider fills it from the first
	 * input channel, or with an empty provider, and keeps that value afterwards.
	 */
	private KnownEndIteratorProvider<? extends ClcObject> inputObjectsIteratorProvider;

	private final ApplicationContext applicationContext;
	private final ClcLocalizable localizable;
	
	/** Output channels.
	 * */
	private final List<OutputChannel<? extends ClcObject>> outputChannels = new CopyOnWriteArrayList<OutputChannel<? extends ClcObject>>();


	/** Input channels. */
	private final List<InputChannel<? extends ClcObject>> inputChannels = new CopyOnWriteArrayList<InputChannel<? extends ClcObject>>();

	/**
	 * Acts as the lock state: null means not locked, and a non-null list means
	 * lockClcObjectParameters has run and unlockClcObjectParameters has not. It holds the resolved
	 * parameter objects whose usage was increased.
	 */
	private List<ClcObject> paramClcObjects = null;
	/**
	 * Stays null if there were no parameters to lock; both unlock paths check for that.
	 */
	private PermissionToolsBasic.ReaderLock paramReaderLock;

	/**
	 * A channel description comparator.
	 * */
	private static ChannelDescriptionComparator channelDescriptionComparator = new ChannelDescriptionComparator();

	//-----------------------------------------------------------------------------
	//                             Metadata support
	//-----------------------------------------------------------------------------
	
	private MetadataTransferProvider metadataTransferProvider;

	/** Get {@link MetadataTransferProvider} that can be used for metadata transfer.
	 * @return the provider, created lazily
	 */
	protected final MetadataTransferProvider getMetadataTransferProvider() {
		// Created on first use and reused by every later metadata transfer of this instance.
		if (metadataTransferProvider == null) {
			metadataTransferProvider = MetadataTransferProvider.newInstance(this);
		}
		return metadataTransferProvider;
	}

	/** Transfer metadata from the sources to the target. Messages are reported under
	 * the given {@code metadataRole}.
	 * @param sources the algorithm's input objects
	 * @param target the algorithm's output object
	 * @param metadataRole role for the messages
	 */
	protected final void transferMetadataToAnalysisResult(Iterable<? extends ClcObject> sources, ClcObject target, String metadataRole) {
		getMetadataTransferProvider().transferMetadataToAnalysisResult(sources, target, metadataRole);
	}

	/** Transfer metadata from the input objects to the target. Messages are reported under
	 * the given {@code metadataRole}.
	 * <p>
	 * Convenience method for
	 * {@link #transferMetadataToAnalysisResult(java.lang.Iterable, ClcObject, java.lang.String) }
	 * with {@code sources} set to {@link #getInputObjectsIteratorProvider() }.
	 * @param target the algorithm's output object
	 * @param metadataRole the role for the messages
	 */
	protected final void transferMetadataToAnalysisResult(ClcObject target, String metadataRole) {
		// The sources are all input objects. This call may build the provider from the first input
		// channel as a side effect.
		transferMetadataToAnalysisResult(getInputObjectsIteratorProvider(), target, metadataRole);
	}

	public abstract String getName();

	/** Provides the class key identifying this algorithm.
	 *
	 * @return The class key of the algorithm
	 */
	@Override
	public abstract String getClassKey();

	/** Provides a number in the format major.minor indicating the version number of this algorithm
	 * implementation.
	 *
	 * @return A number representing the version number of this algorithm implementation.
	 */
	public abstract double getVersion();

	/** Constructs an algorithm with the given localizable.
	 * */
	public Algo(ApplicationContext applicationContext, ClcLocalizable localizable) {
		this.applicationContext = applicationContext;
		this.localizable = localizable;
		// A measurer is set before any subclass constructor code runs, so progress can be reported
		// from the start.
		setActivity(new ProgressMeasurer());
	}

	/** Constructs an algorithm with a null localizable argument.
	 * */
	public Algo(ApplicationContext applicationContext) {
		this(applicationContext, null);
	}

	@Override
	public boolean isSuspendable() {
		return true;
	}

	/**
	 * @return the application context.
	 * */
	public final ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/** Returns the parameters set for this calculation.
	 * @return the parameters.
	 */
	public final AlgoParameters getParameters() {
		return parameters;
	}

	/** Sets the parameters for this calculation and calls {@link #parametersSet()}.
	 * @param parameters parameters for the calculation. Must not be null.
	 */
	public final void setParameters(final AlgoParameters parameters) {
		// A null here would make generateAlgoVersionUID and lockClcObjectParameters fall back to
		// their no-parameter behaviour, so it is rejected up front.
		if (parameters == null) {
			throw new IllegalArgumentException("Parameters should not be null.");
		}
		this.parameters = parameters;
		// The hook runs after the field is assigned, so an override already sees the new
		// parameters.
		parametersSet();
	}

	public final void setInputObjectsIteratorProvider(KnownEndIteratorProvider<? extends ClcObject> inputObjectsIteratorProvider) {
		// Passing null is allowed. The next access then rebuilds the provider from the first input
		// channel.
		this.inputObjectsIteratorProvider = inputObjectsIteratorProvider;
		inputObjectsSet();
	}


	/** Returns the number of input objects that will be iterated with the iterator provided by this algorithm.
	 *
	 * @return The number of input objects that will be iterated.
	 */
	public final int getInputObjectsCount() {
		// Reading the count can cause the input list to be taken from the first input channel.
		checkInputObjectProvider();
		return inputObjectsIteratorProvider.size();
	}

	/** Generate an algoVersionUID based on input channels, parameters, output channels.
	 * <p>
	 * IMPORTANT: If the implementation of this method is changed, all algorithms relying on it
	 * will publish a different ID.
	 *
	 * @return A long derived from the input channels, parameters, output channels
	 */
	public long generateAlgoVersionUID() {
		// Codes are collected in a fixed order: one per channel description sorted by class key,
		// then one per parameter key. Reordering these steps changes every published ID.
		final ArrayList<Integer> codes = new ArrayList<>();
		final Class c = getClass();
		List<ChannelDescription> channelDescriptions = new ArrayList<>();
		// Registered channels take priority. Only an algorithm with no registered channels falls
		// back to the public ChannelDescription fields of its class.
		if((inputChannels != null && inputChannels.size() > 0) ||
			(outputChannels != null && outputChannels.size() > 0)) {
			final Collection<Channel<? extends ClcObject>> allChannels =
				CreateSet.asUnionOf(
					getInputChannels(),
					getOutputChannels()
				);
			for(final Channel<? extends ClcObject> channel : allChannels) {
				channelDescriptions.add(ChannelDescription.from(channel));
			}
		} else {
			channelDescriptions = getChannelDescriptionsByReflection(c);
		}

		// Sorting makes the result independent of registration or reflection order. The comparator
		// looks only at class keys, and because the sort is stable, ties keep their collected
		// order.
		Collections.sort(channelDescriptions, channelDescriptionComparator);
		for(final ChannelDescription channelDescription : channelDescriptions) {
			codes.add(hashCode(channelDescription));
		}

		AlgoParameters parameters = getParameters();

		// With no parameters set, a default parameter object is used, so the key set and the ID
		// are the same before and after configuration.
		if (parameters == null) {
			parameters = createNewDefaultParameterObject();
		}

		for (final AlgoParametersInterpreter interpreter : getInterpreters(parameters)) {
			final Collection<Key<?>> keyObjects = interpreter.getKeyObjects();
			for (final Key<?> key : keyObjects) {
				codes.add(key.getUniqueKey().hashCode());
				// Hidden keys add one extra code, so moving a key into or out of the hidden group
				// changes the ID.
				if (key.getGroup().equals(ParameterGroup.HIDDEN)) {
					codes.add(ParameterGroup.HIDDEN.hashCode());
				}
			}
		}
		// Only the low byte of each code counts. That byte is added at byte position 0 to 7 in
		// turn, and position 0 comes round again every eight codes. For example, low bytes 0x12
		// and 0x34 give 0x12 + (0x34 << 8) = 0x3412, and a ninth code's byte is added at position
		// 0 again. Because these are additions, overlapping values carry into higher bytes.
		long uid = 0L;
		final Iterator<Integer> code = codes.iterator();
		while(code.hasNext()) {
			for(int j = 0; j < 8 && code.hasNext(); j++) {
				final Integer integer = code.next();
				uid += ((long) (integer & 0xFF)) << j * 8;
			}
		}
		return uid;
	}

	/**
	 * Field.get(null) reads static fields only. Any exception ends the scan, and the descriptions
	 * found so far are returned.
	 */
	private static final List<ChannelDescription> getChannelDescriptionsByReflection(final Class c) {
		final Field[] flds =  c.getFields();
		final List<ChannelDescription> channelDescriptions = new ArrayList<>();
		try {
			for(final Field f : flds) {
				if(ChannelDescription.class.isAssignableFrom(f.getType())) {
					final ChannelDescription channelDescription = (ChannelDescription)(f.get(null));
					// Descriptions that share a class key and type name with one already collected
					// are skipped, so a duplicate field does not add a second code.
					if(!similarChannelInList(channelDescriptions, channelDescription)) {
						channelDescriptions.add(channelDescription);
					}
				}
			}
		} catch(RuntimeException e) {
			LOGGER.debug("getChannelDescriptionsByReflection(): " + e);
		} catch(Exception e) {
			LOGGER.debug("getChannelDescriptionsByReflection(): " + e);
		}
		return channelDescriptions;
	}

	/**
	 * Channels are treated as the same when both class key and type name match. Multiplicity is
	 * ignored.
	 */
	private static boolean similarChannelInList(final List<ChannelDescription> channelDescriptions, final ChannelDescription channelDescription) {
		for(final ChannelDescription existing : channelDescriptions) {
			if(existing.getClassKey().equals(channelDescription.getClassKey()) && existing.type.getName().equals(channelDescription.type.getName())) {
				return true;
			}
		}
		return false;
	}

	/** A ChannelDescription comparator used in {@link #generateAlgoVersionUID()}.
	 * */
	private static class ChannelDescriptionComparator implements Comparator<ChannelDescription>, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public int compare(final ChannelDescription c1, final ChannelDescription c2) {
			return c1.classKey.compareTo(c2.classKey);
		}
	}

	/** Returns a hash contribution for a multiplicity object.
	 * */
	private static int getMultiplicityHash(final Multiplicity multiplicity) {
		// AT_LEAST_ONE maps to 0, and hashCode skips a 0 contribution, so such a channel hashes as
		// if it had no multiplicity. Changing any of these values changes every generated ID.
		if(multiplicity == Multiplicity.AT_LEAST_ONE) {
			return 0;
		} else if(multiplicity == Multiplicity.ONE) {
			return 100;
		} else if(multiplicity == Multiplicity.AT_LEAST_TWO) {
			return 2;
		}
		// Any other multiplicity contributes -1.
		return -1;
	}

	/** Returns a hash of a ChannelDescription as int.
	 * */
	private static int hashCode(final ChannelDescription channelDescription) {
		// Standard 31-multiplier combination of class key, type name and, when it is non-zero, the
		// multiplicity value.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((channelDescription.classKey == null) ? 0 : channelDescription.classKey.hashCode());
		result = prime * result + ((channelDescription.type.getName() == null) ? 0 : channelDescription.type.getName().hashCode());
		final int pluralityHash = getMultiplicityHash(channelDescription.multiplicity);
		if(pluralityHash != 0) {
			result = prime * result + pluralityHash;
		}
		return result;
	}

	/** Has no effect. Override to gain notification.
	 * */
	protected void parametersSet() {
		// Do nothing
	}

	/** Has no effect. Override to gain notification.
	 * */
	protected void inputObjectsSet() {
		// Do nothing
	}

	/** Returns an iterator provider for all the input objects that should be iterated.
	 * @return Iterator provider
	 */
	@SuppressWarnings("unchecked")
	public KnownEndIteratorProvider<ClcObject> getInputObjectsIteratorProvider() {
		checkInputObjectProvider();
		return (KnownEndIteratorProvider<ClcObject>) inputObjectsIteratorProvider;
	}

	private void checkInputObjectProvider() {
		// Only the first registered input channel is read. Its list is taken once and cached, so
		// later calls do not read the channel again.
		if(inputObjectsIteratorProvider == null) {
			final Iterator<InputChannel<? extends ClcObject>> iterator = inputChannels.iterator();
			if(iterator.hasNext()) {
				final InputChannel<? extends ClcObject> inputChannel = iterator.next();
				if(isInputFromChannelAvailable(inputChannel)) {
					final List<? extends ClcObject> takeList = InputChannels.takeList(inputChannel);
					inputObjectsIteratorProvider = KnownEndIteratorProvider.of(takeList);
				} else {
					// A channel that has no provider or no next element yields an empty provider
					// rather than null.
					setEmptyInputObjectsProvider();
				}
			} else {
				setEmptyInputObjectsProvider();
			}
		}
	}

	private void setEmptyInputObjectsProvider() {
		inputObjectsIteratorProvider = KnownEndIteratorProvider.of();
	}

	private static boolean isInputFromChannelAvailable(final InputChannel<? extends ClcObject> inputChannel) {
		// hasProvider is checked first, so hasNext is never asked of a channel without a provider.
		return inputChannel.hasProvider() && inputChannel.hasNext();
	}

	/**
	 * @return an iterator over the input objects.
	 */
	public final KnownEndIterator<? extends ClcObject> getInputObjectsIterator() {
		// Each call returns a fresh iterator from the cached provider, starting at the first
		// input.
		checkInputObjectProvider();
		if(inputObjectsIteratorProvider == null) {
			final List<ClcObject> l = Collections.emptyList();
			return new KnownEndIterator<ClcObject>(l.iterator(), 0);
		} else {
			return inputObjectsIteratorProvider.iterator();
		}
	}

	/** Method for retrieving input objects as a list of a specific Class parameter.
	 * 
	 * The purpose of this method is to ease the casting of input objects when only
	 * one type of objects is known to be used in the input channel. Each input object
	 * is cast with Class.cast, so an input that is not an instance of the requested
	 * class causes a ClassCastException.
	 *
	 * @param clazz the requested class of the output objects
	 * @return List with the input objects cast to the requested type
	 */
	@SuppressWarnings("unchecked")
	public final <T extends ClcObject> List<T> getInputs(final Class<T> clazz) {
		// A new list is created on every call.
		final List<T> output = new ArrayList<>();
		for(final ClcObject input : IteratorTools.foreach(getInputObjectsIterator())) {
			// An input that is not an instance of clazz throws ClassCastException, and no list is
			// returned.
			final T inputCasted = (T)clazz.cast(input);
			output.add(inputCasted);
		}
		return output;
	}

	/** Same as getInputs(ClcObject.class)
	 *
	 * @return List with the input objects
	 */
	public final List<ClcObject> getInputs() {
		return getInputs(ClcObject.class);
	}

	/** <b>FOR ALGORITHMS WITH EXACTLY ONE INPUT.</b>
	 * Returns the single input if and only if this algorithms accepts exactly one
	 * input. If the algorithm is provided with no inputs or more than one input
	 * an IllegalStateException is thrown.
	 *
	 * @return The single input.
	 */
	public final ClcObject getInput() {
		// Uses a fresh iterator. Zero inputs and two or more inputs both end in the exception
		// below.
		final KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();
		if(inputObjectsIterator.hasNext()) {
			final ClcObject output = inputObjectsIterator.next();
			if(!inputObjectsIterator.hasNext()) {
				return output;
			}
		}
		throw new IllegalStateException("Expects exactly one input");
	}


	/** Creates a new parameter object with every interpreter's parameters set to their defaults. */
	public AlgoParameters createNewDefaultParameterObject() {
		// The interpreters are bound to params, so setToDefault writes the defaults into this new
		// object.
		final AlgoParameters params = new AlgoParameters();
		final Collection<? extends AlgoParametersInterpreter> interpreters = getInterpreters(params);

		for (final AlgoParametersInterpreter algoParametersInterpreter : interpreters) {
			algoParametersInterpreter.setToDefault();
		}
		return params;
	}

	/** This method should contain the implementation of the algorithm. The method should throw
	 * InterruptedException and abort if the thread is interrupted. Typically the subclass
	 * reads input objects from the input channels and posts analysis results to the output
	 * channels and the outputHandler.
	 *
	 * @param outputHandler handler receiving the output objects
	 * @param objectModificationExecutor executor for ClcObject modifications
	 * @throws AlgoException If there is a problem executing the algorithm.
	 * @throws InterruptedException When interrupted.
	 */
	public abstract void calculate(OutputHandler outputHandler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException;

	
	/**
	 * Method gives each subclass the opportunity to modify parameters based on
	 * the channel setup that is going to be used. Use this method when input channel usage
	 * affects what parameters should be available and/or available parameter values.
	 *
	 * @param usedChannels The channels that are used by the algorithm
	 * @param alignmentProblems target for problems found
	 */
	public void alignParametersToChannelUse(final Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
		// Do nothing here
	}

	/** Implement this method if this algorithm provide a validation of the {@link AlgoParameters} and local {@link Algo} properties.
	 * Any problem found during the validation is appended to the target.
	 * @param problems target for validation problems
	 */
	public void checkParametersAndInput(Target<String> problems) {
		// Do nothing here
	}

	@Override
	public String toString() {
		return getName();
	}

	/** Returns the typed output channel with the given description.
	 * @param desc the channel description specifying the requested channel
	 * @return the channel
	 */
	public final <T extends ClcObject> OutputChannel<T> getOutputChannel(ChannelDescription<T> desc) {
		// A match needs both the class key and the exact type; a subtype does not match.
		return getOutputChannel(desc.classKey, desc.type);
	}

	/** Posts an object to the output channel with the given description.
	 * Calling this method will also set the metadata of the posted object using the following metadata role:
	 * {@code desc.getName()}
	 * @param desc description of the channel
	 * @param object object to post
	 */
	protected final <T extends ClcObject> void postToChannel(ChannelDescription<T> desc, T object) {
		postToChannel(desc, object, desc.getName());
	}
	
	/** Posts an object to the output channel with the given description.
	 * Does nothing if the object is null.
	 * Calling this method will also set the metadata of the posted object.
	 * @param desc description of the channel
	 * @param object object to post
	 * @param metadataRole the metadata role (function) of the object being posted. 
	 * The role will be associated with any metadata (e.g. messages) associated 
	 * with the posted object
	 */
	protected final <T extends ClcObject> void postToChannel(ChannelDescription<T> desc, T object, String metadataRole) {
		if (object != null) {
			// Metadata is transferred before posting, so receivers of the channel see the object
			// with its metadata already set.
			transferMetadataToAnalysisResult(object, metadataRole);
			OutputChannels.postSingleton(getOutputChannel(desc), object);
		}
	}
	
	/** Posts a collection of objects to the output channel with the given description.
	 * Null objects are skipped. Calling this method will also set the metadata of the posted objects.
	 * @param desc description of the channel
	 * @param objects objects to post
	 * @param metadataRole the metadata role (function) of the object being posted. 
	 * The role will be associated with any metadata (e.g. messages) associated 
	 * with the posted object
	 */
	protected final <T extends ClcObject> void postToChannel(ChannelDescription<T> desc, Collection<? extends T> objects, String metadataRole) {
		OutputChannel<T> channel = getOutputChannel(desc);
		// startPosting and endPosting are called even for an empty collection, so the channel
		// always sees a complete batch.
		channel.startPosting();
		for (T object : objects) {
			if (object != null) {
				transferMetadataToAnalysisResult(object, metadataRole);
				channel.postOutputObject(object);
			}
		}
		channel.endPosting();
	}
	
	/** 
	 * Posts a collection of objects to the output channel with the given description.
	 * Calling this method will also set the metadata of the posted objects using the following metadata role:
	 * {@code desc.getName()}
	 * @param desc description of the channel
	 * @param objects objects to post
	 */
	protected final <T extends ClcObject> void postToChannel(ChannelDescription<T> desc, Collection<? extends T> objects) {
		postToChannel(desc, objects, desc.getName());
	}
	
	/** Post a single object to the channel and the output handler.
	 * Calling this method will also set the metadata of the posted object using the following metadata role:
	 * {@code desc.getName()}
	 * @param <T> type of the object
	 * @param desc description of the channel
	 * @param handler OutputHandler
	 * @param object object to post
	 * @throws InterruptedException if interrupted
	 * @throws AlgoException if posting fails
	 */
	protected final <T extends ClcObject> void post(ChannelDescription<T> desc, OutputHandler handler, T object)
	throws InterruptedException, AlgoException {
		post(desc, handler, object, desc.getName());
	}

	/** Post a single object to the channel and the output handler.
	 * Calling this method will also set the metadata of the posted object.
	 * @param <T> type of the object
	 * @param desc description of the channel
	 * @param handler OutputHandler
	 * @param object object to post
	 * @param metadataRole the metadata role (function) of the object being posted. 
	 * The role will be associated with any metadata (e.g. messages) associated 
	 * with the posted object
	 * @throws InterruptedException if interrupted
	 * @throws AlgoException if posting fails
	 */
	protected final <T extends ClcObject> void post(ChannelDescription<T> desc, OutputHandler handler, T object, String metadataRole)
	throws InterruptedException, AlgoException {
		postToChannel(desc, object, metadataRole);
		// The handler receives the object after the channel does.
		handler.postOutputObjects(CreateList.of(object), this);
	}
	
	/** Post a collection of objects to the channel and the output handler.
	 * Calling this method will also set the metadata of the posted objects using the following metadata role:
	 * {@code desc.getName()}
	 * @param <T> Item
	 * @param desc description of the channel
	 * @param handler OutputHandler
	 * @param objects objects to post
	 * @throws InterruptedException if interrupted
	 * @throws AlgoException if posting fails
	 */
	protected final <T extends ClcObject> void post(ChannelDescription<T> desc, OutputHandler handler, Collection<? extends T> objects) 
	throws InterruptedException, AlgoException {
		post(desc, handler, objects, desc.getName());
	}
	
	/** Post a collection of objects to the channel and the output handler.
	 * Calling this method will also set the metadata of the posted objects.
	 * @param <T> Item
	 * @param desc description of the channel
	 * @param handler OutputHandler
	 * @param objects objects to post
	 * @param metadataRole the metadata role (function) of the object being posted. 
	 * The role will be associated with any metadata (e.g. messages) associated 
	 * with the posted object
	 * @throws InterruptedException if interrupted
	 * @throws AlgoException if posting fails
	 */
	protected final <T extends ClcObject> void post(ChannelDescription<T> desc, OutputHandler handler, Collection<? extends T> objects, String metadataRole) 
	throws InterruptedException, AlgoException {
		postToChannel(desc, objects, metadataRole);
		// The handler receives its own list with the objects in iteration order, after they have
		// been posted to the channel.
		handler.postOutputObjects(new ArrayList(objects), this);
	}
	
	/**
	 * Register a normal {@code OutputChannel}.
	 * Note that {@code InputOutputChannel} should be registered with {@link #addInputOutputChannel(InputOutputChannel)}
	 * @param channel OutputChannel
	 * */
	protected final void addOutputChannel(OutputChannel<? extends ClcObject> channel) {
		// An InputOutputChannel must be in both lists, which only addInputOutputChannel ensures.
		if (channel instanceof InputOutputChannel) {
			throw new IllegalArgumentException("Cannot set an InputOutputChannel directly as output channel. Use addInputOutputChannel for an InputOutputChannel type.");
		}
		doAddOutputChannel(channel);
	}

	/** Add a channel that serves both as input and output channel.
	 * @param channel InputOutputChannel
	 */
	protected final void addInputOutputChannel(InputOutputChannel<? extends ClcObject> channel) {
		// Registered as output first, then as input. The same instance then appears in both lists.
		doAddOutputChannel(channel);
		doAddInputChannel(channel);
	}

	/** Returns the typed output channel with the given class key and type.
	 * @param classKey class key of the channel
	 * @param type the type
	 * @return the channel, or null if none matches
	 */
	@SuppressWarnings("unchecked")
	public final <T extends ClcObject> OutputChannel<T> getOutputChannel(String classKey, Class<T> type) {
		// Iterates a snapshot of the copy-on-write list, so concurrent registration cannot disturb
		// the loop. The first channel with the same class key and exact type wins.
		for(OutputChannel<?> outputChannel : outputChannels) {
			if(outputChannel.getClassKey().equals(classKey)) {
				if(type.equals(outputChannel.getType())) {
					return (OutputChannel<T>) outputChannel;
				}
			}
		}
		return null;
	}

	/** Returns unmodifiable view of all output channels.
	 * @return The output channels added by the subclass.
	 */
	public final List<? extends OutputChannel<? extends ClcObject>> getOutputChannels() {
		// Read-only view of the live list, so channels added later show up in it.
		return Collections.unmodifiableList(outputChannels);
	}

	/** Modifiable counterpart of getOutputChannels().
	 * @return the output channels
	 */
	protected List<OutputChannel<? extends ClcObject>> getOutputChannelsForModification() {
		// Returns the live list. Changes here affect channel lookup, posting and
		// generateAlgoVersionUID.
		return outputChannels;
	}
	
	/** Returns the input channel with the given description.
	 * @param desc description of the channel
	 * @return the channel
	 */
	public final <T extends ClcObject> InputChannel<T> getInputChannel(ChannelDescription<T> desc) {
		return getInputChannel(desc.classKey, desc.type);
	}

	/** Registers an input channel with the object.
	 * @param channel the channel. Must not be an InputOutputChannel.
	 */
	protected final void addInputChannel(final InputChannel<? extends ClcObject> channel) {
		if (channel instanceof InputOutputChannel) {
			throw new IllegalArgumentException("Cannot set an InputOutputChannel directly as input channel. Use addInputOutputChannel for an InputOutputChannel type.");
		}
		doAddInputChannel(channel);
	}

	protected void doAddOutputChannel(OutputChannel<? extends ClcObject> channel) {
		outputChannels.add(channel);
	}

	protected void doAddInputChannel(final InputChannel<? extends ClcObject> channel) {
		inputChannels.add(channel);
	}

	/** Returns unmodifiable view of all input channels.
	 * @return The input channels used by this algorithm
	 */
	public final List<? extends InputChannel<? extends ClcObject>> getInputChannels() {
		return Collections.unmodifiableList(inputChannels);
	}

	/** Modifiable counterpart of getInputChannels().
	 * @return the input channels
	 */
	protected List<InputChannel<? extends ClcObject>> getInputChannelsForModification() {
		return inputChannels;
	}

	/** Returns the input channel with the given class key and type.
	 * @param classKey class key of the channel
	 * @param type the type
	 * @return the channel, or null if none matches
	 */
	@SuppressWarnings("unchecked")
	public final <T extends ClcObject> InputChannel<T> getInputChannel(String classKey, Class<T> type)  {
		for(InputChannel<?> inputChannel : inputChannels) {
			if(inputChannel.getClassKey().equals(classKey)) {
				if(type.equals(inputChannel.getType())) {
					return (InputChannel<T>) inputChannel;
				}
			}
		}
		return null;
	}

	/**
	 * generateAlgoVersionUID and createNewDefaultParameterObject iterate whatever this returns.
	 * Override it when parameters need several interpreters.
	 */
	public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters parameters) {
		return Null.<AlgoParametersInterpreter>asList(getInterpreter(parameters));
	}


	/** Return the interpreter for the given AlgoParameters. The interpreter gives access
	 * to the Key objects associated with the algorithm.
	 *
	 * The default implementation returns null. Subclasses can override this method
	 * to create the proper interpreter.
	 *
	 * @return The interpreter for the parameters, or null if no interpreter exists.
	 */
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return null;
	}

	/** Lock all ClcObject parameters in use by this Algo and increase usage.
	 * 
	 * @param objectModificationExecutor potential ClcObject modifying executor
	 * @throws AlgoException if some {@link ClcObject}s cannot be locked
	 * @throws InterruptedException if interrupted
	 */
	final synchronized void lockClcObjectParameters(CallableExecutor objectModificationExecutor) 
	throws AlgoException, InterruptedException {
		// A non-null list means the parameters are already locked. This also applies after a
		// failed resolution, because failure clears the list but leaves it non-null.
		if(this.paramClcObjects != null) {
			throw new IllegalStateException("Cannot be called twice");
		}
		// A null executor means the work runs through AlgoTools' immediate executor.
		if (objectModificationExecutor == null) {
			objectModificationExecutor = AlgoTools.getImediateExecutor();
		}

		// Get all ClcObject parameters
		this.paramClcObjects = Collections.<ClcObject>synchronizedList(new ArrayList<ClcObject>());
		this.paramReaderLock = null;
		final AlgoParameters params = getParameters();
		if(params == null) {
			return;
		}
		final ParameterFactory pf = ParameterFactoryManager.getParameterFactory();
		for(final  Parameter<?> param : params.asMap().values()) {
			// Only ClcUrlBean parameters are examined, and only URLs that resolve to ClcObjectUrl
			// are collected.
			if(param.getType() == ClcUrlBean.class) {
				for(Object clcUrlBeanObj : param.getValues()) {
					final ClcUrlBean clcUrlBean = (ClcUrlBean)clcUrlBeanObj;
					try {
						final ClcUrl<?> clcUrl =  ClcUrlFactory.createClcUrl(clcUrlBean.getUrl());
						if(clcUrl instanceof ClcObjectUrl) {
							final ClcObject clcObject = pf.getClcObjectFromUrl(clcUrlBean, getApplicationContext());
							if(clcObject == null) {
								throw new AlgoException("Unable to resolve " + clcUrlBean.getUrl());
							} else {
								paramClcObjects.add(clcObject);

								// An object with no parent and usage 0 counts as temporary. The
								// caller must have increased its usage already; otherwise it is
								// rejected.
								if(clcObject.getParent() == null && clcObject.getUsage() == 0) {
									// Temporary objects must already have their usage increased
									throw new IllegalStateException(
										"Cannot use temporary ClcObject without first calling ClcObject.increaseUsage()");
								}
							}
						}
					} catch(RuntimeException e) {
						// Clearing the list means a later unlock does not decrease usage on
						// objects that never had it increased.
						paramClcObjects.clear();
						throw e;
					} catch(Exception e) {
						paramClcObjects.clear();
						throw new AlgoException("Could not access parameter object. Name: " + clcUrlBean.getName() + " URL: " + clcUrlBean.getUrl(), e);
					}
				}
			}
		}

		// Increase usage and take reader locks in the executor
		objectModificationExecutor.execute(() -> {
			// Usage is increased for all objects first, and the reader locks are then taken over
			// the whole list.
			for(final ClcObject clcObject : paramClcObjects) {
				clcObject.increaseUsage();
			}
			paramReaderLock = PermissionToolsBasic.getReaderLock(paramClcObjects, "In use by " + getName(), this);
			// If any object cannot be read-locked, the locks already taken are released before
			// failing.
			if(paramReaderLock.getNotLocked().size() > 0) {
				paramReaderLock.releaseAll();
				throw new AlgoException(paramReaderLock.getNotLockedMessage("execute " + getName()));
			}
			return null;
		});
	}

	/** Unlock all ClcObject parameters and decrease usage.
	 * 
	 * @param objectModificationExecutor potential ClcObject modifying executor
	 * @throws AlgoException if operation fails
	 * @throws InterruptedException if interrupted
	 */
	final synchronized void unlockClcObjectParameters(CallableExecutor objectModificationExecutor) 
	throws AlgoException, InterruptedException {
		// Same executor fallback as in lockClcObjectParameters. It must follow a lock call,
		// because it iterates the locked list.
		if (objectModificationExecutor == null) {
			objectModificationExecutor = AlgoTools.getImediateExecutor();
		}
		objectModificationExecutor.execute(() -> {
			for(final ClcObject clcObject : paramClcObjects) {
				clcObject.decreaseUsage();
			}
			if(paramReaderLock != null) {
				paramReaderLock.releaseAll();
			}
			return null;
		});
		// Resetting both fields returns the instance to the unlocked state, so
		// lockClcObjectParameters may be called again.
		paramClcObjects = null;
		paramReaderLock = null;
	}

	/** Unlock a single ClcObject parameter and decrease its usage.
	 *
	 * @param clcObject the parameter object to unlock
	 * @param objectModificationExecutor potential ClcObject modifying executor
	 * @throws AlgoException if operation fails
	 * @throws InterruptedException if interrupted
	 */
	protected final synchronized void unlockClcObjectParameter(final ClcObject clcObject, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		// Objects are removed from the list once unlocked, so a second unlock, or an object that
		// was never locked, fails here.
		if(!paramClcObjects.contains(clcObject)) {
			throw new AssertionError("Algo '" + getName() + "' tried to unlock parameter '" + clcObject.getName() + "' twice");
		}
		if (objectModificationExecutor == null) {
			objectModificationExecutor = AlgoTools.getImediateExecutor();
		}
		objectModificationExecutor.execute(() -> {
			clcObject.decreaseUsage();
			if(paramReaderLock != null) {
				paramReaderLock.release(clcObject);
			}
			return null;
		});

		// Forget the object so a second unlock is detected
		paramClcObjects.remove(clcObject);
	}
	
	/**
	 * For retrieving a string from the localizable. If the localizable is null, the defaultValue is
	 * used
	 * @param key {@link String} key
	 * @param defaultValue default value to use if the key cannot be found
	 * @return default value or value stored in the localizable
	 * */
	protected final String getString(final String key, final String defaultValue) {
		// With no localizable, the default is returned without any lookup.
		return localizable == null ? defaultValue : localizable.getString(key, defaultValue);
	}

	/** Returns the {@link ClcLocalizable} that can be used with any Algo subclass
	 * @return the ClcLocalizable that were set in the super class
	 * */
	protected final ClcLocalizable getLocalizable() {
		return localizable;
	}

	/** Get the required resources for this algorithm. The default implementation reads them
	 * from the algorithm class.
	 *
	 * @return The resource requirement for this algorithm.
	 */
	public ResourceRequirement getResourceRequirement() {
		@SuppressWarnings("unchecked")
		final
		Class<? extends Algo> algoClass = (Class<? extends Algo>) getClass();

		// Reads from the runtime subclass, so requirements declared on the concrete algorithm
		// class are used.
		return new ResourceRequirementReader(algoClass).constructResourceRequirementFromClass();
	}

	/** Logs a warning if this Algo implementation lacks a public long field algoVersionUID.
	 */
	public void checkAlgoVersionUidPresent() {
		@SuppressWarnings("unchecked")
		final Class<? extends Algo> thisClass = (Class<? extends Algo>) this.getClass();
		final String qualifiedClassName = thisClass.getName();
		// Only classes whose names start with com.zalvevio. are checked, and skip() excludes some of
		// them by name.
		if(qualifiedClassName.startsWith("com.zalvevio.") && !skip(qualifiedClassName)) {
			final String algoVersionUidString = "algoVersionUID";
			final String  algoVersionUidStringExample = "public static long " + algoVersionUidString + " = <algoVersionUID>L;";
			try {
				// getField finds public fields only, including inherited ones. A non-public field
				// is reported as missing.
				final java.lang.reflect.Field algoVersionUidField = thisClass.getField(algoVersionUidString);
				// Only a primitive long passes; a Long field also triggers the warning. This
				// method only logs and never throws.
				if(!algoVersionUidField.getType().equals(long.class)) {
					ClcLogger.Algo.warn("The type of the field " + algoVersionUidString + " in algo " + qualifiedClassName + " is not long, so the check for versioning will probably fail. Please change the field to '" + algoVersionUidStringExample + "'.");
				}
			} catch (NoSuchFieldException nsfe) {
				ClcLogger.Algo.warn("Algo " + qualifiedClassName + " has NO " + algoVersionUidString + ", so it is not checked for versioning. Please change it so it has the field '" + algoVersionUidStringExample + "'.");
			} catch (SecurityException se) {
				ClcLogger.Algo.warn("Unable to determine whether algo " + qualifiedClassName + " has an " + algoVersionUidString + ". Please make sure that the algo has the field '" + algoVersionUidStringExample + "'. SecurityException encountered was " + se);
			}
		}
	}

	private boolean skip(final String qualifiedClassName) {
		if(qualifiedClassName.equals("com.zalvevio.base.algo.export.ExportAlgo")) {
			return true;
		}

		// Matches anywhere in the qualified name, including package segments.
		if(qualifiedClassName.contains("debug")) {
			return true;
		}

		if(qualifiedClassName.contains("developer")) {
			return true;
		}

		return false;
	}
}
