package com.zalvevio.server.tools;

import com.zalvevio.api.base.util.AlreadyStoppedException;
import com.zalvevio.api.base.util.ClcRunnable;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.base.util.ThreadFactories;

@ClcObfuscationExclude
public class ThreadTool {
	
    /**
     * Delegates to the shared ThreadFactories instance, whose watched threads are restarted when
     * they crash, and passes its AlreadyStoppedException through unchanged. The thread is not
     * started.
     */
    public static Thread createWatchedThread(ClcRunnable runnable, String threadName, boolean isDaemonThread) throws AlreadyStoppedException{
        Thread thread = ThreadFactories.getInstance().startThread(runnable, threadName, true);
        thread.setDaemon(isDaemonThread);
        return thread;
    }
}
