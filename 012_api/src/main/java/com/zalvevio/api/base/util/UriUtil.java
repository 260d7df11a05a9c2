package com.zalvevio.api.base.util;

import java.net.URI;
import java.net.URISyntaxException;

public final class UriUtil {

  private UriUtil() {
    // do not instantiate
  }

  /**
   * create a URI String from the given parts
   * 
   * @param protocol
   *          the scheme part
   * @param host
   *          the host part (can be literal IP)
   * @param port
   *          the port part
   * @return String representation of the corresponding URI
   */
  public static String uriString(final String protocol, final String host, final int port) {
    try {
      final URI uri = new URI(protocol, null, host, port, null, null, null);
      // Non-ASCII characters are escaped in the returned string.
      return uri.toASCIIString();
    } catch (final URISyntaxException e) {
      throw new IllegalArgumentException("Invalid uri parts", e); //$NON-NLS-1$
    }
  }

  /**
   * create a URI String from the given parts
   * 
   * @param protocol
   *          the scheme part
   * @param host
   *          the host part (can be literal IP)
   * @param port
   *          the port part
   * @return String representation of the corresponding URI
   */
  public static String uriString(final String protocol, final String host, final String port) {
    // A non-numeric port throws NumberFormatException, which is itself an
    // IllegalArgumentException.
    return uriString(protocol, host, Integer.parseInt(port));
  }

  /**
   * Get the base (protocol+host+port) of a URL
   * 
   * @param url
   *          the URL
   * @return the base URL (protocol+host+port)
   */
  public static String baseUrl(final String url) {
    final int prefixEndPos = url.indexOf("://") + "://".length(); //$NON-NLS-1$ //$NON-NLS-2$
    final int pathStartPos = url.indexOf("/", prefixEndPos); //$NON-NLS-1$

    if (pathStartPos < 0) // no path
    return url;

    return url.substring(0, pathStartPos);
  }

  /**
   * Get the host part of a URI
   * <p>
   * This method removes the square brackets around a literal IP if specified
   * </p>
   * 
   * @param uri
   *          the URI
   * @return host (ip or name, without square brackets for literal IP)
   */
  public static String getHost(final String uri) {
    final URI uriObject;
    try {
      uriObject = new URI(uri);
    } catch (final URISyntaxException e) {
      throw new IllegalArgumentException("Invalid uri: " + uri, e); //$NON-NLS-1$
    }

    String host = uriObject.getHost();
    // URI.getHost returns IPv6 literals in brackets, so "[::1]" becomes "::1".
    if (host.startsWith("[") && host.endsWith("]")) { // Annotated literal IP... //$NON-NLS-1$ //$NON-NLS-2$
      host = host.substring(1, host.length() - 1);
    }
    return host;
  }

  /**
   * Get the port part of a URI
   * 
   * @param uri
   *          the URI
   * @return port (int), -1 if no port is specified
   */
  public static int getPort(final String uri) {
    final URI uriObject;
    try {
      uriObject = new URI(uri);
      // Returns -1 when the URI has no port.
      return uriObject.getPort();
    } catch (final Exception e) {
      throw new IllegalArgumentException("Invalid uri: " + uri, e); //$NON-NLS-1$
    }
  }
}
