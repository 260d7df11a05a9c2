/*
 * Converts persistence structures and client URL beans into ClcUrlParameter objects that describe
 * resources for a server request. Structures become object-URL strings paired with their names.
 * URL beans are parsed first, and those that point to a local file are sent as an attachment
 * carrying the file's data instead of as a URL string.
 */
package com.zalvevio.api.server;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.clcurl.ClcLocalFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.server.model.ClcUrlParameterWithAttachment;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

public class UrlParameterHelper {

    public static ClcUrlParameter createFrom(PersistenceStructure struct) {
        // The URL string comes from the structure's object URL, and the resource name is copied
        // from the same structure.
        ClcObjectUrl sUrl = ClcUrlFactory.getObjectUrl(struct);
        ClcUrlParameter urlP = new ClcUrlParameter();
        urlP.setClcUrl(sUrl.asString());
        urlP.setResourceName(struct.getName());
        return urlP;
    }

    public static List<ClcUrlParameter> createFrom(PersistenceStructure[] structs) {
        List<ClcUrlParameter> refs = new ArrayList<ClcUrlParameter>();
        // A null array gives an empty list rather than an exception, and the output order matches
        // the input order.
        if (structs != null) {
            for (int i = 0; i < structs.length; i++) {
                refs.add(createFrom(structs[i]));
            }
        }
        return refs;
    }
    
    public static List<ClcUrlParameter> createFrom(List<ClcUrlBean> urls) throws InvalidClcUrlException, MalformedURLException {
        List<ClcUrlParameter> serverUrlParams = new ArrayList<ClcUrlParameter>(urls.size());
        for(ClcUrlBean clientUrlParam : urls) {
            // A parse failure throws InvalidClcUrlException and ends the whole conversion, so no
            // partial list is returned.
            ClcUrl<?> clientUrl = ClcUrlFactory.createClcUrl(clientUrlParam.getUrl());
            ClcUrlParameter o;
            // A local-file parameter gets no URL string; its content travels through the
            // DataHandler, which reads the file through a FileDataSource when the data is
            // requested.
            if(clientUrl instanceof ClcLocalFileUrl) {
                ClcLocalFileUrl localFileUrl = (ClcLocalFileUrl) clientUrl;
                File localFile = ClcUrlFactory.getFileFrom(localFileUrl);
                DataHandler dh = new DataHandler(new FileDataSource(localFile));
                o = new ClcUrlParameterWithAttachment();
                ((ClcUrlParameterWithAttachment)o).dataHandler = dh;
            } else {
                o = new ClcUrlParameter();
                o.setClcUrl(clientUrlParam.getUrl());
            }
            // The bean's name is set in both branches.
            o.setResourceName(clientUrlParam.getName());
            serverUrlParams.add(o);
        }
        return serverUrlParams;
    }
}
