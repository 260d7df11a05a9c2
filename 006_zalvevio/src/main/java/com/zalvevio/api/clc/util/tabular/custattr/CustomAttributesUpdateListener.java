/*
 * Fixes the generic edit listener to PersistenceStructure rows for custom attribute tables.
 */
package com.zalvevio.api.clc.util.tabular.custattr;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.clc.util.tabular.EditDataListener;

public interface CustomAttributesUpdateListener extends EditDataListener<PersistenceStructure> {
}
