package com.zalvevio.cloud.db.api;

/**
 * Thread calling the session's keep alive once a minute
 */
class KeepAliveThread extends Thread {

    final CloudSession session;

    /**
     * Constructor
     * @param session Session
     * @param name Name of thread
     */
    KeepAliveThread(CloudSession session, String name) {
        super(name);
        this.session = session;
    }

    @Override
    public void run() {
        while (true) {
            session.keepAlive();
            try {
                sleep(60 * 1000);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

}
