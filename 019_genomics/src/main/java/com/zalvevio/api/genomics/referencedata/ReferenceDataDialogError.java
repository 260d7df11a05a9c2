/*
 * Holds the title and message of one error shown by the dialog.
 */
package com.zalvevio.api.genomics.referencedata;

public interface ReferenceDataDialogError {

    String getTitle();
    String getMessage();
    
}
