/*
 * Carries the collection of dialog errors reported by one event.
 */
package com.zalvevio.api.genomics.referencedata;

import java.util.Collection;

public interface ReferenceDataDialogErrorEvent {

    Collection<ReferenceDataDialogError> getErrors();

}
