/*
 * Each call builds a new list of seven smoke tests that all share the caller's application
 * context; callers may modify the returned list freely.
 */
package com.zalvevio.smoketest.registration;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.smoketest.framework.SmokeTest;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.smoketest.BlastnSmokeTest;
import com.zalvevio.smoketest.BlastpSmokeTest;
import com.zalvevio.smoketest.BlastxSmokeTest;
import com.zalvevio.smoketest.BlastDbListSmokeTest;
import com.zalvevio.smoketest.TblastnSmokeTest;
import com.zalvevio.smoketest.TblastxSmokeTest;
import com.zalvevio.smoketest.PfamSmokeTest;

import java.util.ArrayList;
import java.util.List;

@ClcObfuscationExclude
public class MainSmokeTests
{
	public static List<SmokeTest> getTests(ApplicationContext context)
	{
		List<SmokeTest> result = new ArrayList<>();

		// The list keeps insertion order, so Tblastx comes before Tblastn and the database-list
		// and Pfam tests come last.
		result.add(new BlastnSmokeTest(context));
		result.add(new BlastpSmokeTest(context));
		result.add(new BlastxSmokeTest(context));
		result.add(new TblastxSmokeTest(context));
		result.add(new TblastnSmokeTest(context));
		result.add(new BlastDbListSmokeTest(context));
		result.add(new PfamSmokeTest(context));

		return result;
	}
}
