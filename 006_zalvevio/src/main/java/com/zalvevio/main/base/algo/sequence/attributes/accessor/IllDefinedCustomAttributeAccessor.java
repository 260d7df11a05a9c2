/*
 * Recognizes custom-attribute columns whose definitions come from more than one persistence model,
 * and ignores them so they are neither read nor written. The set of names is computed once per
 * context and cached in it. A column matches only by exact string equality, not through
 * ColumnNames.matches.
 */
package com.zalvevio.main.base.algo.sequence.attributes.accessor;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.clc.base.custattr.CustomAttributeNaming;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;

public class IllDefinedCustomAttributeAccessor implements SequencePropertyIgnorer {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, IllDefinedCustomAttributeAccessor.class);

    private static final String CACHE_KEY = IllDefinedCustomAttributeAccessor.class.getName() + "-cachekey";

    private final SequencePropertyAccessorsContext context;

    public IllDefinedCustomAttributeAccessor(SequencePropertyAccessorsContext context) {
        this.context = context;
    }

    @Override
    public boolean supportsColumnName(String columnName) {
        Set<String> illDefinedCustomAttributeNames = getIllDefinedCustomAttributeNames();
        // This is an exact, case-sensitive contains, unlike the fuzzy matching used by the other
        // accessors.
        return illDefinedCustomAttributeNames.contains(columnName);
    }

    @Override
    public String getDescription(String columnName) {
        // For column "Batch", this gives "Batch (" followed by CUSTOM_ATTRIBUTE_LC and " ignored
        // due to input from multiple locations)".
        return columnName + " (" + CustomAttributeNaming.CUSTOM_ATTRIBUTE_LC + " ignored due to input from multiple locations)";
    }

    private Set<String> getIllDefinedCustomAttributeNames() {
        // An empty cached set is still non-null, so it counts as a hit and is not recomputed.
        Set<String> cached = (Set<String>) context.get(CACHE_KEY);
        if (cached != null) {
            return cached;
        }
        else {
            Set<String> attributeNames = determineIllDefinedCustomAttributeNames();
            context.put(CACHE_KEY, attributeNames);
            return attributeNames;
        }
    }

    private Set<String> determineIllDefinedCustomAttributeNames() {
        Iterable<? extends SequenceList> sequenceLists = context.getSequenceLists();
        Set<PersistenceModel> distinctPersistenceModels = new HashSet<>();
        for (SequenceList sequenceList : sequenceLists) {
            PersistenceModel pm = sequenceList.getPersistenceModel();
            if (pm != null) {
                distinctPersistenceModels.add(pm);
            }
            else {
                CustomAttributeAccessor.assertAllowWhenNoPersistenceModel();
            }
        }
        // With no models, or with a single model (handled by CustomAttributeAccessor), no name is
        // ill-defined.
        if (distinctPersistenceModels.isEmpty() ) {
            return Collections.emptySet();
        }
        if (distinctPersistenceModels.size() == 1) {
            // Attributes from a single persistence model are well-defined
            return Collections.emptySet();
        }
        // Collects the description of every attribute in every model, not only attributes that
        // differ between models, and the set removes duplicate descriptions. A model that fails to
        // load is logged and skipped, so the result can be partial.
        Set<String> result = new LinkedHashSet<>();
        for (PersistenceModel pm : distinctPersistenceModels) {
            try {
                CustomAttribute[] allAttributes = pm.getAllAttributes();
                for (CustomAttribute each : allAttributes) {
                    result.add(each.getDescription());
                }
            }
            catch (PersistenceException e) {
                LOGGER.info("Failed to get attributes from " + pm, e);
            }
        }
        return result;
    }
}
