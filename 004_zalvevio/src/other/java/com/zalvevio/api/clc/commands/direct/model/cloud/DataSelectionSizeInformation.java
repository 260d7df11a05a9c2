/*
 * Turns a ResolveSizeResult into user-facing text lines. It counts the resolvable file items
 * already in the cloud cache and those not yet there, and sums the sizes of the latter. It then
 * phrases these counts and the total, adding a server note for the SERVER context.
 * informationClass starts as INFORMATION, and the factory sets it to INFORMATION again.
 */
package com.zalvevio.api.clc.commands.direct.model.cloud;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.client.thin.model.direct.cloud.ResolveSizeResult;
import com.zalvevio.client.thin.model.direct.cloud.ResolvedDataItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes how much data will be transferred for a cloud execution, as human readable lines.
 */
public class DataSelectionSizeInformation {

    public enum InformationClass {
        WARNING,
        INFORMATION
    }

    public enum UploadContext {
        SERVER,
        WORKBENCH
    }

    public InformationClass informationClass;
    /**
     * Public and mutable. Callers read and can append lines directly.
     */
    public List<String> descriptionLines;

    public DataSelectionSizeInformation() {
        this.descriptionLines = new ArrayList<>();
        this.informationClass = InformationClass.INFORMATION;
    }

    public static DataSelectionSizeInformation createDescriptionFrom(ResolveSizeResult result, UploadContext context) {
        int inCloudCache = 0;
        int notInCloudCache = 0;
        long notInCloudCacheSizeSum = 0;

        for(ResolvedDataItem item : result.getDataItems()) {
            // Items with a non-empty unresolvable reason are skipped entirely, so the reason must
            // be non-null. Items flagged as CLC references data and folders are skipped too, which
            // leaves only plain resolvable files counted.
            if(item.getUnResolvableReason().isEmpty()) {
                if(item.isClcReferencesData()) {
                    // Ignore these
                    continue;
                }
                if(item.isFolder()) {
                    // Ignore these also
                    continue;
                }
                if(item.isInCloudCache()) {
                    inCloudCache++;
                } else {
                    notInCloudCache++;
                    // Sizes are summed in a long. For example, three uncached items of 1000 bytes
                    // each give notInCloudCache=3 and a sum of 3000.
                    notInCloudCacheSizeSum += item.getSize();
                }
            }
        }

        DataSelectionSizeInformation dssi = new DataSelectionSizeInformation();
        dssi.informationClass = InformationClass.INFORMATION;

        // With nothing counted, for example when every item is a folder or unresolvable, exactly
        // one line is produced whatever the context.
        if(notInCloudCache == 0 && inCloudCache == 0) {
            dssi.descriptionLines.add("This job has no dependencies. No additional data will be uploaded.");
        } else {
            String sizeString = StringTools.humanReadableSizeFromBytes(notInCloudCacheSizeSum);
            // A null context throws here, but only when at least one file was counted.
            boolean isServer = context.equals(UploadContext.SERVER);

            // Reached only when some items are cached but none need uploading, so this reads "This
            // job will upload 0 files." with no size.
            if (notInCloudCache == 0) {
                dssi.descriptionLines.add("This job will upload " + notInCloudCache + " files.");
            } else {
                String files = notInCloudCache == 1 ? "file" : "files";
                dssi.descriptionLines.add("This job will upload " + notInCloudCache + " " + files + " at a total size of " + sizeString + ".");
            }
            if(inCloudCache > 0) {
                // With inCloudCache=1 this reads "1 file is already uploaded into the cloud
                // cache."
                String files = inCloudCache == 1 ? "file is" : "files are";
                dssi.descriptionLines.add(inCloudCache + " " + files + " already uploaded into the cloud cache.");
            }
            // Added only for the SERVER context and only when something must upload. WORKBENCH
            // never gets this line.
            if(notInCloudCache > 0 && isServer) {
                dssi.descriptionLines.add("The upload will be done by the CLC Server as soon as you have submitted the job.");
            }
        }

        return dssi;
    }
}
