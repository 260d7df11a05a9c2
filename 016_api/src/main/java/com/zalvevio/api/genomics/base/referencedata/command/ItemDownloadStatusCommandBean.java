/*
 * Holds a snapshot of a reference data item download status as a plain bean implementing
 * ReferenceDataItemDownloadStatus, so code reading the interface can use it directly. fromStatus
 * copies the four getter values from any implementation, and the setters then change only this
 * bean.
 */
package com.zalvevio.api.genomics.base.referencedata.command;

import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadStatus;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadStatusType;

public class ItemDownloadStatusCommandBean implements ReferenceDataItemDownloadStatus
{
    /**
     * After the no-argument constructor, progress is 0 and the other three fields are null until
     * set.
     */
    private double progress;
    private ReferenceDataItemDownloadStatusType statusType;
    private String currentActivity;
    private String failedMessage;
    
    public ItemDownloadStatusCommandBean()
    {
        ;
    }
    
    public ItemDownloadStatusCommandBean(double progress, ReferenceDataItemDownloadStatusType statusType, String currentActivity, String failedMessage)
    {
        super();
        this.progress = progress;
        this.statusType = statusType;
        this.currentActivity = currentActivity;
        this.failedMessage = failedMessage;
    }
    
    @Override
    public double getProgress()
    {
        return progress;
    }
    
    @Override
    public ReferenceDataItemDownloadStatusType getStatusType()
    {
        return statusType;
    }
    
    @Override
    public String getCurrentActivity()
    {
        return currentActivity;
    }
    
    @Override
    public String getFailedMessage()
    {
        return failedMessage;
    }
    
    public void setProgress(double progress)
    {
        this.progress = progress;
    }
    
    public void setStatusType(ReferenceDataItemDownloadStatusType statusType)
    {
        this.statusType = statusType;
    }
    
    public void setCurrentActivity(String currentActivity)
    {
        this.currentActivity = currentActivity;
    }
    
    public void setFailedMessage(String failedMessage)
    {
        this.failedMessage = failedMessage;
    }
    
    /**
     * Reads progress, status type, current activity and failed message once each, in that order.
     * It passes them to the four-argument constructor, whose parameter order must stay in step.
     */
    public static ItemDownloadStatusCommandBean fromStatus(ReferenceDataItemDownloadStatus status)
    {
        return new ItemDownloadStatusCommandBean(status.getProgress(), status.getStatusType(), status.getCurrentActivity(), status.getFailedMessage());
    }
    
}
