/*
 * Names the annotation keys that record an element's download size and on-disk size.
 */
package com.zalvevio.api.genomics.referencedata.biomedical;

public class BiomedicalReferenceDataElementAnnotations {

    public static final String DOWNLOAD_SIZE_ANNOTATION = "downloadSize";
    public static final String ON_DISK_SIZE_ANNOTATION = "onDiskSize";

}
