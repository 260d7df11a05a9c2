/*
 * Forms the YAML root shared by both online sources: the base URL, then "/yaml/", then the
 * program's reference YAML version.
 */
package com.zalvevio.referencedata;

import com.zalvevio.api.base.framework.ProgramInfo;

final class ReferenceYamlPaths {

    public static String getYamlBaseUrl(String baseUrl) {
        return baseUrl + "/yaml/" + ProgramInfo.getReferenceYamlVersion();
    }

}
