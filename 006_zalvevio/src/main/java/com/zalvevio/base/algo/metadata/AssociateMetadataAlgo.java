/*
 * Associates input objects with rows of metadata tables and passes the same objects on as outputs.
 * calculate reads the tables, matching scheme and role from the parameters, then lets
 * AutoAssociator do the matching. AutoAssociator calls back into AlgoAutoAssociatorCallback, which
 * runs object changes on the supplied executor and posts each finished object to both the handler
 * and the output channel. The callback methods may throw only InterruptedException, so an
 * AlgoException is carried out inside UncheckedAlgoException and unwrapped again in calculate.
 */
package com.zalvevio.base.algo.metadata;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRole;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

@NonExclusive(minThreads=1, maxThreads=1)
public class AssociateMetadataAlgo extends Algo {
	
	/**
	 * One description serves as both the modifying input channel and the default output channel,
	 * so the objects that come in are the objects posted out.
	 */
	public static final ChannelDescription<ClcObject> INPUT_OUTPUT = ChannelDescription.create("Input", ClcObject.class, "input", Multiplicity.ZERO_OR_MORE);
	
	@SuppressWarnings("hiding")
	public static final String CLASS_KEY = "associate_metadata";
	
	/**
	 * Null when the single-argument constructor is used; otherwise this table is pre-selected in
	 * new default parameters.
	 */
	private final MetadataTableObject tableObject;

	public static long algoVersionUID = 628828841L;

	public AssociateMetadataAlgo(ApplicationContext applicationContext) {
		this(applicationContext, null);
	}
	
	public AssociateMetadataAlgo(ApplicationContext applicationContext, MetadataTableObject tableObject) {
		super(applicationContext);
		this.tableObject = tableObject;
		
		addInputChannel(INPUT_OUTPUT.createModifyingInputChannel());
		addOutputChannel(INPUT_OUTPUT.createDefaultOutputChannel());
	}

	@Override
	public String getName(){
		return "Associate Data with Metadata";
	}

	@Override
	public String getClassKey(){
		return CLASS_KEY;
	}

	@Override
	public double getVersion() {
		return 1.5;
	}

	@Override
	protected AssociateMetadataParameters getInterpreter(AlgoParameters parameters) {
		return new AssociateMetadataParameters(parameters);
	}
	
	@Override
	public AlgoParameters createNewDefaultParameterObject() {
		AlgoParameters result = super.createNewDefaultParameterObject();
		// Puts the table given at construction into the tables key of the fresh defaults.
		if (tableObject != null)
			getInterpreter(result).tables.putClcObject(tableObject);
		return result;
	}

	@Override
	public void checkParametersAndInput(Target<String> problems) {
		// Check table-objects
		AssociateMetadataParameters p = getInterpreter(getParameters());
		List<? extends MetadataTableObject> tableObjects = p.getTableObjects(getApplicationContext());
		for (MetadataTableObject table : tableObjects)
			checkTable(table, problems);
	}
	
	/**
	 * Shared with the tables key's selection constraint, so a table without a key column is
	 * rejected both when it is picked and when the parameters are checked.
	 */
	static void checkTable(MetadataTableObject tableObject, Target<String> problems) {
		if (MetadataBridge.instance().keyColumnOf(tableObject) == null)
			problems.put("Metadata table must have a key column");
	}
	
	@Override
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		List<ClcObject> allDataObjects = getInputs();
		AssociateMetadataParameters p = getInterpreter(getParameters());
		ApplicationContext applicationContext = getApplicationContext();
		List<? extends MetadataTableObject> tables = p.getTableObjects(applicationContext);
		MatchingScheme matchingScheme = p.matchingScheme.get();
		MetadataRole role = p.getRole();
		
		MessageHandler messageHandler = new OutputHandlerAsMessageHandler(handler, this);
		AutoAssociator.AutoAssociatorCallback callback = new AlgoAutoAssociatorCallback(handler, objectModificationExecutor);
		Activity activity = getActivity();
		
		// Posting is opened before association starts, because the callbacks post objects to this
		// channel while it runs.
		getOutputChannel(INPUT_OUTPUT).startPosting();
		try {
			AutoAssociator.runAutoAssociate(allDataObjects, tables, matchingScheme, role, messageHandler, callback, applicationContext, activity);
		} catch (UncheckedAlgoException e) {
			// Restores the checked AlgoException; when it is thrown, endPosting below is not
			// reached.
			throw e.getCause();
		}
		
		getOutputChannel(INPUT_OUTPUT).endPosting();
	}
	
	/**
	 * Adapts the callback interface to this algorithm's handler, executor and output channel.
	 */
	private class AlgoAutoAssociatorCallback implements AutoAssociator.AutoAssociatorCallback {
		private final OutputHandler handler;
		private final CallableExecutor objectModificationExecutor;

		public AlgoAutoAssociatorCallback(OutputHandler handler, CallableExecutor objectModificationExecutor) {
			this.handler = handler;
			this.objectModificationExecutor = objectModificationExecutor;
		}

		@Override
		public void modifyObjects(Runnable runnable) throws InterruptedException {
			try {
				// The executor takes a value-returning task, so the runnable is wrapped in a
				// lambda that returns null.
				objectModificationExecutor.execute(() -> {
					runnable.run();
		        	return null;
		        });
			} catch (AlgoException e) {
				throw new UncheckedAlgoException(e);
			}
		}

		@Override
		public void doneModifyingObject(ClcObject o) throws InterruptedException {
			try {
				// Posting to the handler comes first; if it fails, the exception escapes and the
				// object is not posted on the channel.
				handler.postOutputObjects(o, AssociateMetadataAlgo.this);
			} catch (AlgoException e) {
				throw new UncheckedAlgoException(e);
			}
			getOutputChannel(INPUT_OUTPUT).postOutputObject(o);
		}
	}

	private static class UncheckedAlgoException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public UncheckedAlgoException(AlgoException cause) {
			super(cause);
		}

		/**
		 * Narrows the return type so calculate can throw the cause directly as an AlgoException;
		 * the cast holds because the only constructor accepts an AlgoException.
		 */
		@Override
		public synchronized AlgoException getCause() {
			return (AlgoException) super.getCause();
		}
	}
}
