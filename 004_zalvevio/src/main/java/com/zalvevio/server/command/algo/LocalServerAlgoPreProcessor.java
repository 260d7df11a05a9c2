/*
 * Declares a local command add-on with a single preProcess hook that is handed an Algo instance.
 */
package com.zalvevio.server.command.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.server.command.localaddon.LocalCommandAddOn;

public interface LocalServerAlgoPreProcessor extends LocalCommandAddOn{
	public void preProcess(Algo algo);
}
