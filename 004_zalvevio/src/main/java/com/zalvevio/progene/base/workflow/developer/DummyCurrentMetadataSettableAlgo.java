/*
 * Renames each input sequence list by appending column values from the current metadata lookup in
 * a query-string style, and posts new lists with the changed names. A caller must hand in a lookup
 * source through setCurrentMetadataLookupSource before calculate runs. The column names come from
 * DummyCurrentMetadataSettableParameters, which createParameters builds both for calculate and for
 * getInterpreter.
 */
package com.zalvevio.progene.base.workflow.developer;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.metadata.CurrentMetadataLookup;
import com.zalvevio.api.clc.base.workflow.metadata.CurrentMetadataLookupSettableAlgo;
import com.zalvevio.api.clc.base.workflow.metadata.CurrentMetadataLookupSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DummyCurrentMetadataSettableAlgo extends Algo implements CurrentMetadataLookupSettableAlgo {
	public static final String CLASS_KEY = "workflow_developer_cur_metadata";
	public static final String NAME = "Dummy current metadata settable";
	public static final double VERSION = 1.0;
	public static final ChannelDescription<SequenceList> INPUTS = ChannelDescription.create("Inputs", SequenceList.class, "inputs", Multiplicity.AT_LEAST_ONE);
	public static final ChannelDescription<SequenceList> OUTPUTS = ChannelDescription.create("Outputs", SequenceList.class, "outputs", Multiplicity.AT_LEAST_ONE);

	/**
	 * Stays null until setCurrentMetadataLookupSource is called, and calculate stops with a
	 * warning while it is null.
	 */
	private CurrentMetadataLookupSource metadataLookupSource;

	public DummyCurrentMetadataSettableAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		addInputChannel(INPUTS.createDefaultInputChannel());
		addOutputChannel(OUTPUTS.createDefaultOutputChannel());
	}

	protected DummyCurrentMetadataSettableParameters createParameters(AlgoParameters parameters) {
		return new DummyCurrentMetadataSettableParameters(parameters);
	}

	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public double getVersion() {
		return VERSION;
	}

	@Override
	public void calculate(OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException {
		DummyCurrentMetadataSettableParameters param = createParameters(getParameters());
		if (metadataLookupSource == null) {
			throw new AlgoWarningException("No current metadata lookup source has been set");
		}

		// The lookup is fetched once per run, so every input list in this run gets its values from
		// the same lookup.
		CurrentMetadataLookup lookup = metadataLookupSource.getCurrentMetadataLookup();
		List<String> columnsToPickUp = param.columns.getAll();

		KnownEndIterator objectsIterator = getInputObjectsIterator();

		Collection<SequenceList> dest = new ArrayList<>();
		while (objectsIterator.hasNext()) {
			SequenceList seqList = (SequenceList) objectsIterator.next();

			String name = seqList.getName();
			// The first column is joined with a question mark and later ones with an ampersand;
			// for a list named Sample with columns a and b whose values are x and y, the result is
			// Sample?a=x&b=y.
			StringBuilder nameBuilder = new StringBuilder(name);
			boolean first = true;
			// With no columns the loop adds nothing and the name stays as it was, although the
			// columns key asks for at least one value.
			for (String column : columnsToPickUp) {
				if (first) {
					nameBuilder.append("?");
				} else {
					nameBuilder.append("&");
				}
				first = false;
				nameBuilder.append(column).append("=");
				nameBuilder.append(lookup.getValue(column));
			}

			name = nameBuilder.toString();

			// setName is called on the object returned by createObject rather than on seqList, and
			// only that object goes into dest.
			SequenceList newSeq = (SequenceList) seqList.createObject();
			newSeq.setName(name);
			dest.add(newSeq);
		}

		post(OUTPUTS, outputHandler, dest);
	}

	@Override
	public void setCurrentMetadataLookupSource(CurrentMetadataLookupSource lookupSource) {
		this.metadataLookupSource = lookupSource;
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return createParameters(parameters);
	}
}
