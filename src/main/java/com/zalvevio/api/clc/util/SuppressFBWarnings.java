package com.zalvevio.api.clc.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Tells the FindBugs/SpotBugs static analysis not to report the named bug patterns for the
 * annotated element, giving the reason.
 */
@Retention(RetentionPolicy.CLASS)
public @interface SuppressFBWarnings {

    /**
     * @return the bug patterns that are not reported, such as "NP_BOOLEAN_RETURN_NULL"
     */
    String[] value() default {};

    /**
     * @return why the patterns do not apply
     */
    String justification() default "";
}
