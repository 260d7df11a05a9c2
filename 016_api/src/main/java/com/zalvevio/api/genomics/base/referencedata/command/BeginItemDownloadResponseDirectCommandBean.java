/*
 * Carries the token and response type of a started reference data item download. It is a bean with
 * a no-argument constructor and setters, and it converts to and from
 * ReferenceDataItemDownloadResponse.
 */
package com.zalvevio.api.genomics.base.referencedata.command;

import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadResponse;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadResponse.ReferenceDataItemDownloadResponseType;

public class BeginItemDownloadResponseDirectCommandBean
{
    private String token;
    private ReferenceDataItemDownloadResponseType type;

    public BeginItemDownloadResponseDirectCommandBean()
    {
    }
    
    public BeginItemDownloadResponseDirectCommandBean(String token, ReferenceDataItemDownloadResponseType type)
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
    
    /**
     * Only the token and type are taken from the response.
     */
    public static BeginItemDownloadResponseDirectCommandBean fromResponse(ReferenceDataItemDownloadResponse response)
    {
        return new BeginItemDownloadResponseDirectCommandBean(response.getToken(), response.getType());
    }
    
    /**
     * Rebuilds the response through its dedicated factory from the two stored fields. A field left
     * unset after the no-argument constructor passes through as null.
     */
    public ReferenceDataItemDownloadResponse toResponse()
    {
        return ReferenceDataItemDownloadResponse.createOnlyToBeUsedByDirectCommandBean(token, type);
    }
    
}
