/*
 * A provider that is matched by a string key instead of by object. Its object-based supports is
 * fixed to return false, so matching relies on the key overload.
 */
package com.zalvevio.api.clc.exportplugins.pdf;

import com.zalvevio.api.free.datatypes.ClcObject;

public interface HeadlessPlotExportProviderByEditorClassKey extends HeadlessPlotExportProvider{
    boolean supports(String key);

    @Override
    default boolean supports(ClcObject clcObject){
        return false;
    }
}
