package com.zalvevio.api.clc.url;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** @see KnownUrls */
public final class KnownUrlContext {

    private static final String PROVIDER = StringTools.id("provider");
    private static final String ORGANISM = StringTools.id("organism");
    private static final String KEY = StringTools.id("key");

    /**
     * Shared by every caller of empty(); this works because no method changes an instance after
     * construction, and with() always builds a new one.
     */
    private static final KnownUrlContext EMPTY = new KnownUrlContext(Collections.emptyMap());

    /**
     * Returns the default contexts of a ClcObject (empty if there are none)
     */
    public static List<KnownUrlContext> getDefaultContextAnnotation(ClcObject obj) {
        // Anything that is not a List, null included, gives an empty list instead of an error.
        final Object annotation = obj.getAnnotation(CLC_OBJECT_ANNOTATION_KEY);
        if (!(annotation instanceof List)) {
            return Collections.emptyList();
        }
        final List<?> annotationList = (List<?>) annotation;
        final List<KnownUrlContext> contextList = new ArrayList<KnownUrlContext>();
        // List elements that are not Maps are skipped, and map entries whose key or value is not a
        // String are dropped.
        for (Object tmp : annotationList) {
            if (!(tmp instanceof Map)) {
                continue;
            }
            final Map<?, ?> annotationCtx = (Map<?, ?>) tmp;
            final Map<String, String> contextMap = new LinkedHashMap<String, String>();
            for (Map.Entry<?, ?> entry : annotationCtx.entrySet()) {
                if ((entry.getKey() instanceof String) && (entry.getValue() instanceof String)) {
                    contextMap.put((String) entry.getKey(), (String) entry.getValue());
                }
            }
            // A Map whose entries were all dropped still adds an empty context, so the result has
            // one context per Map element.
            contextList.add(KnownUrlContext.fromMap(contextMap));
        }
        return Collections.unmodifiableList(contextList);
    }

    /**
     * Sets the default context of a ClcObject
     */
    public static void putDefaultContextAnnotation(ClcObject obj, List<KnownUrlContext> list) {
        // Stored as plain string maps, which is the shape getDefaultContextAnnotation reads back.
        // Each map is a copy, so changes to the stored annotation never reach the context.
        final List<Map<String, String>> annotation = new ArrayList<Map<String, String>>(list.size());
        for (KnownUrlContext ctx : list) {
            annotation.add(new LinkedHashMap<String, String>(ctx.map));
        }
        obj.addAnnotation(CLC_OBJECT_ANNOTATION_KEY, annotation);
    }

    /**
     * Shared by the getter and the setter; contexts are only found under this exact key.
     */
    private static final String CLC_OBJECT_ANNOTATION_KEY = "clc_url_ctx";

    /**
     * Creates an undefined context
     * @see KnownUrlBuilder
     */
    public static KnownUrlContext empty() {
        return EMPTY;
    }

    /** @see #empty() */
    public static KnownUrlContext fromMap(Map<String, String> map) {
        return new KnownUrlContext(map);
    }

    private final Map<String, String> map;

    private KnownUrlContext(Map<String, String> map) {
        // The map is copied, so later changes to the caller's map cannot alter this context or its
        // hashCode. A null map throws NullPointerException.
        this.map = new LinkedHashMap<String, String>(map);
    }

    /** Returns a copy of the current context updated with an additional entry */
    public KnownUrlContext with(String key, String value) {
        final Map<String, String> newMap = new LinkedHashMap<String, String>(map);
        newMap.put(key, value);
        return new KnownUrlContext(newMap);
    }

    /** Returns a copy of the current context updated with a provider entry */
    public KnownUrlContext withProvider(String value) {
        return with(PROVIDER, value);
    }

    /** Returns a copy of the current context updated with an organism entry */
    public KnownUrlContext withOrganism(String value) {
        return with(ORGANISM, value);
    }

    /** Returns a copy of the current context updated with a key entry */
    public KnownUrlContext withKey(String value) {
        return with(KEY, value);
    }

    public Map<String, String> asMap() {
        return Collections.unmodifiableMap(map);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof KnownUrlContext)) {
            return false;
        }
        final KnownUrlContext other = (KnownUrlContext) o;
        // Only the entries count, not their order. toString still shows entries in insertion
        // order.
        return this.map.equals(other.map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return "UrlBuilderContext" + map;
    }

}
