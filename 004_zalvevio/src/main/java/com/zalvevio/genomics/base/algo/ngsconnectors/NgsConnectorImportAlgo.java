/*
 * Imports reads for NGS samples through the active connector, or passes read lists that are
 * already selected straight through. With input objects, calculate forwards each one to the output
 * handler and to the selected-reads channel. Otherwise it builds one import algorithm per sample
 * id and runs them one after another. It receives their reads through postOutputObject, which
 * relays them to the imported-reads channel. Posting on that channel is opened and closed once in
 * calculate around all samples, so this handler's own startPosting and endPosting do nothing.
 */
package com.zalvevio.genomics.base.algo.ngsconnectors;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputDataHandler;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clientserver.plugin.settings.PluginSettingsContext;
import com.zalvevio.api.clientserver.plugin.settings.SettingsAnnotationHelper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.genomics.base.ngsconnector.NgsConnector;
import com.zalvevio.api.genomics.base.ngsconnector.NgsConnectorException;
import com.zalvevio.api.genomics.base.ngsconnector.NgsConnectorRegistry;
import com.zalvevio.client.thin.model.plugin.settings.api.SettingsApiPlugin;

import java.util.List;

public class NgsConnectorImportAlgo extends Algo implements OutputDataHandler<NucleotideSequenceList>, NoInputAlgo {

	public static long	serialVersionUID	= 9623617L;
	@PluginSettingsContext
	public SettingsApiPlugin pluginSettings;

	public NgsConnectorImportAlgo( ApplicationContext applicationContext ) {
		super( applicationContext );
		// Pass-through channel for selected reads and output channel for imported reads.
		addInputOutputChannel( selectedReadsChannel.createDefaultInputOutputChannel() );
		addOutputChannel( importedReadsChannel.createDefaultOutputChannel() );
	}

	/**
	 * Target for reads produced by the per-sample import algorithms.
	 */
	public static final ChannelDescription<NucleotideSequenceList> importedReadsChannel =
			ChannelDescription.create("Imported Reads", NucleotideSequenceList.class, "imported-reads", Multiplicity.ZERO_OR_ONE); 
	/**
	 * Registered as input and output, so selected read lists can be forwarded unchanged.
	 */
	public static final ChannelDescription<NucleotideSequenceList> selectedReadsChannel =
			ChannelDescription.create("Selected Reads", NucleotideSequenceList.class, "selected-reads", Multiplicity.ZERO_OR_MORE);

	/**
	 * @return the user-visible name of the algorithm
	 */
	@Override
	public String getName() {
		return "Import NGS sample reads";
	}

	@Override
	public String getClassKey() {
		return "ngs_connector_import";
	}

	@Override
	public double getVersion() {
		return 2.0;
	}
	
	@Override
	public void calculate(final OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
		// Selected input takes precedence: with any input objects, no connector is contacted and
		// the sample parameter is not read.
		if( getInputObjectsCount() > 0 ) {
			getOutputChannel( selectedReadsChannel ).startPosting();
			for (final ClcObject output : getInputObjectsIteratorProvider()) {
				outputHandler.postOutputObjects( output, this );
				getOutputChannel( selectedReadsChannel ).postOutputObject( ( NucleotideSequenceList ) output );
			}
			getOutputChannel( selectedReadsChannel ).endPosting();
		} else {

			// If no connector can be obtained, the run stops before posting starts on the
			// imported-reads channel.
			final NgsConnector connector;
			try {
				connector = getActiveConnector();
			} catch (NgsConnectorException e) {
				throw new AlgoException("No NGS connectors registered", e );
			}
			// getInterpreter asks the registry for its own connector, separate from the one held
			// here.
			final NgsConnectorImportInterpreter parameters = getInterpreter( getParameters() );
			final List<String> samples = parameters.sample.getAll();
			getOutputChannel( importedReadsChannel ).startPosting();
			// With an empty sample list the loop is skipped, and the channel is opened and closed
			// with nothing posted.
			for ( String id : samples ) {
				Algo importAlgo;
				try {
					importAlgo = connector.createNgsImportAlgo(
							connector.asSample( id ),
							getApplicationContext() );
					// Each sample gets an equal share of progress; with four samples each child
					// activity covers 0.25 of the parent.
					importAlgo.setActivity( getActivity().getChildActivity(1./samples.size() ) );
					SettingsAnnotationHelper.transferPluginSettingsContext(this, importAlgo);
				} catch (final NgsConnectorException e) {
					throw new AlgoException( e );
				}
				final List<OutputChannel> importedReadsOutputChannel =
						importAlgo.getOutputChannels();
				// A single output channel is required so that the one handler registration below
				// captures all of that algorithm's reads.
				if( importedReadsOutputChannel.size() != 1 ) {
					throw new AlgoException( importAlgo.getName() + " should have exactly one " +
							"output channel" );
				}
				final OutputChannel channel = importedReadsOutputChannel.get( 0 );
				// The type is compared with this algorithm's imported-reads channel, so only
				// matching read lists are relayed.
				if( !channel.getType().equals( getOutputChannel(
						importedReadsChannel ).getType() ) ) {
					throw new AlgoException( channel.getName() + " has an incorrect type" );
				}
				// From here on, every object the child posts arrives in postOutputObject below.
				channel.addHandler( this );
				importAlgo.calculate( outputHandler, callableExecutor );
			}
			getOutputChannel( importedReadsChannel ).endPosting();
		}
	}


	private  NgsConnector getActiveConnector() throws NgsConnectorException {
		// Each call creates a new connector and copies this algorithm's plugin settings context
		// onto it.
		final NgsConnector connector = NgsConnectorRegistry.getInstance().createActiveConnector();
		SettingsAnnotationHelper.transferPluginSettingsContext(this, connector);
		return connector;
	}

	/**
	 * Falls back to an interpreter without a connector, so parameters can still be read and
	 * validation reports the missing connector instead of throwing.
	 */
	@Override
	protected NgsConnectorImportInterpreter getInterpreter(
			AlgoParameters p) {
		try {
			return new NgsConnectorImportInterpreter(p, getActiveConnector());
		} catch (NgsConnectorException e) {
			return new NgsConnectorImportInterpreter(p);
		}
	}

	/**
	 * Left empty because calculate opens the imported-reads channel once, before the first sample.
	 */
	public void startPosting() {
	}

	@Override
	public void postOutputObject(NucleotideSequenceList output) {
		// Relays each read list a child import algorithm posts.
		getOutputChannel( importedReadsChannel ).postOutputObject(output);
	}

	public void endPosting() {
	}

}
