/*
 * Forms the shared base for metadata-import algos. The constructor registers the one pass-through
 * input channel, and subclasses add their own output channels. Its helpers let a subclass find an
 * output channel by class key and forward the collected objects with output info marking them as
 * forwarded. A further helper raises a warning when some objects had no metadata row. The
 * enumeration helpers build short comma-separated previews for those warning messages.
 */
package com.zalvevio.progene.base.workflow.metadata.importer;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputChannels;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.passthrough.PassThroughAlgoMarker;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

abstract class AbstractImportMetadataAlgo extends Algo {
	
	/** Channel description for input<ClcObject> channel. */
	public static final ChannelDescription<ClcObject> INPUT_CHANNEL =
		ChannelDescription.create("Input", PassThroughAlgoMarker.CHANNEL_CLASS, "input");
	
	/**
	 * The output channel class for this algorithm. This is set to the same class as
	 * the input channel because the algorithm forwards objects.
	 */
	public static final Class<ClcObject> OUTPUT_CHANNEL_CLASS = PassThroughAlgoMarker.CHANNEL_CLASS;
	
	public AbstractImportMetadataAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		// Registered in the base constructor, so every subclass has this input channel before it
		// adds its output channels.
		addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
	}

	protected void postToChannel(OutputChannel<ClcObject> outputChannel, Collection<? extends ClcObject> objects) {
		// One shared OutputInfo is built and applied to every posted object, marking each as
		// forwarded rather than newly created.
		OutputInfo outputInfo = OutputInfo
				.begin()
				.objectForwardedOnlyMoveIntermediate()
				.finish();
		OutputChannels.postAll(outputChannel, objects, outputInfo);
	}

	protected void failIfMissing(Collection<ClcObject> missingRowsForObjects, int objectCount) throws AlgoWarningException {
		// An empty collection throws nothing, so the caller continues normally.
		if (missingRowsForObjects.size() > 0) {
			String msg;
			// Missing all objects gives a short message; otherwise counts and names appear, e.g. 2
			// of 10 gives "Failed to look up 2 of 10 objects in the metadata table (a, b)".
			if (missingRowsForObjects.size() == objectCount) {
				msg = "Failed to look up any of the objects in the metadata table";
			} else {
				msg = "Failed to look up " + missingRowsForObjects.size() + " of " + objectCount + " objects in the metadata table (" + enumerateObjects(missingRowsForObjects) + ")";
			}
			throw new AlgoWarningException(msg);
		}
	}
	
	/**
	 * Find the output channel with the specified {@code channelClassKey}, or
	 * {@code null} if the channel was not found.
	 */
	protected OutputChannel<ClcObject> findOutputChannel(String channelClassKey) {
		List<? extends OutputChannel<? extends ClcObject>> outputChannels = this.getOutputChannels();
		for (OutputChannel<? extends ClcObject> channel : outputChannels) {
			// The key is the receiver of equals, so a null key throws NullPointerException instead
			// of returning null.
			if (channelClassKey.equals(channel.getClassKey())) {
				return (OutputChannel<ClcObject>) channel;
			}
		}
		return null;
	}
	
	
	/**
	 * Make a human-readable enumeration of up to five objects, e.g. for error
	 * reporting.
	 */
	protected static String enumerateObjects(Collection<ClcObject> objects) {
		return enumerateExamples(objects, ClcObject::getName);
	}
	
	protected static String enumerateStrings(Collection<String> strings) {
		return enumerateExamples(strings, s -> s);
	}
	
	protected static <T> String enumerateExamples(Collection<? extends T> entries, Function<T, String> stringFunction) {
		int remainingToShow = 5;
		StringBuilder sb = new StringBuilder();
		for (T entry : entries) {
			// The separator goes in before the limit check, so a sixth entry yields a trailing ",
			// ..." rather than a bare "...".
			if (sb.length() > 0) {
				sb.append(", ");
			}
			// After five names the loop stops, e.g. seven entries a to g give "a, b, c, d, e,
			// ..."; an empty collection gives "".
			if (0 == remainingToShow) {
				sb.append("...");
				break;
			}
			sb.append(stringFunction.apply(entry));
			--remainingToShow;
		}
		return sb.toString();
	}
}
