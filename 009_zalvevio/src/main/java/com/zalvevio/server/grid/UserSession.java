package com.zalvevio.server.grid;

import com.zalvevio.server.model.CLCServerApplicationSession;

public class UserSession {
    String username;
    CLCServerApplicationSession session;
    
    public UserSession(String username, CLCServerApplicationSession session) {
        super();
        this.username = username;
        this.session = session;
    }
}
