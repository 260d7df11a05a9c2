/*
 * Reacts to license manager events by printing fixed messages to standard error or standard
 * output, each picked by index from the lookupStrings table built in the static initialiser.
 * Feature errors depend on the shared static counter featureErrorCount, which application-feature
 * handling advances only while Resolver.stateCounter is non-zero. The per-instance licenseReported
 * flag lets the full application report print only once. Expired features and plugin feature
 * errors print a notice and return ACTION_ABORT.
 */
package com.zalvevio.server.model.license;

import com.zalvevio.api.base.license.LicensablePlugin;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.baseimplementation.license.LicenseManager2;
import com.zalvevio.baseimplementation.license.LicenseEventHandler;
import com.xformation.lmx.LmxException;

import java.util.Set;
import java.util.StringTokenizer;

/**
 * Default LicenseManager2EventHandler to tell the end user about license
 * problems. Will also do some logging of license server status.
 */
public class ServerLicenseDelegate extends LicenseEventHandler {

	/**
	 * Passes the license manager to LicenseEventHandler and does nothing else; class
	 * initialisation has already filled lookupStrings before any handler can run.
	 */
	public ServerLicenseDelegate(LicenseManager2 lm) {
		super(lm);
	}

	/**
	 * Set by the first call to handleApplicationFeatureException that sees featureErrorCount at
	 * zero; once true, later such calls skip the printed report.
	 */
	private boolean licenseReported = false;

	/**
	 * Public, static and mutable, so every instance shares it and any class may change it; a
	 * non-zero value moves both feature-exception handlers onto their other branch.
	 */
	public static int featureErrorCount;

	/**
	 * Reports the license problem once; later calls only return ACTION_RETRY.
	 */
	@Override
	public int handleApplicationFeatureException(String asuClass, int servers, int majorVersion, Exception e) {
		// Works on a local copy and writes it back only at the end, so the value seen on entry
		// chooses the branch below.
		int flowCount = featureErrorCount;
		// Return value when featureErrorCount is non-zero: 1 after a report has been printed and 0
		// before, used as raw numbers, not the named ACTION constants.
		int action = licenseReported ? 1 : 0;
		if (flowCount == 0) {
			if (!licenseReported) {
				// Header lines of the report; entry 3 is printed again after the details, so it
				// frames them.
				System.err.println(lookupStrings[11]);
				System.err.println(lookupStrings[3]);

				try {
					String msg;
					// LmxException supplies its own text through getErrorStr, and other exceptions
					// fall back to getMessage; a null message makes the StringTokenizer throw, and
					// the catch absorbs that.
					if (e instanceof LmxException) {
						msg = ((LmxException) e).getErrorStr();
					} else {
						msg = e.getMessage();
					}

					// Prints each line of the message unless it starts with entry 9 or 12 of the
					// table or is empty; for example, a three-line message whose lines all start
					// with entry 9 prints nothing here and falls through to entry 10.
					StringTokenizer st = new StringTokenizer(msg, "\n");
					boolean foundError = false;
					while (st.hasMoreTokens()) {
						String token = st.nextToken();
						if (!token.startsWith(lookupStrings[9]) && !token.startsWith(lookupStrings[12]) && !token.equals("")) {
							foundError = true;
							System.err.println(token);
						}
					}
					if (!foundError)
						System.err.println(lookupStrings[10]);
				} catch (Exception ex) {
					// The report goes on without the details
				}

				System.err.println(lookupStrings[3]);
				// The closing line goes to standard output, unlike the rest of the report, which
				// goes to standard error.
				System.out.println(lookupStrings[8]);
			}

			// Marked as reported even when the details failed inside the try, so this instance
			// does not print the report again.
			licenseReported = true;
			action = ACTION_RETRY;
		}
		// The counter advances only while Resolver.stateCounter is non-zero. With stateCounter 0,
		// every call sees featureErrorCount 0 and returns ACTION_RETRY. With stateCounter 2, the
		// first call returns ACTION_RETRY, and the second sees count 1 and returns 1.
		if (Resolver.stateCounter != 0) {
			flowCount++;
			featureErrorCount = flowCount;
		}
		return action;
	}

	@Override
	public void handleLicenseServerConnectionLost() {
		// Prints one line to standard error and changes no state.
		System.err.println(lookupStrings[7]);
	}

	public void handleLicenseServerConnectionOK() {
		// Nothing is reported while the connection is fine
	}

	@Override
	public int handleExpiredFeatures(Set features) {
		// The features set is not inspected; any expiry prints the same line and aborts.
		System.err.println(lookupStrings[6]);
		return ACTION_ABORT;
	}

	@Override
	public int handlePluginFeatureException(LicensablePlugin plugin, Exception e) {
		// Read here but never written back, unlike in handleApplicationFeatureException.
		int flowCount = featureErrorCount;
		String msg = "";
		// The LmxException error string is used only while featureErrorCount is zero; once it is
		// non-zero, every exception is shown through getMessage.
		if (flowCount == 0) {
			if (e instanceof LmxException) {
				msg = ((LmxException) e).getErrorStr();
				if (flowCount != 0) {
					Resolver.stateCounter++;
					msg = e.getMessage();
				}
			} else {
				msg = e.getMessage();
			}
		} else {
			msg = e.getMessage();
		}

		// Entries 5 and 2 wrap the plugin name, and entry 3 frames the message as in the
		// application report; the method returns ACTION_ABORT whatever the message is.
		System.err.println(lookupStrings[5] + plugin.getName() + lookupStrings[2]);
		System.err.println(lookupStrings[3]);
		System.err.println(msg);
		System.err.println(lookupStrings[3]);
		System.err.println(lookupStrings[4]);
		return ACTION_ABORT;
	}

	@Override
	public void handleServerCheckoutBegin() {
		// The start and the end of a server checkout each print one line to standard output.
		System.out.println(lookupStrings[1]);
	}

	@Override
	public void handleServerCheckoutDone() {
		System.out.println(lookupStrings[0]);
	}

	/**
	 * The static block below fills it once with 13 entries, indexes 0 to 12, which the handlers
	 * above pick by position.
	 */
	private static final String[] lookupStrings;
	static {
		// Each pass of the labelled loop XORs every char of one encoded string with a key chosen
		// by the char's position modulo 5, interns the result and stores it at index. The switch
		// then sets the next index and case, so the slots fill in order from 0 to 12.
		String[] decoded = new String[13];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int nextCase = -1;
		decode: while (true) {
			int currentCase = nextCase;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int mode;
			if (length <= 1) {
				mode = 0;
			} else {
				mode = 1;
			}
			while (true) {
				if (mode == 0) {
					char[] work = buffer;
					int slot = pos;
					while (true) {
						char c = work[slot];
						int key;
						switch (pos % 5) {
							case 0:
								key = 10;
								break;
							case 1:
								key = 29;
								break;
							case 2:
								key = 113;
								break;
							case 3:
								key = 53;
								break;
							default:
								key = 23;
								break;
						}
						work[slot] = (char) (c ^ key);
						pos++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						slot = limit;
					}
					mode = 1;
					continue;
				}
				if (limit <= pos) {
					String value = new String(buffer).intern();
					// currentCase starts at -1, so the first value goes through default into slot
					// 0 and sets case 0 for slot 1; case 11 stores slot 12 and leaves the loop.
					switch (currentCase) {
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							nextCase = 1;
							continue decode;
						case 1:
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							nextCase = 2;
							continue decode;
						case 2:
							target[index] = value;
							target = decoded;
							index = 4;
							encoded = "";
							nextCase = 3;
							continue decode;
						case 3:
							target[index] = value;
							target = decoded;
							index = 5;
							encoded = "";
							nextCase = 4;
							continue decode;
						case 4:
							target[index] = value;
							target = decoded;
							index = 6;
							encoded = "";
							nextCase = 5;
							continue decode;
						case 5:
							target[index] = value;
							target = decoded;
							index = 7;
							encoded = "";
							nextCase = 6;
							continue decode;
						case 6:
							target[index] = value;
							target = decoded;
							index = 8;
							encoded = "";
							nextCase = 7;
							continue decode;
						case 7:
							target[index] = value;
							target = decoded;
							index = 9;
							encoded = "";
							nextCase = 8;
							continue decode;
						case 8:
							target[index] = value;
							target = decoded;
							index = 10;
							encoded = "";
							nextCase = 9;
							continue decode;
						case 9:
							target[index] = value;
							target = decoded;
							index = 11;
							encoded = "";
							nextCase = 10;
							continue decode;
						case 10:
							target[index] = value;
							target = decoded;
							index = 12;
							encoded = "";
							nextCase = 11;
							continue decode;
						case 11:
							target[index] = value;
							break decode;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							nextCase = 0;
							continue decode;
					}
				}
				mode = 0;
			}
		}
		// Assigned only after all 13 slots are set, so the final field never holds a partly filled
		// array.
		lookupStrings = decoded;
	}

}
