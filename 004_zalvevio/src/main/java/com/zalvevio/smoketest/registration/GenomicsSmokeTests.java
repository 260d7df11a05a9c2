/*
 * Each call returns a new list of three tests sharing the caller's application context, in this
 * order: DeNovoSmokeTest, ReadMappingSmokeTest, TagCountSmokeTest; callers may change it freely.
 */
package com.zalvevio.smoketest.registration;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.smoketest.framework.SmokeTest;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.smoketest.DeNovoSmokeTest;
import com.zalvevio.smoketest.ReadMappingSmokeTest;
import com.zalvevio.smoketest.TagCountSmokeTest;

import java.util.ArrayList;
import java.util.List;

@ClcObfuscationExclude
public class GenomicsSmokeTests
{
	public static List<SmokeTest> getTests(ApplicationContext context)
	{
		List<SmokeTest> result = new ArrayList<>();
		result.add(new DeNovoSmokeTest(context));
		result.add(new ReadMappingSmokeTest(context));
		result.add(new TagCountSmokeTest(context));
		return result;
	}
}
