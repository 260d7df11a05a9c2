/*
 * Stores values as URL beans through the inherited put and putAll, turning each object into a URL
 * with pf.createClcUrl, and loads them back through pf.getClcObjectFromUrl using a caller-supplied
 * ApplicationContext. The allowed types given at construction are kept alongside and handed out as
 * a copy. A URL that cannot be loaded yields null for the single getter and is dropped from the
 * list getter.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.List;

public final class ClcObjectKey extends ClcUrlKey {

	private final Class<?>[] allowedTypes;

	public ClcObjectKey(AlgoParametersInterpreter interpreter, String key,
		String option, String shortDescription, String longDescription,
		boolean isMandatory, String urlValueDefinition, Class<?>... allowedTypes) {

		super(interpreter, key, option, shortDescription, longDescription, isMandatory, urlValueDefinition);
		this.allowedTypes = allowedTypes;

	}

	public Class<?>[] getAllowedTypes() {
		// Cloning returns a new array, so callers cannot change the types this key holds.
		return allowedTypes.clone();
	}

	public void putClcObject(ClcObject value) {
		put(value == null ? null : pf.createClcUrl(value));
	}

	public void putClcObjects(List<ClcObject> values) {
		// A null list is passed on as null rather than as an empty list.
		if (values == null) {
			putAll(null);
			return;
		}
		final List<ClcUrlBean> urls = new ArrayList<ClcUrlBean>(values.size());
		for (ClcObject value : values) {
			urls.add(pf.createClcUrl(value));
		}
		putAll(urls);
	}

	public ClcObject getClcObject(ApplicationContext context) {
		return getClcObject(get(), context);
	}

	/**
	 * Returns null for a null URL or when any of the three caught exceptions occurs; the exception
	 * is only printed.
	 */
	private ClcObject getClcObject(ClcUrlBean url, ApplicationContext context) {
		if (url == null) {
			return null;
		}
		try {
			return pf.getClcObjectFromUrl(url, context);
		} catch (PersistenceException e) {
			e.printStackTrace();
		} catch (InvalidClcUrlException e) {
			e.printStackTrace();
		} catch (AuthenticationFailureException e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<ClcObject> getClcObjects(ApplicationContext context) {
		final List<ClcUrlBean> urls = getAll();
		final List<ClcObject> result = new ArrayList<ClcObject>(urls.size());
		// Unloadable entries are skipped, so three URLs with one failing give a two-element list
		// in the original order.
		for (ClcUrlBean url : urls) {
			final ClcObject clcObject = getClcObject(url, context);
			if (clcObject != null) {
				result.add(clcObject);
			}
		}
		return result;
	}

}
