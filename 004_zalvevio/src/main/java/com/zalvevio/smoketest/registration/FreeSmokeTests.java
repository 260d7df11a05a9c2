/*
 * Each call returns a new ArrayList holding a single IgnoredSmokeTest, so callers can change the
 * list without affecting later calls.
 */
package com.zalvevio.smoketest.registration;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.smoketest.framework.SmokeTest;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.smoketest.IgnoredSmokeTest;

import java.util.ArrayList;
import java.util.List;

@ClcObfuscationExclude
public class FreeSmokeTests
{
	public static List<SmokeTest> getTests(ApplicationContext context)
	{
		List<SmokeTest> result = new ArrayList<>();
		result.add(new IgnoredSmokeTest());
		return result;
	}
}
