/*
 * Finds the cloud file URLs in an algo's parameters before it runs and splits them into cloud
 * directories to upload to and cloud files to download. The algo's parameter keys are sorted using
 * the first output-directory registrant that supports it. Upload directories are swapped for local
 * temporary folders and returned as pairs. Downloads happen at once, and the algo learns of them
 * if it can take them. The caller's progress activity is divided into child activities for each
 * transfer and for the algo itself, and the whole result goes back as a CloudFilesState.
 */
package com.zalvevio.api.free.algorithm;

import com.zalvevio.api.base.algo.cloud.CloudDownloadAwareAlgo;
import com.zalvevio.api.base.algo.cloud.CloudDownloads;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.clc.workflow.outputdirectory.AlgoWithOutputDirectoryRegistrant;
import com.zalvevio.api.clc.workflow.outputdirectory.AlgoWithOutputDirectoryRegistry;
import com.zalvevio.api.free.algorithm.internal.CloudFilesState;
import com.zalvevio.api.free.transfer.CloudFileTransferWorkbenchHelper;
import com.zalvevio.api.free.transfer.CloudFileTransferWorkbenchHelperFacade;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CloudFileHandlerTools
{


	/**
	 * Static helper that every call of handleCloudFiles uses for URL extraction, reachability
	 * checks, directory replacement and downloads.
	 */
	static CloudFileTransferWorkbenchHelper cloudFileTransferHelper = CloudFileTransferWorkbenchHelperFacade.getInstance();


	/***********************************************************************************************************************************************************
	 * Methods
	 **********************************************************************************************************************************************************/
	private CloudFileHandlerTools()
	{
		// NOTE: Instantiation not allowed
	}


	/**
	 * Uploads are prepared before downloads, and both rewrite entries of the same AlgoParameters
	 * through the helper. Only ServiceException is caught for reporting; InterruptedException
	 * passes straight to the caller.
	 */
	static
	CloudFilesState handleCloudFiles(Algo algo, OutputHandler outputHandler, Activity progressMeasurer) throws ServiceException, InterruptedException
	{
		try
		{
			// Default values that may be overwritten if there are Cloud Files to transfer, or need to download.
			Activity algoActivity = progressMeasurer;
			Activity cloudDownloadActivity = null;
			Activity cloudUploadActivity = null;
			// Stays an empty set unless at least one output-directory parameter holds a cloud
			// directory URL.
			Collection<Pair<ClcCloudFileUrl, File>> cloudAndLocalFolders = Collections.emptySet();

			// We collect all ClcCloudFileUrl that needs to be uploaded or downloaded in these two maps.
			AlgoWithOutputDirectoryRegistrant outputDirectoryRegistrant = getAlgoWithOutputDirectoryRegistrantOrNull(algo);
			AlgoParameters parameters = algo.getParameters();
			Map<String, Parameter<?>> algoParametersMap = parameters.asMap();

			Collection<String> uploadDirectoryUniqueIds;
			// With no registrant the set of upload keys is empty, so every parameter is checked
			// only for files to download.
			if(outputDirectoryRegistrant != null)
			{
				uploadDirectoryUniqueIds = outputDirectoryRegistrant.getOutputDirectoryFileKeys(algo.getClassKey(), algoParametersMap.keySet());
			}
			else
			{
				uploadDirectoryUniqueIds = Collections.emptySet();
			}
			Map<String, List<ClcCloudFileUrl>> uniqueIdToUploadList = new HashMap<>();
			Map<String, List<ClcCloudFileUrl>> uniqueIdToDownloadList = new HashMap<>();
			for(Map.Entry<String, Parameter<?>> entry : algoParametersMap.entrySet())
			{
				String uniqueId = entry.getKey();
				Parameter<?> parameter =  entry.getValue();
				// A parameter is taken either as an upload directory or as a download source,
				// never both, depending only on whether its key is one of the registrant's
				// output-directory keys.
				if(uploadDirectoryUniqueIds.contains(uniqueId))
				{
					List<ClcCloudFileUrl> forUpload = cloudFileTransferHelper.getClcCloudFileUrlsFromAlgoParameter(parameter, CloudFileTransferWorkbenchHelper.CloudFileType.DIRECTORY_FOR_UPLOAD);
					// Parameters with no cloud URLs are left out, so an empty map later means
					// there is nothing to transfer in that direction.
					if(forUpload.size() > 0)
						uniqueIdToUploadList.put(uniqueId, forUpload);
				}
				else
				{
					List<ClcCloudFileUrl> forDownload = cloudFileTransferHelper.getClcCloudFileUrlsFromAlgoParameter(parameter, CloudFileTransferWorkbenchHelper.CloudFileType.FILE_FOR_DOWNLOAD);
					if(forDownload.size() > 0)
						uniqueIdToDownloadList.put(uniqueId, forDownload);
				}
			}

			if(uniqueIdToUploadList.size() > 0)
			{
				// The reachability check happens before any child activity or temporary directory
				// is created.
				cloudFileTransferHelper.checkFileTransferManagerReachable(); //We just want to stop here if no connection is available.
				cloudUploadActivity = progressMeasurer.getChildActivity(0.5); // Will always look at least 50% progress - for now.
				cloudAndLocalFolders = new ArrayList<>();
				for (Map.Entry<String, List<ClcCloudFileUrl>> uniqueIdAndUploadList : uniqueIdToUploadList.entrySet())
				{
					String uniqueId = uniqueIdAndUploadList.getKey();
					List<ClcCloudFileUrl> files = uniqueIdAndUploadList.getValue();
					// Returns each cloud directory URL of this parameter mapped to the local
					// temporary folder that replaces it in the parameters, and these pairs are
					// flattened into one list across all parameters.
					Map<ClcCloudFileUrl, File> uploadMap = cloudFileTransferHelper.replaceCloudFileUrlDirectoriesWithTempDirectories(files, parameters, uniqueId);
					for (Map.Entry<ClcCloudFileUrl, File> cloudAndLocalFolder : uploadMap.entrySet())
					{
						cloudAndLocalFolders.add(Pair.of(cloudAndLocalFolder.getKey(), cloudAndLocalFolder.getValue()));
					}
				}
			}

			if(uniqueIdToDownloadList.size() > 0)
			{
				cloudDownloadActivity = progressMeasurer.getChildActivity(0.5); // Will always look at least 50% progress - for now.
				MessageHandler messsageHandler = new OutputHandlerAsMessageHandler(outputHandler, algo);
				// The download map links each cloud URL to its local file, and progress and
				// messages for this transfer go to the download child activity and to the output
				// handler.
				Map<ClcCloudFileUrl, File> downloadMap = cloudFileTransferHelper.downloadCloudFileUrls(parameters, uniqueIdToDownloadList, cloudDownloadActivity, messsageHandler);
				// When local paths are collected, inject them into the algo.
				if(algo instanceof CloudDownloadAwareAlgo)
				{
					CloudDownloadAwareAlgo cloudDownloadAware = (CloudDownloadAwareAlgo) algo;
					CloudDownloads cloudDownloads = CloudDownloads.fromDownloadMap(downloadMap);
					cloudDownloadAware.setCloudDownloads(cloudDownloads);
				}
			}

			// If either transfer happened, the algo gets its own child activity; otherwise it
			// keeps the whole progressMeasurer. For example, with only downloads there are two 0.5
			// children, one for the download and one for the algo.
			if(cloudUploadActivity != null || cloudDownloadActivity != null)
			{
				algoActivity = progressMeasurer.getChildActivity(0.5);
			}
			// The download activity is not handed back, because the downloads are already finished
			// by this point.
			return new CloudFilesState(cloudAndLocalFolders, cloudUploadActivity, algoActivity);
		}
		catch (ServiceException e)
		{
			AlgoAction.LOGGER.error("Unable to handle CloudFileUrls used by the algo.", e);
			outputHandler.postMessage("Unable to handle CloudFileUrls used by the algo. See error log for detailed info.", algo);
			// The error is logged and posted to the user, then rethrown unchanged so the caller
			// can stop the run.
			throw e;
		}
	}

	private static
	AlgoWithOutputDirectoryRegistrant getAlgoWithOutputDirectoryRegistrantOrNull(Algo algo)
	{
		Collection<? extends AlgoWithOutputDirectoryRegistrant> registrants = AlgoWithOutputDirectoryRegistry.getRegistrants();
		for(AlgoWithOutputDirectoryRegistrant registrant : registrants)
		{
			// Registrants are tried in the order the registry gives them, and the first one that
			// supports the algo's class key wins.
			if(registrant.supports(algo.getClassKey()))
			{
				return registrant;
			}
		}
		// FEATURE: Pass out a null if no registrant was found.
		return null;
	}


}
