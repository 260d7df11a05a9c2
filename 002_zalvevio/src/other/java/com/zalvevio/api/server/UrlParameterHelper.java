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
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

public class UrlParameterHelper {

	/**
	 * Creates a ClcUrlParameter from a PersistenceStructure
	 * @param persistenceStructure the structure to reference
	 * @return a parameter holding the server URL and name of the structure
	 */
	public static ClcUrlParameter createFrom(final PersistenceStructure persistenceStructure) {
		// The URL is built from the current login session's client host and server port, so a
		// session must be active.
		LoginManager loginManager = ServerFacadeImpl.getFacade().getLoginManager();
		ClcServerObjectUrl originalServerUrl = ClcUrlFactory.getServerUrl(persistenceStructure,
									loginManager.getLoginSession().getClientHost(), loginManager.getLoginSession().getServerPort());
		ClcUrlParameter parameter = new ClcUrlParameter();
		parameter.setClcUrl(originalServerUrl.asString());
		parameter.setResourceName(persistenceStructure.getName());
		return parameter;
	}
	
	/**
	 * Creates List of ClcUrlParameter from a array of PersistenceStructure 
	 * @param persistenceStructures the structures, may be null
	 * @return the parameters, empty if the array is null
	 */
	public static List<ClcUrlParameter> createFrom(final PersistenceStructure[] persistenceStructures) {
		// A null array yields an empty list rather than null.
		List<ClcUrlParameter> params = new ArrayList<ClcUrlParameter>();
		
		if (persistenceStructures != null){
			for (int i = 0; i < persistenceStructures.length; i++) {
				PersistenceStructure persistenceStructure = persistenceStructures[i];
				params.add(createFrom(persistenceStructure));
			}
		}
		
		return params;
	}
	
	/**
	 * Creates List of ClcUrlParameter from a List of ClcUrlBean.
	 * Local files are attached to the parameter.
	 * @param clcUrlBeans the beans to convert
	 * @return the parameters
	 * @throws InvalidClcUrlException if a URL is invalid
	 * @throws MalformedURLException if a URL is malformed
	 */
	public static List<ClcUrlParameter> createFrom(final List<ClcUrlBean> clcUrlBeans) throws InvalidClcUrlException, MalformedURLException {
		// Unlike the array overload, this calls size() directly, so the list must not be null.
		List<ClcUrlParameter> params = new ArrayList<ClcUrlParameter>(clcUrlBeans.size());
		
		for (ClcUrlBean clcUrlBean : clcUrlBeans) {
			// Parsing comes first so the URL's type decides the parameter class. An invalid URL
			// throws, and no partial list is returned.
			ClcUrl clcUrl = ClcUrlFactory.createClcUrl(clcUrlBean.getUrl());
			ClcUrlParameter clcUrlParameter = null;
			if(clcUrl instanceof ClcLocalFileUrl) {
				ClcLocalFileUrl lcf = (ClcLocalFileUrl) clcUrl;
				File f = new File(lcf.getResource());
				// Local files travel as an attachment. FileDataSource opens the file only when its
				// data is requested, not here.
				DataHandler dh = new DataHandler(new FileDataSource(f));
				ClcUrlParameterWithAttachment clcUrlParameterWithAttachment = new ClcUrlParameterWithAttachment();
				clcUrlParameterWithAttachment.dataHandler = dh;
				// Only the non-local branch below sets the URL string on the parameter.
				clcUrlParameter = clcUrlParameterWithAttachment;
			} else {
				clcUrlParameter = new ClcUrlParameter();
				clcUrlParameter.setClcUrl(clcUrlBean.getUrl());
			}
			
			// Both kinds of parameter carry the bean's name.
			clcUrlParameter.setResourceName(clcUrlBean.getName());
			params.add(clcUrlParameter);
		}
		
		return params;
	}

}
