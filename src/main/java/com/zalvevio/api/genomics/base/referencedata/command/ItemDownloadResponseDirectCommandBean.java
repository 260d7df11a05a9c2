package com.zalvevio.api.genomics.base.referencedata.command;

import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadResponse.ReferenceDataItemDownloadResponseType;

/**
 * Bean form of the outcome of a download that runs to its end in one call: the token of the
 * download and how the request was met.
 */
public class ItemDownloadResponseDirectCommandBean
{
    private String token;
    private ReferenceDataItemDownloadResponseType type;

    public ItemDownloadResponseDirectCommandBean()
    {
    }

    public ItemDownloadResponseDirectCommandBean(String token, ReferenceDataItemDownloadResponseType type)
    {
        super();
        this.token = token;
        this.type = type;
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public ReferenceDataItemDownloadResponseType getType()
    {
        return type;
    }

    public void setType(ReferenceDataItemDownloadResponseType type)
    {
        this.type = type;
    }
}
