/*
 * Background thread that, once a second, evicts every key in the session's lastAccess map whose
 * last access is more than 20 seconds old. For each such key it calls the session provider's evict
 * and then drops the key from the map.
 */
package com.zalvevio.cloud.db.api;

import java.util.ArrayList;
import java.util.List;

class ExpiryWatcher extends Thread {

    final CloudSession session;

    ExpiryWatcher(CloudSession session) {
        super();
        this.session = session;
    }

    @Override
    public void run() {
        // Interrupts are swallowed, so the loop never exits.
        while (true) {
            try {
                Thread.sleep(1000);
                long time = System.currentTimeMillis();
                List<String> evictList = new ArrayList<String>();
                synchronized (session.lastAccess) {
                    for (String key : session.lastAccess.keySet()) {
                        Long last = session.lastAccess.get(key);
                        // Strictly greater: with last at 10000 ms, a time of 30000 ms is exactly
                        // 20000 and the key stays, while 30001 evicts it.
                        if (time - last > 1000 * 20) {
                            try {
                                // An eviction failure is ignored and the key is still removed from
                                // the map.
                                session.getProvider().evict(key);
                            } catch (Exception e) {
                            }
                            evictList.add(key);
                        }
                    }
                }
                // Removal happens after the scan so the key set is not changed while it is being
                // iterated.
                for (String key : evictList) {
                    synchronized (session.lastAccess) {
                        session.lastAccess.remove(key);
                    }
                }
            } catch (InterruptedException e) {
            }
        }

    }
}
