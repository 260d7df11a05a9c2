/*
 * Exposes user-defined custom attributes as columns by resolving a column name to the
 * CustomAttribute whose description matches it. The attribute set comes from the persistence model
 * shared by the context's sequence lists. It is built once per SequencePropertyAccessorsContext
 * and stored in that context under a class-specific key, so every lookup in the context reuses it
 * together with its per-column memo. Values are read and written as AttributeInfo entries keyed by
 * the attribute's class key. Non-Text attribute types are reported as validating, and validation
 * is left to the attribute itself.
 */
package com.zalvevio.main.base.algo.sequence.attributes.accessor;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.clc.base.custattr.CustomAttributeEditingTools;
import com.zalvevio.api.clc.base.custattr.CustomAttributeNaming;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.main.base.algo.sequence.attributes.ColumnNames;
import com.zalvevio.main.base.algo.sequence.common.SingleSequenceSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;

public class CustomAttributeAccessor extends AbstractSequencePropertyGetterSetter implements ValidatingSequencePropertySetter {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, CustomAttributeAccessor.class);
    /**
     * The class name plus a suffix keeps this entry separate from the other key the ill-defined
     * accessor stores in the same context.
     */
    private static final String CACHE_KEY = CustomAttributeAccessor.class.getName() + "-cachekey";

    private final SequencePropertyAccessorsContext context;

    public CustomAttributeAccessor(SequencePropertyAccessorsContext context) {
        this.context = context;
    }

    @Override
    public boolean supportsColumnName(String columnName) {
        // Returns false for an unknown column instead of throwing; the other public methods
        // require a matching attribute.
        CustomAttribute customAttribute = getCustomAttribute(columnName);
        return customAttribute != null;
    }

    @Override
    public String getDescription(String columnName) throws IllegalArgumentException {
        CustomAttribute customAttribute = getCustomAttributeOrFail(columnName);
        // For an attribute described as "Batch", this gives "Batch (" followed by
        // CUSTOM_ATTRIBUTE_LC and ")".
        return customAttribute.getDescription() + " (" + CustomAttributeNaming.CUSTOM_ATTRIBUTE_LC + ")";
    }

    @Override
    public String getValue(SingleSequenceSource sss, String columnName) {
        CustomAttribute customAttribute = getCustomAttributeOrFail(columnName);
        AttributeInfo attributeInfo = sss.getFromSequence(sequence -> sequence.getAttributeInfo(customAttribute.getClassKey()));
        // No stored AttributeInfo means no value. A stored null value becomes the text "null"
        // through Objects.toString, and setValue then compares against that text.
        if (attributeInfo == null) {
            return null;
        }
        return Objects.toString(attributeInfo.getValue());
    }

    @Override
    public boolean isValidating(String columnName) {
        CustomAttribute customAttribute = getCustomAttributeOrFail(columnName);
        String attributeType = customAttribute.getAttributeType();
        if ("Text".equals(attributeType)) {
            // Text attributes are not treated as validating
            return false;
        }
        else {
            // Every other type counts as validating, including a null type, because
            // "Text".equals(null) is false.
            return true;
        }
    }

    @Override
    public String validateValue(String columnName, String value) {
        CustomAttribute customAttribute = getCustomAttributeOrFail(columnName);
        boolean validated = customAttribute.validate(value);
        if (!validated) {
            // Returns a message on failure and null on success, so null means the value is
            // accepted.
            return CustomAttributeEditingTools.getValidationFailureMessage(customAttribute, value);
        } else {
            return null;
        }
    }

    @Override
    protected void doSetValue(SettableSingleSequenceTarget ssst, String columnName, String value) {
        // Runs first, so anything it raises happens before the sequence is touched.
        CustomAttributeEditingTools.assertCustomAttributesStoredAsString();
        CustomAttribute customAttribute = getCustomAttributeOrFail(columnName);
        ssst.setOnSequence(sequence -> sequence.insertAttributeInfo(new AttributeInfo(customAttribute, value)));
    }

    @Override
    public MultipleValuesMode getMultipleValuesMode(String columnName) {
        return MultipleValuesMode.NOT_SUPPORTED_SKIP_IF_SET;
    }

    private CustomAttribute getCustomAttributeOrFail(String columnName) throws IllegalArgumentException {
        CustomAttribute customAttribute = getCustomAttribute(columnName);
        if (customAttribute == null) {
            throw new IllegalArgumentException("No custom attribute matching " + columnName);
        }
        return customAttribute;
    }

    private CustomAttribute getCustomAttribute(String columnName) {
        CustomAttributesState state = getCustomAttributesState();
        return state.getCustomAttributeIfExists(columnName);
    }

    private CustomAttributesState getCustomAttributesState() {
        // The context is shared, so the state is computed once per context rather than once per
        // accessor instance. An empty state is still non-null and counts as a cache hit.
        CustomAttributesState cached = (CustomAttributesState) context.get(CACHE_KEY);
        if (cached != null) {
            return cached;
        }
        else {
            Collection<CustomAttribute> attributes = determineAttributes();
            CustomAttributesState newState = new CustomAttributesState(attributes);
            context.put(CACHE_KEY, newState);
            return newState;
        }
    }

    private Collection<CustomAttribute> determineAttributes() {
        Iterable<? extends SequenceList> sequenceLists = context.getSequenceLists();
        Set<PersistenceModel> distinctPersistenceModels = new HashSet<>();
        for (SequenceList sequenceList : sequenceLists) {
            PersistenceModel pm = sequenceList.getPersistenceModel();
            if (pm != null) {
                distinctPersistenceModels.add(pm);
            }
            else {
                assertAllowWhenNoPersistenceModel();
            }
        }
        // Exactly one distinct model is required. With no lists, lists without models, or several
        // models, the result is empty, nothing matches and supportsColumnName returns false;
        // IllDefinedCustomAttributeAccessor handles the case of several models.
        if (distinctPersistenceModels.size() != 1) {
            return Collections.emptySet();
        }
        else {
            PersistenceModel pm = distinctPersistenceModels.iterator().next();
            try {
                CustomAttribute[] allAttributes = pm.getAllAttributes();
                return Arrays.asList(allAttributes);
            }
            catch (PersistenceException e) {
                // A read failure is logged and treated as having no attributes, and that empty
                // state is then cached for the context.
                LOGGER.info("Failed to get attributes from " + pm, e);
                return Collections.emptySet();
            }
        }
    }

    public static void assertAllowWhenNoPersistenceModel() {
    }

    private static class CustomAttributesState {
        private final Collection<CustomAttribute> attributes;
        /**
         * Memo per column; containsKey lets non-matching columns be cached as null.
         */
        private final Map<String, CustomAttribute> columnNameToAttribute = new HashMap<>();

        public CustomAttributesState(Collection<CustomAttribute> attributes) {
            this.attributes = attributes;
        }

        public CustomAttribute getCustomAttributeIfExists(String columnName) {
            if (columnNameToAttribute.containsKey(columnName)) {
                return columnNameToAttribute.get(columnName);
            }
            CustomAttribute customAttribute = findCustomAttribute(columnName);
            columnNameToAttribute.put(columnName, customAttribute);
            return customAttribute;
        }

        private CustomAttribute findCustomAttribute(String columName) {
            for (CustomAttribute attribute : attributes) {
                // The first attribute in model order whose description matches wins, so two
                // attributes with matching descriptions resolve to the earlier one.
                if (ColumnNames.matches(columName, attribute.getDescription())) {
                    return attribute;
                }
            }
            return null;
        }
    }
}
