/*
 * Holds the details of one server-side HTTP session as plain mutable properties: ids, user,
 * timeout, creation time, admin flag, client and server addresses, and a map of client context.
 * createClientSession copies every one of these into a new CLCClientSession except the logout
 * flag. equals and hashCode both use all thirteen instance fields. toString joins them with
 * separator strings from a table built once at class load by decode.
 */
package com.zalvevio.server.model;

import com.zalvevio.client.thin.model.CLCClientSession;

import java.util.HashMap;

public class CLCServerHttpSession {
    private String sessionId;
    private String userName;
    private String userEmail;

    private int userSessionTimeOutSeconds;
    /**
     * equals compares this exactly, and hashCode folds its high and low 32 bits together.
     */
    private long creationTimeMiliSeconds;

    private boolean admin;
    /**
     * The setter stores the given map itself and the getter returns it, so a caller's later edits
     * change this object's state and its hash code.
     */
    private HashMap<String,String> clientSessionContext;
    /**
     * Starts false; it is the only field createClientSession does not copy.
     */
    private boolean userLogout = false;
    private String clientIpAddress;
    private boolean gwtContext;  //True if part of a GWT session
    private String clientHost;
    private String serverName;
    private int serverPort;
    /**
     * Separator table for toString, filled once in the static block below; toString uses each of
     * its thirteen indices once, in a fixed order that is not sequential.
     */
    private final static String[] lookupStrings;

    static {
        // Each entry is decoded once at class load; the array length bounds the indices toString
        // may use.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", ""};
        lookupStrings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            lookupStrings[index] = decode(encoded[index]);
        }
    }

    // XOR-decodes a string with a repeating five-value key
    private static String decode(String encoded) {
        // Works on a copy of the characters, so the input is left unchanged. Each character is
        // XORed with the key for its position mod 5: positions 0, 5 and 10 use 88, positions 4 and
        // 9 use 71. XOR with the same key twice restores the character.
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        // Interning lets equal results share a single String instance.
        return new String(chars).intern();
    }

    /**
     * The raw HashMap type lets a caller store a map whose keys or values are not Strings, despite
     * the field's declared type.
     */
    public HashMap getClientSessionContext() {
        return clientSessionContext;
    }

    public void setClientSessionContext(HashMap sessionContext) {
        this.clientSessionContext = sessionContext;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }


    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getCreationTimeMiliSeconds() {
        return creationTimeMiliSeconds;
    }

    public void setCreationTimeMiliSeconds(long creationTimeMiliSeconds) {
        this.creationTimeMiliSeconds = creationTimeMiliSeconds;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getUserSessionTimeOutSeconds() {
        return userSessionTimeOutSeconds;
    }

    public void setUserSessionTimeOutSeconds(int userSessionTimeOutSeconds) {
        this.userSessionTimeOutSeconds = userSessionTimeOutSeconds;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    /**
     * Builds a new client object on each call, passing along the same context map reference that
     * getClientSessionContext returns.
     */
    public CLCClientSession createClientSession() { //NOPMD return type
        CLCClientSession clientSession = new CLCClientSession();
        clientSession.setCreationTimeMiliSeconds(getCreationTimeMiliSeconds());
        clientSession.setSessionId(getSessionId());
        clientSession.setUserSessionTimeOutSeconds(getUserSessionTimeOutSeconds());
        clientSession.setUsername(getUserName());
        clientSession.setUserEmail(getUserEmail());
        clientSession.setAdmin(isAdmin());
        clientSession.setSessionContext(getClientSessionContext());
        clientSession.setClientIpAddress(getClientIpAddress());
        clientSession.setGwtContext(isGwtContext());
        clientSession.setClientHost(getClientHost());
        clientSession.setServerName(getServerName());
        clientSession.setServerPort(getServerPort());
        return clientSession;
    }

    public boolean isUserLogout() {
        return userLogout;
    }

    public void setUserLogout(boolean userLogout) {
        this.userLogout = userLogout;
    }

    public void setClientIpAddress(String ipAddress) {
        this.clientIpAddress = ipAddress;
    }

    public String getClientIpAddress() {
        return clientIpAddress;
    }

    public boolean isGwtContext() {
        return gwtContext;
    }

    public void setGwtContext(boolean gwtContext) {
        this.gwtContext = gwtContext;
    }

    public void setClientHost(String clientHost) {
        this.clientHost = clientHost;
    }

    public String getClientHost() {
        return clientHost;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int server) {
        this.serverPort = server;
    }

    /**
     * Combines all thirteen fields in the standard 31-multiplier pattern: null counts as 0, true
     * as 1231 and false as 1237. Every field is mutable, so an instance changed while it is a key
     * in a hash-based collection will no longer be found under its old hash.
     */
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = 31 * result + (this.clientHost == null ? 0 : this.clientHost.hashCode());
        result = 31 * result + (this.clientIpAddress == null ? 0 : this.clientIpAddress.hashCode());
        result = 31 * result + (this.clientSessionContext == null ? 0 : this.clientSessionContext.hashCode());
        // Folds the long into an int by XORing its two halves. For example, 0x1_0000_0002 shifted
        // right by 32 gives 1, and XORing that with the full value and casting to int gives 3.
        result = 31 * result + (int)(this.creationTimeMiliSeconds ^ this.creationTimeMiliSeconds >>> 32);
        result = 31 * result + (this.admin ? 1231 : 1237);
        result = 31 * result + (this.gwtContext ? 1231 : 1237);
        result = 31 * result + (this.userLogout ? 1231 : 1237);
        result = 31 * result + (this.serverName == null ? 0 : this.serverName.hashCode());
        result = 31 * result + this.serverPort;
        result = 31 * result + (this.sessionId == null ? 0 : this.sessionId.hashCode());
        result = 31 * result + (this.userEmail == null ? 0 : this.userEmail.hashCode());
        result = 31 * result + (this.userName == null ? 0 : this.userName.hashCode());
        result = 31 * result + this.userSessionTimeOutSeconds;
        return result;
    }

    /**
     * The check for the same runtime class means a subclass instance never equals a plain one. The
     * fields compared are the same thirteen that hashCode uses, so equal objects have equal
     * hashes.
     */
    public boolean equals(Object obj) {
        if(this==obj){
            return true;
        }
        if(obj==null){
            return false;
        }
        if(this.getClass()!= obj.getClass()){
           return false;
        }
        final CLCServerHttpSession other = (CLCServerHttpSession)obj;
        // Each reference field is compared null-safely: two nulls match, and a null never matches
        // a non-null.
        if(this.clientHost == null){
            if(other.clientHost != null){
               return false;
            }
        }else{
            if(!this.clientHost.equals(other.clientHost)){
               return false;
            }
        }
        if(this.clientIpAddress ==null){
            if(other.clientIpAddress != null){
               return false;
            }
        }else{
            if(!this.clientIpAddress.equals(other.clientIpAddress)){
               return false;
            }
        }
        if(this.clientSessionContext ==null){
            if(other.clientSessionContext != null){
               return false;
            }
        }else{
            if(!this.clientSessionContext.equals(other.clientSessionContext)){
               return false;
            }
        }
        // Together the two comparisons reject any difference, leaving only exact equality of
        // creation times.
        if(this.creationTimeMiliSeconds < other.creationTimeMiliSeconds){
               return false;
        }else if(this.creationTimeMiliSeconds > other.creationTimeMiliSeconds){
               return false;
        }
        if(this.admin != other.admin){
           return false;
        }
        if(this.gwtContext != other.gwtContext){
           return false;
        }
        if(this.userLogout != other.userLogout){
           return false;
        }
        if(this.serverName ==null){
            if(other.serverName != null){
               return false;
            }
        }else{
            if(!this.serverName.equals(other.serverName)){
               return false;
            }
        }
        if(this.serverPort != other.serverPort){
           return false;
        }
        if(this.sessionId == null){
            if(other.sessionId != null){
               return false;
            }
        }else if(!this.sessionId.equals(other.sessionId)){
           return false;
        }
        if(this.userEmail == null){
            if(other.userEmail != null){
               return false;
            }
        }else if(!this.userEmail.equals(other.userEmail)){
           return false;
        }
        if(this.userName == null){
            if(other.userName != null){
               return false;
            }
        }else if(!this.userName.equals(other.userName)){
           return false;
        }
        if(this.userSessionTimeOutSeconds != other.userSessionTimeOutSeconds){
           return false;
        }
        return true;
    }

    public String toString() {

       // Each field follows its own fixed index into lookupStrings, so reordering fields here must
       // keep each one paired with its index. String concatenation prints null fields as "null"
       // and prints the context map through its own toString.
       return lookupStrings[3]+sessionId+lookupStrings[2]+userName+lookupStrings[1]+userEmail+
                          lookupStrings[6]+userSessionTimeOutSeconds+lookupStrings[7]+creationTimeMiliSeconds+
                          lookupStrings[11]+admin+lookupStrings[10]+clientSessionContext+lookupStrings[9]+userLogout+
                          lookupStrings[4]+clientIpAddress+lookupStrings[0]+gwtContext+lookupStrings[8]+clientHost+
                          lookupStrings[5]+serverName+lookupStrings[12]+serverPort+"";
   }

}
