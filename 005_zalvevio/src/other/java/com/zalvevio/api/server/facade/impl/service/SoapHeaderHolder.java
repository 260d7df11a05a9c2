/*
 * Holds one process-wide set of HTTP request headers, each name mapped to a list of values, which
 * ServicePortKeeper attaches to every port it builds.
 */
package com.zalvevio.api.server.facade.impl.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoapHeaderHolder {
	public static final String PRODUCT_ID_HEADER="Product-Id";

	private static SoapHeaderHolder instance=new SoapHeaderHolder();

	private SoapHeaderHolder() {
	}

	public static SoapHeaderHolder getInstance() {
		return instance;
	}

	HashMap<String, List<String>> headers = new HashMap<String, List<String>>();

	/**
	 * Each add replaces the list with a new copy, so a list obtained earlier never changes; the
	 * first value for a key is stored as an immutable single-element list.
	 */
	public void addHeader(String key, String value) {
		if (this.headers.containsKey(key)) {
			List<String> sLst = this.headers.get(key);
			ArrayList<String> nLst = new ArrayList<String>(sLst);
			nLst.add(value);
			this.headers.put(key, nLst);
		} else {
			this.headers.put(key, Collections.singletonList(value));
		}
	}

	public boolean removeHeader(String key) {
		return this.headers.remove(key) != null;
	}

	/**
	 * Removing the last value leaves the key mapped to null rather than deleting it; returns true
	 * only if the value was present.
	 */
	public boolean removeHeader(String key, String value) {
		boolean ret = false;
		if (headers.containsKey(key)) {
			List<String> sLst = headers.get(key);
			ArrayList<String> nLst = new ArrayList<String>(sLst);
			ret = nLst.remove(value);
			headers.put(key, nLst.isEmpty() ? null : nLst);
		}
		return ret;
	}

	public Map<String, List<String>> headerMap() {
		return Collections.unmodifiableMap(this.headers);
	}
}
