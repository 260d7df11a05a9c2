package com.zalvevio.server.tools;

import com.zalvevio.api.base.util.AlreadyStoppedException;
import com.zalvevio.api.base.util.ClcRunnable;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.base.util.ThreadFactories;

@ClcObfuscationExclude
public class ThreadTool {
	
    /**
     * Delegates to the shared ThreadFactories instance and passes its AlreadyStoppedException
     * through unchanged.
     */
    public static Thread createWatchedThread(ClcRunnable runnable, String threadName, boolean isDaemonThread) throws AlreadyStoppedException{
        return ThreadFactories.getInstance().createWatchedThread(runnable, threadName, isDaemonThread);
    }
}
