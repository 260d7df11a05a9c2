/*
 * Pairs a process identifier with its application session; both fields are package-visible and set
 * only by the constructor.
 */
package com.zalvevio.server.grid;

import com.zalvevio.server.model.CLCServerApplicationSession;

public class UserSession {
    String processId;
    CLCServerApplicationSession applicationSession;
    
    public UserSession(String processId, CLCServerApplicationSession applicationSession) {
        super();
        this.processId = processId;
        this.applicationSession = applicationSession;
    }
}
