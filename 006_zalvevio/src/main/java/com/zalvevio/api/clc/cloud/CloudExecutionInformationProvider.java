/*
 * Supplies data-selection size information for a list of URL parameter lists, delivering it
 * through the given future instead of a return value.
 */
package com.zalvevio.api.clc.cloud;

import com.zalvevio.api.clc.commands.direct.model.cloud.DataSelectionSizeInformation;
import com.zalvevio.api.server.command.direct.DirectControllableFuture;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.util.List;

public interface CloudExecutionInformationProvider {

    void getDataSelectionSizeInformation(List<List<ClcUrlParameter>> parameterList, DirectControllableFuture<DataSelectionSizeInformation> result);
}
