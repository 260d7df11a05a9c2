/*
 * Reports licensing events on the console, sending problems to standard error and progress
 * messages to standard output. No handler takes any other action, and every handler that returns a
 * code returns 2.
 */
package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.license.LicensablePlugin;
import com.xformation.lmx.LmxException;

import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class DebugResolver
		extends LmxInterfaceDelegate
{

	public DebugResolver(LmxCenter center)
	{
		super(center);
	}

	@Override
	public int handleApplicationFeatureException(String featureName, int majorVersion, int minorVerison, Exception e)
	{
		err("LICENSE ISSUE: Application License Exception with the following message(s):");
		err("-------------");
		try
		{
			String msg = e.getMessage();
			// For an LmxException, the library's own error string replaces the generic exception
			// message.
			if (e instanceof LmxException)
			{
				LmxException lmxe = (LmxException) e;
				msg = lmxe.getErrorStr();
			}
			// Each line of the message is printed except known boilerplate lines and empty ones.
			// If nothing remains, a generic "License not found." line is printed instead.
			StringTokenizer t = new StringTokenizer(msg, "\n");
			boolean actualErrorSeen = false;
			while (t.hasMoreTokens())
			{
				String token = t.nextToken();
				if (!token.equals("For further information go to http://www.x-formation.com") &&
						!token.equals("LM-X Error:") &&
						!token.equals(""))
				{
					actualErrorSeen = true;
					err(token);
				}
			}
			if (!actualErrorSeen)
			{
				err("License not found.");
			}
		}
		catch (Exception e2)
		{
			// A null message makes the StringTokenizer throw; the stack trace is printed here and
			// the closing separator below still appears.
			e2.printStackTrace();
		}

		err("-------------");

		return 2;
	}

	@Override
	public void handleLicenseServerConnectionLost()
	{
		err("LICENSE ISSUE: License Server Connection Lost");
	}

	public void handleLicenseServerConnectionOK()
	{
	}

	@Override
	public int handleExpiredFeatures(Set<LicenseFeature> expiredFeatures)
	{
		err("LICENSE ISSUE: Handle expired features");
		return 2;
	}

	@Override
	public void handleFeatureNearingExpiration(LicenseFeature feature, String featureName, List<LicenseFeature> additionalFeatures)
	{
		out(featureName + " will expire in: " + feature.getExpireString());
	}

	@Override
	public int handlePluginFeatureException(LicensablePlugin plugin, Exception e)
	{
		// Unlike the application handler, this prints the plugin message whole, with no line
		// filtering.
		String msg = e.getMessage();
		if (e instanceof LmxException)
		{
			LmxException lmxe = (LmxException) e;
			msg = lmxe.getErrorStr();
		}
		err("LICENSE ISSUE: Plugin License Exception with the following messages:");
		err("-------------");
		err(msg);
		err("-------------");
		err("The plugin will not be loaded.");

		return 2;
	}

	@Override
	public void handleServerCheckoutBegin()
	{
		out("LICENSE: Checking out a license from the license server...");
	}

	@Override
	public void handleServerCheckoutDone()
	{
		out("LICENSE: Done checking out license.");
	}

	@Override
	public void handleApplicationRemainingDays()
	{
		out("LICENSE: Reporting remaining days to user.");
	}


	private static void out(String str)
	{
		System.out.println(str);
	}

	private static void err(String str)
	{
		System.err.println(str);
	}

}
