/*
 * Offers two static methods with empty bodies, so calling them has no effect.
 */
package com.zalvevio.main.base.algo.sequence.common;

public class SequenceAttributeOrders {
    public static void assertCorePrecedesAnnotations() {
    }

    public static void assertAnnotationsPrecedeCustomAttributes() {
    }
}
