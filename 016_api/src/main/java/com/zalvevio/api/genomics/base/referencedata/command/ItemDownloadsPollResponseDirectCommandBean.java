/*
 * Wraps the result of polling item downloads as a collection of pairs, each pairing a download
 * token with its ItemDownloadStatusCommandBean. The collection is stored and returned as given, so
 * the caller and the bean share it.
 */
package com.zalvevio.api.genomics.base.referencedata.command;

import java.util.Collection;

public class ItemDownloadsPollResponseDirectCommandBean
{
    private Collection<TokenAndStatus> tokenAndStatuses;
    
    /**
     * Both fields stay null until set when the no-argument constructor is used, and nothing here
     * checks that a token appears only once.
     */
    public static class TokenAndStatus
    {
        private String token;
        private ItemDownloadStatusCommandBean status;
        
        public TokenAndStatus()
        {
        }
        public TokenAndStatus(String token, ItemDownloadStatusCommandBean status)
        {
            super();
            this.token = token;
            this.status = status;
        }
        public String getToken()
        {
            return token;
        }
        public void setToken(String token)
        {
            this.token = token;
        }
        public ItemDownloadStatusCommandBean getStatus()
        {
            return status;
        }
        public void setStatus(ItemDownloadStatusCommandBean status)
        {
            this.status = status;
        }
        
        
    }

    public ItemDownloadsPollResponseDirectCommandBean()
    {
    }
    
    public ItemDownloadsPollResponseDirectCommandBean(
            Collection<TokenAndStatus> tokenAndStatuses)
    {
        super();
        this.tokenAndStatuses = tokenAndStatuses;
    }

    /**
     * Returns null when the no-argument constructor was used and no collection was set.
     */
    public Collection<TokenAndStatus> getTokenAndStatuses()
    {
        return tokenAndStatuses;
    }

    public void setTokenAndStatuses(Collection<TokenAndStatus> tokenAndStatuses)
    {
        this.tokenAndStatuses = tokenAndStatuses;
    }
    
    
    
}
