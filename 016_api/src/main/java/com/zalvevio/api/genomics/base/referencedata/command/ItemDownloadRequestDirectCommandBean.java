/*
 * Mirrors a reference data item download request as a mutable bean holding a URL, MD5 sum, path,
 * target name and location. fromRequest and toRequest move these five fields across in the same
 * order. The no-argument constructor and setters let the bean be filled field by field before
 * toRequest is called.
 */
package com.zalvevio.api.genomics.base.referencedata.command;

import com.zalvevio.api.clc.referencedata.ReferenceDataLocation;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadRequest;

public class ItemDownloadRequestDirectCommandBean
{
    private String url;
    private String md5sum;
    private String path;
    private String targetName;
    
    private ReferenceDataLocation location;
    
    public ItemDownloadRequestDirectCommandBean()
    {
    }
    /**
     * Parameter order is url, md5sum, path, targetName, location, and fromRequest relies on it.
     */
    public ItemDownloadRequestDirectCommandBean(String url,
            String md5sum,
            String path,
            String targetName, 
            ReferenceDataLocation location)
    {
        super();
        this.url = url;
        this.md5sum = md5sum;
        this.path = path;
        this.targetName = targetName;
        this.location = location;
    }
    public String getUrl()
    {
        return url;
    }
    public void setUrl(String url)
    {
        this.url = url;
    }
    public String getMd5sum()
    {
        return md5sum;
    }
    public void setMd5sum(String md5sum)
    {
        this.md5sum = md5sum;
    }
    public String getPath()
    {
        return path;
    }
    public void setPath(String path)
    {
        this.path = path;
    }
    public String getTargetName()
    {
        return targetName;
    }
    public void setTargetName(String targetName)
    {
        this.targetName = targetName;
    }
    
    
    public ReferenceDataLocation getLocation()
    {
        return location;
    }
    
    public void setLocation(ReferenceDataLocation location)
    {
        this.location = location;
    }
    public static ItemDownloadRequestDirectCommandBean fromRequest(ReferenceDataItemDownloadRequest request)
    {
        return new ItemDownloadRequestDirectCommandBean(request.getUrl(), request.getMd5sum(), request.getPath(),request.getTargetName(), request.getLocation());
    }
    
    /**
     * Passes the fields to the request constructor in the order url, md5sum, path, targetName,
     * location. Four of these are strings, so a reordering in either constructor still compiles
     * but silently swaps values unless it is matched here.
     */
    public ReferenceDataItemDownloadRequest toRequest()
    {
        return new ReferenceDataItemDownloadRequest(url, md5sum, path, targetName, location);
    }
}
