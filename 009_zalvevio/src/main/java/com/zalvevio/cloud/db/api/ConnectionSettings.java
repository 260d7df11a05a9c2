package com.zalvevio.cloud.db.api;

/**
 * Data type specifying the settings used for connecting to a cloud storage.
 *
 */
public final class ConnectionSettings {
    private String username;
    private String url;
    private String clientId;
    private String clientSecret;
    private String apiKey;
    private String projectId;
    private boolean disabled = false;

    /**
     * Constructor
     */
    public ConnectionSettings() {
    }

    /**
     * Constructor
     * 
     * @param username Username
     * @param url  Url of server
     * @param projectId Project id
     * @param clientId Client id
     * @param clientSecret  Client secret
     * @param apiKey  Api key
     */
    public ConnectionSettings(String username, String url, String projectId, String clientId, String clientSecret, String apiKey) {
        this.username = username;
        this.url = url;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.apiKey = apiKey;
        this.projectId = projectId;
    }
    
    /**
     * Get username
     * 
     * @return Username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Set username
     * 
     * @param username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Get url
     * 
     * @return Url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set url
     * 
     * @param url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Get client id
     * 
     * @return Client id
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Set client id
     * 
     * @param clientId Client id
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Get client secret
     * 
     * @return Client secret
     */    
    public String getClientSecret() {
        return clientSecret;
    }

    /**
     * Set client secret
     * 
     * @param clientSecret Client secret
     */
    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    /**
     * Get api key
     * 
     * @return Api key
     */
    public String getApiKey() {
        return apiKey;
    }

    /**
     * Set api key
     * 
     * @param apiKey API key
     */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
    
    public String getProjectId() {
        return projectId;
    }

    /**
     * Set project id
     * 
     * @param projectId
     */
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    /**
     * Disable use of this connection
     */
    public void disable() {
        disabled = true;
    }

    /**
     * Is connection disabled
     * @return True if disabled
     */
    public boolean isDisabled() {
        return disabled;
    }

}
