/*
 * Signals a failed reference data item download service call. The Throwable constructor keeps only
 * the cause's message, not the cause itself.
 */
package com.zalvevio.api.genomics.base.referencedata.command;

import com.zalvevio.client.thin.model.exceptions.ServiceException;

public class ReferenceDataItemDownloadServiceException extends ServiceException
{
    private static final long serialVersionUID = 1L;
    
    public ReferenceDataItemDownloadServiceException(String message) 
    {
       super(message);
    }

    public ReferenceDataItemDownloadServiceException(Throwable cause) 
    {
        this(cause.getMessage());
    }
}
