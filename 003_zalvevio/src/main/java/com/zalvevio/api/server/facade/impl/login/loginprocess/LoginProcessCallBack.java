/*
 * Receives the outcome of a login process: either the failure exception, or the resulting client
 * session with its nonce and security warnings.
 */
package com.zalvevio.api.server.facade.impl.login.loginprocess;

import com.zalvevio.api.server.facade.model.SecurityWarnings;
import com.zalvevio.client.thin.model.CLCClientSession;

public interface LoginProcessCallBack {

	void loginProcessFailed(Exception ex);

	void loginProcessSucceeded(CLCClientSession result, String nonce,
			SecurityWarnings warnings);

}
