/*
 * Runs the tag counter with default parameters over one short DNA sequence and reports success
 * whenever counting returns. Any exception thrown by the facade or the counter propagates out of
 * runTest.
 */
package com.zalvevio.smoketest;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.smoketest.framework.SmokeTest;
import com.zalvevio.api.clc.smoketest.framework.SmokeTestResult;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountAlgoParametersInterpreter;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountFacade;

import java.util.ArrayList;

public class TagCountSmokeTest
	implements SmokeTest
{
	private final ApplicationContext applicationContext;

	public TagCountSmokeTest(ApplicationContext context)
	{
		this.applicationContext = context;
	}

	@Override
	public String getName()
	{
		return "Tag Count";
	}

	@Override
	public SmokeTestResult runTest() throws Throwable
	{
		TagCountAlgoParametersInterpreter parameter = new TagCountAlgoParametersInterpreter(new AlgoParameters());
		parameter.setToDefault();
		ArrayList<BasicSequence> inputs = new ArrayList<>();
		inputs.add(TestSequences.createDnaSequence("test", "ACACGATCGCCTACGTAGCTAGCTACGTACGTAGCTACGTACGTACATCGTATT"));
		// The counter is created and run in one statement and its result is discarded, so only a
		// thrown exception can make this test fail.
		TagCountFacade.getInstance().createTagCounter(applicationContext, parameter.getAlgoParameters(), inputs.iterator(), -1L, NullActivity.INSTANCE).countTags(NullActivity.INSTANCE);
		return SmokeTestResult.ok();
	}
}
