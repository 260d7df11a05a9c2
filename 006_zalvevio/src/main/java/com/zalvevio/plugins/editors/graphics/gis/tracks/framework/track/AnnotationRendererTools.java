/*
 * Formats an Annotatable's annotations into an indented plain-text block appended to a
 * StringBuilder. getAnnotations first groups the key/value pairs by key, and appendAnnotations
 * then walks the keys. A key with one value goes on a single "key: value" line, and a key with
 * several values goes under a header with one line per value.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnnotationRendererTools {
    /**
     * Writes one two-space-indented key/value entry followed by the platform line separator, so
     * consecutive calls produce one entry per line.
     */
    public static void append(StringBuilder sb, String key, String value) {
        sb.append("  " + formatKeyValue(key, value));
        sb.append(Platform.getLineSeparator());
    }

    private static String formatKeyValue(String key, Object value)
    {
        // The joined "key: value" text is run through StringTools.insertLineBreaks with 80,
        // trimmed, and then passed to formatWrapped with 6 before it is returned.
        String ra = StringTools.insertLineBreaks(key + ": " + value, 80);
        ra = ra.trim();
        String s = StringTools.formatWrapped(ra, 6, false);
        return s;
    }


    public static void appendAnnotations(Annotatable v, StringBuilder sb, int maxAnnotationValuesToPrint) {
        final Map<Object, List<Object>> annotations = getAnnotations(v);

        for (Object key : v.getAnnotationKeys()) {
            final List<Object> values = annotations.get(key);
            // Null values are dropped before counting, so a key whose values are all null is
            // skipped and never printed as "null".
            values.removeAll(CreateList.of((Object)null));
            if (values.size() == 0) {
                // no annotations by this key
                continue;
            }
            if (values.size() == 1) {
                append(sb, key.toString(), values.get(0).toString());
                continue;
            }

            // Only keys with two or more non-null values reach the multi-line form.
            append(sb, key, values, maxAnnotationValuesToPrint);
        }
    }

    public static void append(StringBuilder sb, Object key, List<Object> values, int maxAnnotationValuesToPrint) {
        values.removeAll(CreateList.of((Object)null));
        if (values.isEmpty()) return;

        // The header names the truncation only when values are cut off; for example, 5 values with
        // a limit of 3 gives "key: (showing 3 of 5 entries)".
        if (values.size() <= maxAnnotationValuesToPrint) {
            sb.append(String.format("  %s:", key.toString()));
        }
        else {
            sb.append(String.format("  %s: (showing %d of %d entries)", key.toString(), maxAnnotationValuesToPrint, values.size()));
        }
        sb.append(Platform.getLineSeparator());

        int annotationsAdded = 0;
        for (Object value : values) {
            // The post-increment compares the count before this value, so exactly
            // maxAnnotationValuesToPrint values are printed; with a limit of 3 the fourth
            // iteration sees 3 and breaks. A limit of 0 or less prints only the header.
            if (annotationsAdded++ >= maxAnnotationValuesToPrint) {
                break;
            }

            sb.append(String.format("      %s", value.toString()));
            sb.append(Platform.getLineSeparator());
        }
    }


    public static Map<Object, List<Object>> getAnnotations(Annotatable v) {
        // group values by key
        final Map<Object, List<Object>> annotations = new LinkedHashMap<Object, List<Object>>();
        final NoRemovalIterator<ClcKeyValue> ait = v.getAnnotationIterator();
        while (ait.hasNext()) {
            final ClcKeyValue kv = ait.next();
            // The LinkedHashMap keeps keys in first-seen order, and repeated keys collect their
            // values into one list in iterator order.
            if (annotations.containsKey(kv.getKey())) {
                annotations.get(kv.getKey()).add(kv.getValue());
            }
            else {
                annotations.put(kv.getKey(), CreateList.of(kv.getValue()));
            }
        }
        return annotations;
    }
}
