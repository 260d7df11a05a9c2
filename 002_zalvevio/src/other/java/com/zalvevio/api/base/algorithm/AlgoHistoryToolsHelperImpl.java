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

/**
 * Implementation that works with {@link ClcObjectParameter}.
 * 
 */
public class AlgoHistoryToolsHelperImpl
    implements AlgoHistoryTools.AlgoHistoryToolsHelper {
    
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, 
        "AlgoHistoryToolsHelperImpl");
    
    /**
     * Order the list sorted and case-insensitive.
     */
    private static final Comparator<Map.Entry<String, Parameter<?>>>
        KEY_COMPARATOR =
        new Comparator<Map.Entry<String, Parameter<?>>>() {
            // If either key is null the entries compare as equal, so such entries get no defined
            // place in the order.
            @Override
            public int compare(final Map.Entry<String, Parameter<?>> o1,
                final Map.Entry<String, Parameter<?>> o2) {
                final Object key1 = o1.getKey();
                final Object key2 = o2.getKey();
                if ((key1 != null) && (key2 != null)) {
                    return String.CASE_INSENSITIVE_ORDER.compare(key1.toString(),
                        key2.toString());
                }
                return 0;
            }
        };

    /**
     * Enriches the existing history entry with the parameter information
     * contained in the algorithm parameters.
     *
     * @param entry the entry to enrich
     * @param params the parameters to obtain information from
     * @param excludeParameters the parameters to exclude from processing, the
     * listed parameters should be objects as opposed to complex arguments. That
     * is only content information should be listed since the user probably
     * wouldn't be interested in such information in the history.
     * @param context The application context.
     */
    public void enrichEntryWithParameters(final HistoryEntry entry,
        final AlgoParameters params,
        final Collection<String> excludeParameters,
        final ApplicationContext context) {
        final Set<Map.Entry<String, Parameter<?>>> entries =
            params.asMap().entrySet();
        final List<Map.Entry<String, Parameter<?>>> sortedEntries =
            new ArrayList<Map.Entry<String, Parameter<?>>>(entries);
        // Sorting gives the history a fixed order that ignores case, e.g. "b: x" comes before "C:
        // y".
        Collections.sort(sortedEntries, KEY_COMPARATOR);
        // The map works only as a set of exclusions already matched, and every value is null. A
        // second match logs a warning.
        final Map<String, String> unusedExclusions = new HashMap<String, String>();
        for (Map.Entry<String, Parameter<?>> argEntry : sortedEntries) {
            Object value = argEntry.getValue();
            String key = argEntry.getKey();
            // Exclusions are matched against the key with its group prefix removed, not against
            // the full key.
            String matchedExclusion = contains(excludeParameters, key);
            if (matchedExclusion != null) {
                if (unusedExclusions.containsKey(matchedExclusion)) {
                    LOGGER.warn("More than one parameter ends with: \"" + matchedExclusion + "\"");
                }
                unusedExclusions.put(matchedExclusion, null);
                continue;
            }
            enrichEntryWithParameter(entry, value, key.toString(), context);
        }
    }
    
    
    protected String contains(final Collection<String> parameterExclusions, String key) {
        // Everything up to and including the first ": " is dropped, e.g. "Group: Name" becomes
        // "Name".
        final String rawParameterName = key.substring(key.indexOf(": ") + 2); // remove group
        for (String exclusion : parameterExclusions) {
            // The match is exact and case-sensitive.
            if (rawParameterName.equals(exclusion)) {
                return exclusion;
            }
        }
        return null;
    }

    /**
     * Enriches the existing history entry with the parameter information
     * contained in the individual parameter.
     * @param entry the entry to enrich
     * @param value the parameter value
     * @param key the parameter key
     * @param context The application context.
     */
    public void enrichEntryWithParameter(final HistoryEntry entry,
        final Object value, final String key,
        final ApplicationContext context) {
        // A null value is still recorded, as the text "empty".
        if (value == null) {
            entry.addParameterEntry(key, "empty");
        } else if (value instanceof Boolean) {
            final String yesOrNo = (Boolean) value ? "Yes" : "No";
            entry.addParameterEntry(key, yesOrNo);
        } else if (value instanceof Parameter) {
            final Parameter<?> parameter = (Parameter<?>) value;
            final Object paramValue = parameter.getValue();
            final List<?> paramValues = parameter.getValues();
            // A Parameter with a null value adds no entry at all, not even "empty".
            if (paramValue == null) {
                return;
            } else if (paramValue instanceof Boolean) {
                final List<String> booleanValues = new ArrayList<String>();
                // Every element of getValues must be a Boolean, or the cast throws.
                for (Object object : paramValues) {
                    final String yesOrNo = (Boolean) object ? "Yes" : "No";
                    booleanValues.add(yesOrNo);
                }
                entry.addParameterEntry(
                    ((Parameter<?>) value).getShortDescription(),
                    getListString(booleanValues));
            } else if (paramValue instanceof ClcUrlBean) {
                final List<Object> messageValues = new ArrayList<Object>();
                for (Object object : paramValues) {
                    // Elements must be ClcUrlBeanImpl instances, not only ClcUrlBean.
                    final ClcUrlBeanImpl url = (ClcUrlBeanImpl) object;
                    final PersistenceStructure ps = url.getPersistenceStructure();
                    // An already resolved persistence structure is recorded by id, and its URL is
                    // not parsed.
                    if (ps != null) {
                        entry.addReferredObject(ps.getId(), ps.getName());
                    } else {
                        final String urlBean = url.getUrl();
                        try {
                            final ClcUrl clcUrl = ClcUrlFactory.createClcUrl(urlBean);
                            if (clcUrl instanceof ClcObjectUrl) {
                                ClcObjectUrl objectUrl = (ClcObjectUrl) clcUrl;
                                PersistenceStructure referredObjectPS =
                                    ClcUrlFactory.getPersistenceStructureFrom(context, objectUrl);
                                // If the object cannot be resolved, this throws, and the catch
                                // below records the message as text.
                                entry.addReferredObject(referredObjectPS.getId(),
                                    referredObjectPS.getName());
                            } else if (clcUrl instanceof ClcFileUrl) {
                                ClcFileUrl fileUrl = (ClcFileUrl) clcUrl;
                                Object resource = fileUrl.getResource();
                                // File URLs have no id, so they can only appear in the text entry.
                                messageValues.add(resource); // no notion of ID of the resources
                            }
                        } catch (Exception e) {
                            // Any failure to parse or resolve one URL is written into the text.
                            // The other URLs are still processed.
                            messageValues.add(e.getMessage());
                        }
                    } 
                }
                // The text entry is added only when at least one value could not become a referred
                // object.
                if (!messageValues.isEmpty()) {
                    entry.addParameterEntry(((Parameter) value).getShortDescription(),
                        getListString(messageValues));
                }
            } else {
                entry.addParameterEntry(
                    ((Parameter<?>) value).getShortDescription(),
                    getListString(paramValues));
            }
        } else if (value instanceof List) {
            final List<?> list = (List<?>) value;
            if (list.isEmpty()) {
                entry.addParameterEntry(key, "empty");
                return;
            }
            final StringBuilder sb = new StringBuilder();
            for (Object object : list) {
                // The separator depends on the builder's length, so an element that prints as
                // empty text adds no separator.
                if ((0 < sb.length())) {
                    sb.append(", ");
                }
                // Object parameters are recorded as referred objects and also appear in the text.
                if (object instanceof ClcObjectParameter) {
                    entry.addReferredObject(
                        ((ClcObjectParameter) object).getObjectId(),
                        ((ClcObjectParameter) object).getObjectName());
                }
                sb.append(object);
            }
            entry.addParameterEntry(key, sb.toString());
        } else {
            entry.addParameterEntry(key, value.toString());
        }
    }

    /**
     * Formats a list as a String: a single element as itself, several
     * elements in the list's own string form.
     * @param aList a list of values to format
     * @return a String with all the values, or empty String if the list is empty
     */
    private static String getListString(final List<?> aList) {
        // A single element is printed as itself, and a null element as "". Several elements use
        // the list's own format, e.g. ["a", "b"] becomes "[a, b]".
        if (Null.isEmpty(aList)) {
            return "";
        } else if (aList.size() == 1) {
            final Object object = aList.get(0);
            return object == null ? "" : object.toString();
        }
        return aList.toString();
    }
}
