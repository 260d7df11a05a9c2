package com.zalvevio.api.genomics.base.referencedata.command;

import java.util.Collection;

/**
 * Asks for the status of several downloads at once, each named by its token.
 */
public class ItemDownloadsPollRequestDirectCommandBean
{
    private Collection<String> tokens;

    public ItemDownloadsPollRequestDirectCommandBean()
    {
    }

    public ItemDownloadsPollRequestDirectCommandBean(Collection<String> tokens)
    {
        super();
        this.tokens = tokens;
    }

    public Collection<String> getTokens()
    {
        return tokens;
    }

    public void setTokens(Collection<String> tokens)
    {
        this.tokens = tokens;
    }
}
