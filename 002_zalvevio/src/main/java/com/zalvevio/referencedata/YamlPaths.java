/*
 * Builds the versioned yaml directory URL under a base URL.
 */
package com.zalvevio.referencedata;

import com.zalvevio.api.base.framework.ProgramInfo;

final class YamlPaths {

	public static String yamlDirectory(String baseUrl) {
		return baseUrl + "/yaml/" + ProgramInfo.getReferenceYamlVersion();
	}

}
