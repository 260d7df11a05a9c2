/*
 * Turns persistence objects and URL beans into ClcUrlParameter values. A persistence object
 * becomes a server-object URL, built from the name, client host and server port of the current
 * login session. A list of URL beans is parsed through ClcUrlFactory instead. A local file URL
 * becomes a ClcUrlParameterWithAttachment holding a DataHandler over that file, and any other URL
 * keeps its original string.
 */
package com.zalvevio.api.server;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.clcurl.ClcLocalFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.facade.model.login.LoginManager;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.server.model.ClcUrlParameterWithAttachment;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;

public class UrlParameterHelper {

	public static ClcUrlParameter createFrom(PersistenceStructure obj) {
		LoginManager lm = ServerFacadeImpl.getFacade().getLoginManager();
		
		// Builds the URL from the session's client host; CommandHelper.createRef builds the same
		// kind of URL from the session's server name instead.
		ClcServerObjectUrl serverUrl = ClcUrlFactory.getServerUrl(obj, lm.getLoginSession().getClientHost(), lm.getLoginSession().getServerPort());
		
		ClcUrlParameter param = new ClcUrlParameter();
		param.setClcUrl(serverUrl.asString());
		param.setResourceName(obj.getName());
		
		return param;
	}
	
	/**
	 * Convenience method for method 'createFrom(PersistenceStructure obj)'
	 * 
	 * @param objectList
	 *            list of objects to transform
	 * @return list of transformed objects
	 */
	public static List<ClcUrlParameter> createFrom(PersistenceStructure[] objectList) {
		List<ClcUrlParameter> params = new ArrayList<ClcUrlParameter>();
		// A null array gives an empty list instead of an exception.
		if (objectList != null) {
			for (int i = 0; i < objectList.length; i++) {
				params.add(createFrom(objectList[i]));
			}
		}

		return params;
	}

	/**
	 * Create ClcUrlParams form List<ClcUrlBean>.
	 * 
	 * For local file URLs, a corresponding DataHandler will be created as well.
	 * 
	 * @throws InvalidClcUrlException
	 * @throws MalformedURLException
	 */
	public static List<ClcUrlParameter> createFrom(List<ClcUrlBean> urlList) throws InvalidClcUrlException, MalformedURLException {
		// The list itself must be non-null, since size() is called on it before any check.
		List<ClcUrlParameter> params = new ArrayList<ClcUrlParameter>(urlList.size());

		for (ClcUrlBean urlBean : urlList) {
			// A URL that cannot be parsed throws InvalidClcUrlException out of the method, so no
			// partial list is returned.
			ClcUrl clcUrl = ClcUrlFactory.createClcUrl(urlBean.getUrl());
			ClcUrlParameter param;
			if (clcUrl instanceof ClcLocalFileUrl) {
				File localFile = new File(((ClcLocalFileUrl) clcUrl).getResource());
				// The file path is turned into a file URL so the DataHandler reads the file's
				// content from it.
				URL url = localFile.toURL();
				DataHandler dh = new DataHandler(url);
				// The attachment variant carries the file content through its data handler;
				// setClcUrl is not called on it.
				param = new ClcUrlParameterWithAttachment();
				((ClcUrlParameterWithAttachment) param).dataHandler = dh;
			} else {
				param = new ClcUrlParameter();
				param.setClcUrl(urlBean.getUrl());
			}
			param.setResourceName(urlBean.getName());
			params.add(param);
		}

		return params;
	}
}
