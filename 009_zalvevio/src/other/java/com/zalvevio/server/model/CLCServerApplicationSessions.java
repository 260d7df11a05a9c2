/*
 * Keeps server application sessions in a string-keyed map and records one start-up exception for
 * later retrieval. The map is created as a synchronized HashMap on first use by any accessor,
 * through getOrCreateSessionMap. Lookup by HTTP session id takes a snapshot array of all sessions
 * and returns the first that reports holding that id.
 */
package com.zalvevio.server.model;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"NullableProblems"})
public class CLCServerApplicationSessions {
    // Null until getOrCreateSessionMap first runs; every method reaches the map only through that
    // method.
    private Map<String,CLCServerApplicationSession> sessionMap ;
    private Exception severeApplicationInitializationError;

    public CLCServerApplicationSessions(){
    }

    /**
     * Stores the session in the session map under the specified key
     */
    public CLCServerApplicationSession putUserApplicationSession(String key, CLCServerApplicationSession session){
        Map<String, CLCServerApplicationSession> sessionMap = getOrCreateSessionMap();
        // Returns the session previously stored under the key, or null if there was none.
        CLCServerApplicationSession previous = sessionMap.put(key,session);
        return previous;
    }

    public CLCServerApplicationSession getUserApplicationSession(String sessionKey){
        Map<String, CLCServerApplicationSession> sessionMap = getOrCreateSessionMap();
        CLCServerApplicationSession session = null;
        session = sessionMap.get(sessionKey);
        return session;
    }

    // Linear scan over a snapshot; returns null when nothing matches, including when no sessions
    // are stored. If two sessions hold the same id, HashMap iteration order decides which one is
    // returned.
    public CLCServerApplicationSession getUserApplicationSessionFromHttpSessionId(String httpSessionId){
        CLCServerApplicationSession applicationSession = null;
        CLCServerApplicationSession[] applicationSessions = getUserApplicationSessions();
        for (CLCServerApplicationSession session : applicationSessions) {
            if(session.containsUserCLCServerHttpSessionFromId(httpSessionId)){
              applicationSession = session;
              break;
            }
        }
        return applicationSession;

    }
    public CLCServerApplicationSession[] getUserApplicationSessions(){
        Map<String, CLCServerApplicationSession> sessionMap = getOrCreateSessionMap();
        CLCServerApplicationSession[] userApplicationSessions;
        synchronized (sessionMap) {  // iterating the values of a synchronized map requires holding its lock
            Collection<CLCServerApplicationSession> values = sessionMap.values();
            // Copying into an array lets callers iterate after the lock is released; the
            // zero-length array only supplies the element type, and toArray allocates one of the
            // right size.
            userApplicationSessions = values.toArray(new CLCServerApplicationSession[0]);
        }
        return userApplicationSessions;
    }

    public CLCServerApplicationSession removeUserApplicationSessions(String sessionKey){
        Map<String, CLCServerApplicationSession> sessionMap = getOrCreateSessionMap();
        // Returns the removed session, or null if the key was absent.
        return sessionMap.remove(sessionKey);
    }

    private Map<String,CLCServerApplicationSession> getOrCreateSessionMap(){
        Map<String, CLCServerApplicationSession> sessionMap = this.sessionMap;
        if (sessionMap==null){
          this.sessionMap = Collections.synchronizedMap(new HashMap<String, CLCServerApplicationSession>());
          sessionMap = this.sessionMap;
        }
        return sessionMap;

   }

    // Nothing here clears the stored exception except passing null.
    public void setSevereApplicationInitializationError(Exception severeApplicationInitializationError) {
      this.severeApplicationInitializationError= severeApplicationInitializationError;
    }
    public Exception getSevereApplicationInitializationError() {
      return severeApplicationInitializationError;
    }

}
