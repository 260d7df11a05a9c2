/*
 * Holds the address of a server, made of protocol, host, port and web application name, and builds
 * a CLCScienceServerService from the SOAP WSDL URL /<application>/CLCSOAPServices?wsdl on that
 * address. If no protocol was given, it first probes the host and port with
 * HttpUtils.testConnection and builds the URL from the protocol, host and port the probe reports.
 * If the probe fails, or a protocol was given, the URL is built from the stored fields, with http
 * as the default protocol. The service is built lazily on the first getService call and cached
 * after that. equals and hashCode cover all four fields.
 */
package com.zalvevio.api.clientserver.bridge;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.UriUtil;
import com.zalvevio.api.clientserver.tools.http.ConnectionTestResult;
import com.zalvevio.api.clientserver.tools.http.HttpUtils;
import com.zalvevio.api.clientserver.tools.http.MalformedRedirectURLException;
import com.zalvevio.api.clientserver.tools.http.MaxRedirectsException;
import com.zalvevio.api.clientserver.tools.http.UnknownProtocolException;
import com.zalvevio.api.clientserver.tools.http.UnknownResponseCode;
import com.zalvevio.api.server.facade.impl.service.CLCScienceServerService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

import org.slf4j.Logger;

public class ServerPort
{
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ServerPort.class);
  /**
   * This name is used whenever hostApplicationName is empty.
   */
  private static final String WEPAPPLICATION_NAME_DEFAULT = "CLCServer";
  /**
   * This protocol is used only on the fallback path, when no protocol was given.
   */
  private static final String PROTOCOL_DEFAULT = "http";

  /**
   * An empty protocol means "not given" and turns on the connection probe in createService; the
   * two-argument constructor passes "" for this field.
   */
  private String protocol;
  private String host;
  private String port;
  /**
   * An empty application name means "not given" and is replaced by the default; the two- and
   * three-argument constructors pass "".
   */
  private String hostApplicationName;

  private CLCScienceServerService service;

  /**
   * Leaves protocol empty, so the first getService call probes the connection to choose between
   * https and http.
   */
  public ServerPort(final String host, final String port)
  {
    init("", host, port, "");
  }

  public ServerPort(final String protocol, final String host, final String port)
  {
    init(protocol, host, port, "");
  }

  public ServerPort(final String protocol, final String host, final String port, final String hostApplicationName)
  {
    init(protocol, host, port, hostApplicationName);
  }

  private void init(final String protocol, final String host, final String port,
      final String hostApplicationName)
  {
    this.protocol = protocol;
    this.host = host;
    this.port = port;
    this.hostApplicationName = hostApplicationName;
  }


  /**
   * Get the CLCScienceServer service corresponding to the server port
   */
  public synchronized CLCScienceServerService getService() throws MalformedURLException
  {
    try
    {
      if(service == null)
      {
        service = createService();
      }
    }
    catch(final MalformedURLException e)
    {
      throw e;
    }
    return service;
  }

  private CLCScienceServerService createService() throws MalformedURLException
  {
    // For example, with an empty application name the URL ends in
    // "/CLCServer/CLCSOAPServices?wsdl".
    final String applicationName = hostApplicationName.isEmpty() ? WEPAPPLICATION_NAME_DEFAULT : hostApplicationName;
    if(protocol.isEmpty())
    { // create https or http URI
      try
      {
        // A port that is not a number makes Integer.parseInt throw NumberFormatException, which is
        // caught below and leads to the fallback URL.
        final ConnectionTestResult testedConnection = HttpUtils.testConnection(this.host, Integer.parseInt(this.port), false);
        // The URL is built from the probe's result and not from the stored fields, so it carries
        // the protocol, host and port that the connection test found.
        final String uriString = UriUtil.uriString(testedConnection.getProtocol(), testedConnection.getHost(), testedConnection.getPort()) + "/" + applicationName + "/CLCSOAPServices?wsdl";
        // The namespace and local name in the QName identify the service inside the WSDL.
        return new CLCScienceServerService(new URL(uriString), new QName("http://soap.zalvevio.com/", "CLCScienceServerService"));
      }
      catch(final NumberFormatException | MalformedRedirectURLException | IOException | UnknownProtocolException | UnknownResponseCode | MaxRedirectsException e)
      {
        // ok, it did not work to connect, we'll fall back and try to use a default, plain URI
        LOGGER.warn("Unable to check connect to host {} on port {}, fallback to default url", this.host,
            this.port, e);
      }
    }
    // fall back, try to create URI based on settings in this class
    try
    {
      // This local variable shadows the field. Reaching here with an empty field means the probe
      // failed, so plain http is used.
      final String protocol = this.protocol.isEmpty() ? PROTOCOL_DEFAULT : this.protocol;
      // Unlike the probe path, this path does not parse the port. An invalid URL string makes new
      // URL throw MalformedURLException, which goes up through getService.
      final String uriString = UriUtil.uriString(protocol, this.host, this.port) + "/" + applicationName + "/CLCSOAPServices?wsdl";
      return new CLCScienceServerService(new URL(uriString), new QName("http://soap.zalvevio.com/", "CLCScienceServerService"));
    }
    catch(final NumberFormatException e)
    {
      throw e;
    }
  }

  @Override
  public int hashCode()
  {
    // Each field is hashed with null as 0, using the same four fields that equals compares.
    final int prime = 31;
    int result = 1;
    result = prime * result + (host == null ? 0 : host.hashCode());
    result = prime * result + (hostApplicationName == null ? 0 : hostApplicationName.hashCode());
    result = prime * result + (port == null ? 0 : port.hashCode());
    result = prime * result + (protocol == null ? 0 : protocol.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj)
  {
    try
    {
      if(this == obj)
      {
        return true;
      }
    }
    catch(final NumberFormatException e)
    {
      throw e;
    }
    try
    {
      if(obj == null)
      {
        return false;
      }
    }
    catch(final NumberFormatException e)
    {
      throw e;
    }
    try
    {
      if(getClass() != obj.getClass())
      {
        return false;
      }
    }
    catch(final NumberFormatException e)
    {
      throw e;
    }
    final ServerPort other = (ServerPort) obj;
    try
    {
      // Each field is compared in turn, with two nulls counting as equal; the first field that
      // differs returns false.
      if(host == null)
      {
        try
        {
          if(other.host != null)
          {
            return false;
          }
        }
        catch(final NumberFormatException e)
        {
          throw e;
        }
      }
      else
        try
      {
          if(!host.equals(other.host))
          {
            return false;
          }
      }
      catch(final NumberFormatException e)
      {
          throw e;
      }
    }
    catch(final NumberFormatException e)
    {
      throw e;
    }
    try
    {
      if(hostApplicationName == null)
      {
        try
        {
          if(other.hostApplicationName != null)
          {
            return false;
          }
        }
        catch(final NumberFormatException e)
        {
          throw e;
        }
      }
      else
        try
      {
          if(!hostApplicationName.equals(other.hostApplicationName))
          {
            return false;
          }
      }
      catch(final NumberFormatException e)
      {
          throw e;
      }
    }
    catch(final NumberFormatException e)
    {
      throw e;
    }
    try
    {
      if(port == null)
      {
        try
        {
          if(other.port != null)
          {
            return false;
          }
        }
        catch(final NumberFormatException e)
        {
          throw e;
        }
      }
      else
        try
      {
          if(!port.equals(other.port))
          {
            return false;
          }
      }
      catch(final NumberFormatException e)
      {
          throw e;
      }
    }
    catch(final NumberFormatException e)
    {
      throw e;
    }
    try
    {
      if(protocol == null)
      {
        try
        {
          if(other.protocol != null)
          {
            return false;
          }
        }
        catch(final NumberFormatException e)
        {
          throw e;
        }
      }
      else
        try
      {
          if(!protocol.equals(other.protocol))
          {
            return false;
          }
      }
      catch(final NumberFormatException e)
      {
          throw e;
      }
    }
    catch(final NumberFormatException e)
    {
      throw e;
    }
    return true;
  }

}
