/*
 * Writes an algorithm's parameters into a history entry as readable text and referred objects.
 * enrichEntryWithParameters sorts the parameter map entries by key without regard to case, skips
 * each one whose key, after the ": " separator, matches a name in the given collection, and passes
 * the rest to enrichEntryWithParameter. That method picks a format from the value's runtime type:
 * null as "empty", Boolean as Yes/No, Parameter according to its first value, List joined with
 * commas, anything else by toString. Object references found in URL beans or ClcObjectParameter
 * items are recorded as referred objects instead of, or besides, text.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcObjectParameter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBeanImpl;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class AlgoHistoryToolsHelperImpl
    implements AlgoHistoryTools.AlgoHistoryToolsHelper {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "AlgoHistoryToolsHelperImpl");

    /**
     * Compares keys by their toString ignoring case; if either key is null it returns 0, leaving
     * that pair unordered.
     */
    private final static Comparator <Map.Entry<String, Parameter<?>>> KEY_COMPARATOR = new Comparator<Map.Entry<String, Parameter<?>>>() {

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(Map.Entry<String, Parameter<?>> o1, Map.Entry<String, Parameter<?>> o2) {
            Object entry1 = o1.getKey();
            Object entry2 = o2.getKey();
            int result = 0;
            if (entry1 != null && entry2 != null) {
                result = String.CASE_INSENSITIVE_ORDER.compare(entry1.toString(), entry2.toString());
            }
            return result;
        }

    };

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void enrichEntryWithParameters(HistoryEntry entry,
                                          AlgoParameters algoParameters,
                                          Collection<String> noneDefaultParameters,
                                          ApplicationContext context) {
        final Set<? extends Map.Entry<?, ?>> keys = algoParameters.asMap().entrySet();
        final List<Map.Entry<?, ?>> sortedKeys = new ArrayList<Map.Entry<?, ?>>(keys);
        // The comparator's entry type is more specific than the wildcard entries here, so it is
        // applied through a raw cast.
        Collections.sort(sortedKeys, (Comparator) KEY_COMPARATOR);
        // Used only as a set of matched names, with null values, so that a second key ending in
        // the same name can be detected.
        final Map<String, ?> alreadyAdded = new HashMap<String, Object>();
        for (Map.Entry<?, ?> oneKey : sortedKeys) {
            final Object gotObject = oneKey.getValue();
            // Keys must be Strings; any other key type fails this cast with a ClassCastException.
            final String key = (String) oneKey.getKey();
            // Example: key "Group: Threshold" gives "Threshold"; if that name is in the
            // collection, the entry is not written here, and a later key with the same ending only
            // logs a warning.
            final String alreadyPresent = contains(noneDefaultParameters, key);
            if (alreadyPresent == null) {
                enrichEntryWithParameter(entry, gotObject, key.toString(), context);
            } else {
                if (alreadyAdded.containsKey(alreadyPresent)) {
                    LOGGER.warn("More than one parameter ends with: \"" + alreadyPresent + "\"");
                } else {
                    alreadyAdded.put(alreadyPresent, null);
                }
            }
        }
    }

    protected String contains(Collection<String> noneDefaultParameters, String key) {
        // When ": " is absent, indexOf returns -1 and the substring starts at 1, so "abc" becomes
        // "bc".
        String shortKey = key.substring(key.indexOf(": ") + 2);
        // Linear scan that returns the first matching element of the collection.
        for (String param : noneDefaultParameters) {
            if (shortKey.equals(param)) {
                return param;
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void enrichEntryWithParameter(HistoryEntry entry, Object gotObject, String key, ApplicationContext context) {
        if (gotObject == null) {
            entry.addParameterEntry(key, "empty");
        } else if (gotObject instanceof Boolean) {
            final boolean bBoolean = ((Boolean)gotObject).booleanValue();
            entry.addParameterEntry(key, bBoolean ? "Yes" : "No");
        } else if (gotObject instanceof Parameter){
            // A Parameter is written under its short description, not under the map key.
            final Parameter<?> aParameter = (Parameter<?>)gotObject;
            final Object value = aParameter.getValue();
            final List<?> allValues = aParameter.getValues();
            if (value == null) {
                // a parameter without a value is not recorded
            } else if (value instanceof Boolean) {
                // Only the first value's type is checked, so every value is assumed to be Boolean.
                List<String> names = new ArrayList<String>();
                for (final Boolean bValue : ((List<Boolean>)allValues)) {
                    names.add(bValue ? "Yes" : "No");
                }
                entry.addParameterEntry(aParameter.getShortDescription(), getListString(names));
            } else if (value instanceof ClcUrlBean) {
                final List<String> names = new ArrayList<String>();
                // Each value is cast to ClcUrlBeanImpl, so any other ClcUrlBean implementation in
                // the list throws a ClassCastException.
                for (final ClcUrlBeanImpl oneBean : ((List<ClcUrlBeanImpl>)allValues)) {
                    final PersistenceStructure persistenceStructure = oneBean.getPersistenceStructure();
                    // A known structure is recorded directly, without parsing the URL.
                    if (persistenceStructure != null) {
                        entry.addReferredObject(persistenceStructure.getId(), persistenceStructure.getName());
                    } else {
                        final String url = oneBean.getUrl();
                        try {
                            final ClcUrl parsedURL = ClcUrlFactory.createClcUrl(url);
                            if (parsedURL instanceof ClcObjectUrl) {
                                final PersistenceStructure structure = ClcUrlFactory.getPersistenceStructureFrom(context, (ClcObjectUrl)parsedURL);
                                entry.addReferredObject(structure.getId(), structure.getName());
                            } else {
                                // URLs that are neither object nor file URLs add nothing.
                                if (parsedURL instanceof ClcFileUrl) {
                                    names.add((String)((ClcFileUrl)parsedURL).getResource());
                                }
                            }
                        } catch (Exception e) {
                            names.add(e.getMessage());
                        }
                    }
                }
                // Object URLs go only to referred objects, so text is written only when file names
                // or error messages were collected.
                if (!names.isEmpty()) {
                    entry.addParameterEntry(aParameter.getShortDescription(), getListString(names));
                }
            } else {
                entry.addParameterEntry(aParameter.getShortDescription(), getListString(allValues));
            }
        } else if (gotObject instanceof List) {
            final List<?> listValue = (List<?>)gotObject;
            StringBuilder builder;
            if (listValue.isEmpty()) {
                entry.addParameterEntry(key, "empty");
            } else {
                builder = new StringBuilder();
                // Example: a list of "a" and "b" is written as "a, b"; ClcObjectParameter items
                // also add a referred object, then still contribute their toString.
                for (Object anObject : listValue) {
                    if (0 < builder.length()) {
                        builder.append(", ");
                    }
                    if (anObject instanceof ClcObjectParameter) {
                        final ClcObjectParameter parameterEntry = (ClcObjectParameter) anObject;
                        entry.addReferredObject(parameterEntry.getObjectId(), parameterEntry.getObjectName());
                    }
                    builder.append(anObject);
                }
                entry.addParameterEntry(key, builder.toString());
            }
        } else {
            entry.addParameterEntry(key, gotObject.toString());
        }
    }

    /**
     * Returns "" for an empty value as judged by Null.isEmpty, the single element's toString
     * without brackets (or "" if it is null), and otherwise List.toString, for example "[1, 2]".
     */
    private static String getListString(List<?> value) {
        String toReturn;
        if (Null.isEmpty(value)) {
            toReturn = "";
        } else if (value.size() == 1) {
            final Object item = value.get(0);
            toReturn = item == null ?  "" : item.toString();
        } else {
            toReturn = value.toString();
        }
        return toReturn;
    }



}
