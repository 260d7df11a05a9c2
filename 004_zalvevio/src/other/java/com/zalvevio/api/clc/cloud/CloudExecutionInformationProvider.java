/*
 * Declares queries about cloud execution: whether credentials are valid, whether local or server
 * data may be used, and a size lookup that returns nothing directly and delivers its
 * DataSelectionSizeInformation through the supplied future.
 */
package com.zalvevio.api.clc.cloud;

import com.zalvevio.api.clc.commands.direct.model.cloud.DataSelectionSizeInformation;
import com.zalvevio.api.server.command.direct.DirectControllableFuture;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.util.List;

public interface CloudExecutionInformationProvider {

    boolean hasValidCloudCredentials();

    boolean canUseLocalData();

    boolean canUseServerData();

    void getDataSelectionSizeInformation(List<ClcUrlParameter> clcUrlParameters, DirectControllableFuture<DataSelectionSizeInformation> future);

}
