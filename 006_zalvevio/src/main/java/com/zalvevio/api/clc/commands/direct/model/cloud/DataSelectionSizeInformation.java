/*
 * Summarises the data items of a size resolution as user-facing text lines. It counts resolvable
 * plain files, splits them into files to upload and files already in the cloud cache, sums only
 * the upload sizes, and picks singular or plural wording. The upload context only decides whether
 * a closing line about the server is added.
 */
package com.zalvevio.api.clc.commands.direct.model.cloud;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.client.thin.model.direct.cloud.ResolveSizeResult;
import com.zalvevio.client.thin.model.direct.cloud.ResolvedDataItem;

import java.util.ArrayList;
import java.util.List;

public class DataSelectionSizeInformation {
    public enum InformationClass {
        WARNING, INFORMATION
    }

    public InformationClass informationClass;
    public List<String> descriptionLines = new ArrayList<>();

    public DataSelectionSizeInformation() {
        informationClass =  InformationClass.INFORMATION;
    }

    public enum UploadContext {
        SERVER, WORKBENCH
    }

    /**
     * uploadContext must be non-null, since equals is called on it whenever any file is counted;
     * informationClass is always INFORMATION here and WARNING is never chosen.
     */
    public static DataSelectionSizeInformation createDescriptionFrom(ResolveSizeResult resolveSizeResult, UploadContext uploadContext) {
        int numberOfFiles = 0;
        long totalSize = 0;
        long numberOfCachedFiles = 0;
        for (ResolvedDataItem resolvedDataItem : resolveSizeResult.getDataItems()) {
            // Items with an unresolvable reason, CLC references data, or folders are skipped
            // entirely, so they count neither as uploads nor as cached files.
            if (resolvedDataItem.getUnResolvableReason().isEmpty() && !resolvedDataItem.isClcReferencesData() && !resolvedDataItem.isFolder()) {
                if (resolvedDataItem.isInCloudCache()) {
                    numberOfCachedFiles += 1;
                } else {
                    numberOfFiles++;
                    totalSize += resolvedDataItem.getSize();
                }
            }
        }
        DataSelectionSizeInformation result = new DataSelectionSizeInformation();
        result.informationClass = InformationClass.INFORMATION;
        if (numberOfFiles == 0 && numberOfCachedFiles == 0) {
            result.descriptionLines.add("This job has no dependencies. No additional data will be uploaded.");
        } else {
            String humanReadableSize = StringTools.humanReadableSizeFromBytes(totalSize);
            boolean isServer = uploadContext.equals(UploadContext.SERVER);
            // Example: two uncached files of 1000 and 2000 bytes plus one cached file give "This
            // job uses 3 input files", "Upload 2 files" at the readable form of 3000 bytes, and
            // "Use 1 file already present".
            long totalFiles = numberOfFiles + numberOfCachedFiles;
            String qualifier = totalFiles == 1 ? "file" : "files";
            result.descriptionLines.add("This job uses " + totalFiles + " input " + qualifier + ". The job will:");
            String prepend = "- ";
            if (numberOfFiles == 0) {
                result.descriptionLines.add(prepend + "Upload 0 files.");
            } else {
                qualifier = numberOfFiles == 1 ? "file" : "files";
                result.descriptionLines.add(prepend + "Upload " + numberOfFiles + " " + qualifier + " at a total size of " + humanReadableSize + ".");
            }
            if (numberOfCachedFiles > 0) {
                qualifier = numberOfCachedFiles == 1 ? "file" : "files";
                result.descriptionLines.add(prepend + "Use " + numberOfCachedFiles + " "+qualifier+" already present in the cloud cache." );
            }

            // Added only for SERVER and only when something is uploaded, so a job whose files are
            // all cached gets no such line.
            if (numberOfFiles > 0 && isServer) {
                result.descriptionLines.add("The upload will be done by the CLC Server as soon as you have submitted the job.");
            }
        }
        return result;
    }
}
