/*
 * Reads and writes the annotation algorithm's settings: the annotation file URL, an enforced
 * feature type, the key used for naming and the ignore-duplicates flag. Each setter replaces its
 * parameter with a fresh one built by the pf factory under a fixed key. Each getter reads the
 * value back by the same key.
 */
package com.zalvevio.progene.base.algo.annotate.gff;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;

import java.util.Set;

public class AnnotateWithGffParameters extends AlgoParametersInterpreter {

	/**
	 * The application context is accepted but not stored. Only the wrapped AlgoParameters hold
	 * state.
	 */
	public AnnotateWithGffParameters(AlgoParameters parameters, ApplicationContext applicationContext) {
		super(parameters);
	}

	public void setEnforcedType(String enforcedType) {
		putStringParameter(UKEY_REPLACEMENT_TYPE,pf.createStringParameter("forced-type", UKEY_REPLACEMENT_TYPE, null,pf.createStringParameterValueDefinition(),false,enforcedType));
	}
	
	public void setKeyForNaming(String name) {
		putStringParameter(UKEY_REPLACEMENT_NAME,pf.createStringParameter("name-key", UKEY_REPLACEMENT_NAME, null,pf.createStringParameterValueDefinition(),false,name));
	}
	

	public String getKeyForNaming() {
		return (String) getStringParameter(UKEY_REPLACEMENT_NAME).getValue();
	}
	
	public String getEnforcedType() {
		return (String) getStringParameter(UKEY_REPLACEMENT_TYPE).getValue();
	}

    public void setKeyForIgnoreDuplicates(boolean ignoreDuplicates) {
        putBooleanParameter(UKEY_IGNORE_DUPLICATES, pf.createBooleanParameter("ignore-duplicates", UKEY_IGNORE_DUPLICATES, null, pf.createBooleanParameterValueDefinition(), false, ignoreDuplicates));
    }

    public boolean getKeyForIgnoreDuplicates() {
        // The stored value is cast to Boolean and unboxed, so the parameter must hold a value.
        // setToDefault sets it to false.
        return (Boolean)getBooleanParameter(UKEY_IGNORE_DUPLICATES).getValue();
    }

    /**
     * These keys name the parameters in the underlying AlgoParameters and must match between each
     * setter and its getter.
     */
    private static final String UKEY_FILE = "File";
	private static final String UKEY_REPLACEMENT_TYPE = "Enforced type";
	private static final String UKEY_REPLACEMENT_NAME = "Key used for naming";
    private static final String UKEY_IGNORE_DUPLICATES = "Key used for removing duplicates";


	public void setFile(ClcFileUrl fileUrl) {
		// A null URL stores an empty URL parameter instead of removing the key, so getFile later
		// returns null.
		if(fileUrl==null) {
			putClcUrl(UKEY_FILE, pf.createEmptyClcUrlParameter("f", UKEY_FILE, null, pf.createUrlValueDefinition(UKEY_FILE), true));
		} else {
			String label = fileUrl.getName();
			putClcUrl(UKEY_FILE, pf.createClcUrlParameter("f", UKEY_FILE, null, pf.createUrlValueDefinition(UKEY_FILE), true,pf.createClcUrl(label, fileUrl.asString())));
		}
		
	}
	
	public ClcFileUrl getFile() {
		// Returns null when no URL is stored, when the URL cannot be parsed, or when it parses to
		// a non-file URL.
		ClcUrlBean bean = ((ClcUrlBean) getClcUrl(UKEY_FILE).getValue());
		if(bean!=null) {	
			try {
				ClcUrl<?> result = ClcUrlFactory.createClcUrl(bean.getUrl());
				if(!(result instanceof ClcFileUrl)) {
					return null;
				}
				return (ClcFileUrl) result;
			} catch (InvalidClcUrlException e) {
				return null;
			}
		}	
		return null;
	}

	public Set<String> getKeys() {
		// Returns the file, naming and type keys.
		return CreateSet.of(UKEY_FILE, UKEY_REPLACEMENT_NAME, UKEY_REPLACEMENT_TYPE);
	}

	@Override
	public void setToDefault() {
		// Resets to no file, no enforced type, no naming key and duplicates kept.
		setFile(null);
		setEnforcedType(null);
		setKeyForNaming(null);
        setKeyForIgnoreDuplicates(false);
	}

	public String getClassKey() {
		return "AnnotateWithGffParameters";
	}


}
