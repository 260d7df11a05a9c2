/*
 * Converts a CLC URL parameter into a ClcUrlParsed holding a type tag, a root string and a list of
 * sub path strings. parseClcUrl builds the URL through ClcUrlFactory, maps its concrete class to
 * one of five ClcUrlParsedType values, then reads the URL's resource to fill the root and sub
 * path. Any exception raised on the way is rethrown wrapped in a ServiceException.
 */
package com.zalvevio.server.tools;

import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcLocalFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcLocalObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.identifiers.ClcPersistenceEntry;
import com.zalvevio.client.thin.model.ClcUrlParsed;
import com.zalvevio.client.thin.model.ClcUrlParsedType;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.ArrayList;

/**
 * Parses a CLC URL into its type, root string and sub path strings.
 */
public class ApiClcUrlParser {
    
	public static ClcUrlParsed parseClcUrl(ClcUrlParameter clcUrlParam) throws ServiceException{	
		ClcUrlParsed clcUrlParsed = new ClcUrlParsed();
		
	    try {

            // A URL string the factory cannot handle throws here and ends up in the catch below.
            ClcUrl clcUrl = ClcUrlFactory.createClcUrl(clcUrlParam.getClcUrl());
            // If the URL matches none of these five classes, the type stays as the ClcUrlParsed
            // constructor left it.
            if (clcUrl instanceof ClcLocalFileUrl) {
                clcUrlParsed.setClcUrlParsedType(ClcUrlParsedType.FILE_LOCAL);
            } else if (clcUrl instanceof ClcServerFileUrl) {                
                clcUrlParsed.setClcUrlParsedType(ClcUrlParsedType.FILE_SERVER);
            } else if (clcUrl instanceof ClcCloudFileUrl) {          
                clcUrlParsed.setClcUrlParsedType(ClcUrlParsedType.FILE_CLOUD);
            } else if (clcUrl instanceof ClcLocalObjectUrl) {       
                clcUrlParsed.setClcUrlParsedType(ClcUrlParsedType.OBJECT_LOCAL);
            } else if (clcUrl instanceof ClcServerObjectUrl) {
                clcUrlParsed.setClcUrlParsedType(ClcUrlParsedType.OBJECT_SERVER);
            }
            
            Object resource = clcUrl.getResource();
            
            if(resource instanceof ClcPersistenceEntry){
            	ClcPersistenceEntry persistenceEntry = (ClcPersistenceEntry) resource;
            	// The persistence model becomes the root, and the object path is copied into a
            	// fresh ArrayList, so changes to the parsed result's list do not reach the entry.
            	clcUrlParsed.setRootString(persistenceEntry.getPersistenceModel());
            	clcUrlParsed.setSubPathStrings(new ArrayList<String>(persistenceEntry.getObjectPath()));
            }else if(resource instanceof String){
            	// A plain string resource is the whole root, with an empty sub path list; any
            	// other resource type leaves both root and sub path unset.
            	clcUrlParsed.setRootString((String)resource);
            	clcUrlParsed.setSubPathStrings(new ArrayList<String>());
            }
	      
        } catch (Exception e) {
            // This also catches runtime exceptions, such as the NullPointerException a null
            // clcUrlParam raises, so callers see only ServiceException.
            throw new ServiceException(e);
        }
        
	    return clcUrlParsed;
	}
	
}
