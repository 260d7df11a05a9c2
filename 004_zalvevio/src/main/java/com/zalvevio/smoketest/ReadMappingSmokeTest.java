/*
 * Maps synthetic paired reads back onto the template they were cut from and passes when the output
 * includes a MatchTrack. runTest creates the read mapping algorithm with default parameters and
 * fills one read-group sequence list with the pairs. It then sets the template as reference,
 * enables paired-distance detection, runs the algorithm and scans its outputs.
 */
package com.zalvevio.smoketest;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.SimpleAlgoExecuter;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.smoketest.framework.SmokeTest;
import com.zalvevio.api.clc.smoketest.framework.SmokeTestResult;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoFacade;

import java.util.ArrayList;
import java.util.List;

public class ReadMappingSmokeTest
	implements SmokeTest
{
	private final ApplicationContext applicationContext;

	public ReadMappingSmokeTest(ApplicationContext context)
	{
		this.applicationContext = context;
	}

	@Override
	public String getName()
	{
		return "Read Mapping";
	}

	@Override
	public SmokeTestResult runTest() throws Throwable
	{
		ReadMappingAlgoFacade facade = ReadMappingAlgoFacade.getInstance();
		Algo algo = facade.createReadMappingAlgo(applicationContext);
		ReadMappingParameters parameter = new ReadMappingParameters(new AlgoParameters());
		parameter.setToDefault();
		SimpleAlgoExecuter executor = new SimpleAlgoExecuter();
		List<ClcObject> inputs = new ArrayList<>();
		String template = "ACGTAGCTACGAAATTTTCTTCTCTGTGCGGGGGATGCGTAGTATGTGGTGTTTGCTGTATTATTTTCTTCTTCATGTGCCCCTGAAAAGCTGCCACTGATGCGACTTTATCGATGCACGATGCTGCTGATGCGGGCTATTATTATTCTGTGTGCTGATGCATTTTCTGATGCTGACTGATGCTGACTGACTGGGGGGGAGCGACGGGCGATGTTATACTAATCT";
		SequenceListBuilderByReadGroup builder = FactoryManager.getInstance().getSequenceListFactory().createBuilderByReadGroup("test1");
		ReadGroupBuilder rgb = FactoryManager.getInstance().getReadGroupFactory().createReadGroupBuilder();
		rgb.setId("test");
		ReadGroup rg = rgb.finish();
		// The bound keeps both windows inside the template: for a template of length L, i runs
		// from 0 to L-81, so the mate window ending at i+80 never passes the end.
		for (int i = 0; i + 80 < template.length(); ++i) {
			// Each start position adds 500 identical pairs, so coverage at every position is a
			// multiple of 500.
			for (int j = 0; j < 500; ++j) {
				// The first read covers [i, i+30) and its mate covers [i+50, i+80), both under the
				// same name; for i = 0 the pair spans bases 0 to 79.
				Sequence read1 = TestSequences.createDnaSequence("read" + i, template.substring(i, i + 30));
				Sequence read2 = TestSequences.createDnaSequence("read" + i, template.substring(i + 50, i + 80));
				// Reverse-complementing the mate puts it on the opposite strand from the first
				// read.
				read2.reverseComplement();
				builder.addPair(rg, read1, read2);
			}
		}
		// Every sequence list the builder finishes becomes an algorithm input; the cast through
		// raw List only retypes the collection.
		for (ClcObject list : (List<ClcObject>) (List) builder.finish()) {
			inputs.add(list);
		}
		try {
			// The reference is the full template, so every read has an exact match in it.
			parameter.references.putClcObject(TestSequences.createDnaSequence("reference", template));
			parameter.autoDetectPairedDistances.put(true);
			executor.executeAndThrowExceptions(algo, parameter.getAlgoParameters(), inputs, NullActivity.INSTANCE);
			// An empty output list fails at once, before the scan for a MatchTrack.
			if (executor.getOutputObjects().isEmpty()) {
				return SmokeTestResult.fail("Got no results");
			}
		} catch (Throwable ex) {
			// passThroughThrowable returns its argument, so the original throwable leaves runTest
			// unchanged.
			throw passThroughThrowable(ex);
		}
		// The first MatchTrack ends the test as passed; other outputs are skipped, and if none
		// match the test fails with "Got no valid result".
		for (ClcObject object : (List<ClcObject>) (List) executor.getOutputObjects()) {
			try {
				if (object instanceof MatchTrack) {
					return SmokeTestResult.ok();
				}
			} catch (Throwable ex) {
				throw passThroughThrowable(ex);
			}
		}
		return SmokeTestResult.fail("Got no valid result");
	}

	private static Throwable passThroughThrowable(Throwable throwable)
	{
		return throwable;
	}
}
