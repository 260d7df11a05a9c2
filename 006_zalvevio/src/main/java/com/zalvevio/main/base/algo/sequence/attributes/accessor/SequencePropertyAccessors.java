/*
 * Picks the accessor for a column by trying candidates in a fixed order and returning the first
 * whose supportsColumnName accepts the name: core accessors, known annotations with parsers, known
 * annotations without, custom attributes, ill-defined custom attributes, and finally the
 * unknown-annotation accessor, which accepts every name. The check methods build on this lookup
 * and return a message when the chosen accessor cannot be read or set, or null when it can.
 */
package com.zalvevio.main.base.algo.sequence.attributes.accessor;

import com.zalvevio.main.base.algo.sequence.common.SequenceAttributeOrders;

import java.util.ArrayList;
import java.util.List;

public class SequencePropertyAccessors {

    public static SequencePropertyAccessor getSequencePropertyAccessor(String columnName,
            SequencePropertyAccessorsContext ctx) {
        List<SequencePropertyAccessor> lookAmong = new ArrayList<>();
        lookAmong.addAll(CoreSequencePropertyAccessors.getAll());

        // These assertions check that the attribute ordering agrees with the order in which
        // accessors are added here.
        SequenceAttributeOrders.assertCorePrecedesAnnotations();
        lookAmong.add(new KnownRestrictedAnnotationAccessor());
        lookAmong.add(new KnownUnrestrictedAnnotationAccessor());

        SequenceAttributeOrders.assertAnnotationsPrecedeCustomAttributes();
        lookAmong.add(new CustomAttributeAccessor(ctx));
        lookAmong.add(new IllDefinedCustomAttributeAccessor(ctx));

        // Must stay last because it accepts any name; a candidate added after it would never be
        // reached.
        lookAmong.add(new UnknownAnnotationAccessor());

        for (SequencePropertyAccessor accessor : lookAmong) {
            if (accessor.supportsColumnName(columnName)) {
                return accessor;
            }
        }
        throw new IllegalArgumentException("Cannot handle column " + columnName);
    }

    /**
     * Matchable for search or input
     */
    public static String checkMatchable(String columnName, SequencePropertyAccessorsContext ctx) {
        SequencePropertyAccessor accessor = getSequencePropertyAccessor(columnName, ctx);
        if (accessor == null) {
            return "Cannot match by " + columnName + " (unrecognized)";
        } else if (!(accessor instanceof SequencePropertyGetter)) {
            return "Cannot match by " + columnName;
        } else {
            return null;
        }
    }

    /**
     * Settable check.
     */
    public static String checkSettable(String columnName, SequencePropertyAccessorsContext ctx) {
        SequencePropertyAccessor accessor = getSequencePropertyAccessor(columnName, ctx);
        if (accessor == null) {
            return "Cannot set " + columnName + " (unrecognized)";
        } else if (!(accessor instanceof SequencePropertySetter)) {
            return "Cannot set " + columnName;
        } else {
            return null;
        }
    }

}
