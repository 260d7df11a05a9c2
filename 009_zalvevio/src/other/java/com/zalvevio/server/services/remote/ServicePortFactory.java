/*
 * Builds JAX-WS client ports for the CLCServerApi SOAP service and wraps them in a ThinFacade. A
 * static initializer fills a ten-entry string table once, and every other method reads its
 * namespace, URL parts, request-context keys and error texts from it by index. createServiceFacade
 * calls createServicePort. That method builds the URL, opens the port with MTOM and attachment
 * streaming, and sets request-context values. Failures are turned into service exceptions. When
 * ThinFacade.skipRetry is set, each successful port creation increments the shared static
 * Resolver.counter.
 */
package com.zalvevio.server.services.remote;

import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.client.thin.model.exceptions.IncompatibleSoapApiException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.soap.CLCServerApi;
import com.sun.xml.ws.developer.StreamingAttachmentFeature;

import java.net.URL;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.MTOMFeature;

public class ServicePortFactory {
	/**
	 * Written once by the static initializer. Indices 0 and 1 form the QName, 2 and 6 feed error
	 * handling, 3, 4, 5 and 7 are request-context keys, and 8 and 9 wrap the service URL.
	 */
	private static final String[] strings;

    // Decodes the XOR-encoded string table, one entry per pass of the outer loop
    static {
        String[] decryptedValues = new String[10];
        String currentString = "";
        // Starting at -1 sends the first decoded value through the default branch, so it lands in
        // slot 0.
        int xorKey = -1;
        String[] targetArray = decryptedValues;
        int currentIndex = 0;
        char[] chars = null;
        int length = 0;
        boolean lengthCheck = false;

        decode:
        while (true) {
            // The step number is captured before decoding, because the switch at the end of this
            // pass reassigns xorKey for the next pass.
            int keyIndex = xorKey;
            chars = currentString.toCharArray();
            length = chars.length;
            int charIndex = 0;

            // a string of at most one character is decoded without checking its length first
            lengthCheck = length <= 1 || length > charIndex;

            while (true) {
                if (lengthCheck) {
                    char currentChar = chars[charIndex];
                    char xorValue = 0;

                    // The key repeats every five characters, so character 7 uses 7 % 5 = 2, which
                    // gives 81, and character 5 reuses 63.
                    switch (charIndex % 5) {
                        case 0:
                            xorValue = 63;
                            break;
                        case 1:
                            xorValue = 25;
                            break;
                        case 2:
                            xorValue = 81;
                            break;
                        case 3:
                            xorValue = 100;
                            break;
                        default:
                            xorValue = 81;
                            break;
                    }

                    // XOR with the same key is its own inverse, so applying the pattern once
                    // decodes each character in place.
                    chars[charIndex] = (char) (currentChar ^ xorValue);
                    charIndex++;
                    lengthCheck = length > charIndex;
                } else {
                    // The decoded text is interned, so equal strings share one instance.
                    String result = new String(chars).intern();
                    // Each case stores the result and then selects the next slot and step. The
                    // chain runs step -1 to slot 0, step 0 to slot 1, and so on up to step 8,
                    // which fills slot 9.
                    switch (keyIndex) {
                        case 0:
                            targetArray[currentIndex] = result;
                            currentString = "";
                            targetArray = decryptedValues;
                            currentIndex = 2;
                            xorKey = 1;
                            break;
                        case 1:
                            targetArray[currentIndex] = result;
                            currentString = "";
                            targetArray = decryptedValues;
                            currentIndex = 3;
                            xorKey = 2;
                            break;
                        case 2:
                            targetArray[currentIndex] = result;
                            currentString = "";
                            targetArray = decryptedValues;
                            currentIndex = 4;
                            xorKey = 3;
                            break;
                        case 3:
                            targetArray[currentIndex] = result;
                            currentString = "";
                            targetArray = decryptedValues;
                            currentIndex = 5;
                            xorKey = 4;
                            break;
                        case 4:
                            targetArray[currentIndex] = result;
                            currentString = "";
                            targetArray = decryptedValues;
                            currentIndex = 6;
                            xorKey = 5;
                            break;
                        case 5:
                            targetArray[currentIndex] = result;
                            currentString = "";
                            targetArray = decryptedValues;
                            currentIndex = 7;
                            xorKey = 6;
                            break;
                        case 6:
                            targetArray[currentIndex] = result;
                            currentString = "";
                            targetArray = decryptedValues;
                            currentIndex = 8;
                            xorKey = 7;
                            break;
                        case 7:
                            targetArray[currentIndex] = result;
                            currentString = "";
                            targetArray = decryptedValues;
                            currentIndex = 9;
                            xorKey = 8;
                            break;
                        case 8:
                            targetArray[currentIndex] = result;
                            // Leaves both loops once the tenth entry is stored.
                            break decode;
                        default:
                            targetArray[currentIndex] = result;
                            currentString = "";
                            targetArray = decryptedValues;
                            currentIndex = 1;
                            xorKey = 0;
                            break;
                    }
                    // Leaves the inner loop so the outer loop loads the next source string with
                    // the updated step.
                    break;
                }
            }
        }
        strings = decryptedValues;
    }

    private static CLCServerClient createClient(String url) throws Exception {
		URL url_ = new URL(url);
		// The QName takes strings[1] as its namespace URI and strings[0] as its local part.
		return new CLCServerClient(url_, new QName(strings[1], strings[0]));
	}
	
	/**
	 * Has an empty body and no effect; createServicePort calls it before building the URL.
	 */
	private static void noop() {
		
	}

	/**
	 * Any ServiceException from createServicePort propagates before the credentials are used.
	 */
	public static ThinFacade createServiceFacade(String serverUrl, String servicePath, String username, String password)
			throws ServiceException {
		CLCServerApi clcServerApi = createServicePort(serverUrl, servicePath);
		ThinFacade thinFacade = new ThinFacade(username, password, clcServerApi);
		return thinFacade;
	}

	public static CLCServerApi createServicePort(String serverUrl, String servicePath) throws ServiceException {
		CLCServerApi servicePort;
		try {
			noop();
			String url = buildServiceUrl(serverUrl, servicePath);
			MTOMFeature mtomFeature = new MTOMFeature();
			// The arguments are no spool directory, eager parsing enabled, and a 4000000-byte
			// memory threshold for streamed attachments.
			StreamingAttachmentFeature streamingAttachmentFeature = new StreamingAttachmentFeature(null, true, 4000000L);
			servicePort = createClient(url).getCLCScienceServerPort(mtomFeature, streamingAttachmentFeature);

			// The port is cast to BindingProvider to reach its per-port request context.
			Map<String, Object> requestContext = ((BindingProvider) servicePort).getRequestContext();

			requestContext.put(strings[4], Boolean.TRUE);

			int sizeValue = 8192;
			requestContext.put(strings[3], sizeValue);
			// 2 * 60 * 1000 evaluates to 120000. The value stored under strings[7] below is the
			// same.
			int firstDuration = 2 * 60 * 1000;
			requestContext.put(strings[5], firstDuration);
			int secondDuration = 2 * 60 * 1000;
			requestContext.put(strings[7], secondDuration);

		} catch (Error e) {
			try {
				if (!ThinFacade.skipRetry) {
					String errorMessage = e.getMessage();
					if (errorMessage != null && !ThinFacade.skipRetry) {
						// When retries are not skipped and the message contains strings[6], the
						// Error becomes an IncompatibleSoapApiException that carries it as its
						// cause.
						if (errorMessage.indexOf(strings[6]) > -1) {
							throw new IncompatibleSoapApiException(e);
						}
					}
				}
			} catch (Error ex) {
				throw ex;
			}
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e, strings[2] + serverUrl + "" + servicePath + "");
		}
		if (ThinFacade.skipRetry) {
			Resolver.counter++;
		}
		return servicePort;
	}

	private static String buildServiceUrl(String serverUrl, String servicePath) {
		// Joins strings[8], the server URL, the service path and strings[9] with no separator
		// added, so callers must supply any slashes themselves.
		return strings[8] + serverUrl + "" + servicePath + strings[9];
	}
}
