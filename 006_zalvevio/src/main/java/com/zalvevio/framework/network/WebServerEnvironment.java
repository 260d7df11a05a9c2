/*
 * Holds a host name fixed at creation, built through create or by subclasses through the protected
 * constructor.
 */
package com.zalvevio.framework.network;

public class WebServerEnvironment
{

    private String hostName;

    protected WebServerEnvironment(String hostName)
    {
        this.hostName = hostName;
    }

    public static WebServerEnvironment create(String hostName)
    {
        return new WebServerEnvironment(hostName);
    }

    public String getHostName()
    {
        return hostName;
    }
}
