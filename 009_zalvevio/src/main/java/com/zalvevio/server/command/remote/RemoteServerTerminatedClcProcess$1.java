/*
 * A named worker thread that, once started, runs the enclosing process's runBackgroundTask on its
 * own thread.
 */
package com.zalvevio.server.command.remote;

class RemoteServerTerminatedClcProcess$1 extends Thread {
    final RemoteServerTerminatedClcProcess this$0;

    RemoteServerTerminatedClcProcess$1(final RemoteServerTerminatedClcProcess remoteServerTerminatedClcProcess, final String name) {
        super(name);
        this.this$0 = remoteServerTerminatedClcProcess;
    }

    @Override
    public void run() {
        // Thread.run does nothing when the thread has no Runnable target, so the real work is the
        // next call.
        super.run();
        this.this$0.runBackgroundTask();
    }
}
