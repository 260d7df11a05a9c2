/*
 * Carries an ignore marker, yet runTest returns a failure, so any execution of this test shows up
 * as a failed result.
 */
package com.zalvevio.smoketest;

import com.zalvevio.api.clc.smoketest.framework.IgnoreSmokeTest;
import com.zalvevio.api.clc.smoketest.framework.SmokeTest;
import com.zalvevio.api.clc.smoketest.framework.SmokeTestResult;

@IgnoreSmokeTest(reason = "Test should be Ignored")
public class IgnoredSmokeTest
	implements SmokeTest
{
	@Override
	public String getName()
	{
		return "SmokeTest Self Test";
	}

	@Override
	public SmokeTestResult runTest() throws Throwable
	{
		return SmokeTestResult.fail("Test should not have been executed");
	}
}
