/*
 * Builds an IndexServer proxy from a WSDL URL string by creating an IndexServerClient with the
 * IndexServerImplService name and asking it for the port; each call makes a new client.
 */
package com.zalvevio.api.indexserver.clientutil;

import com.zalvevio.api.indexserver.IndexServer;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

public class ServicePortFactory {

    public static synchronized IndexServer createIndexServer(final String urlString)
            throws MalformedURLException, Exception {
        IndexServer impl;
            final URL url = new URL(urlString);
            impl = (new IndexServerClient(url, 
                                          new QName("http://indexserver.api.zalvevio.com/", "IndexServerImplService")))
                    .getIndexServerPort();
        return impl;
    }
}
