/*
 * Plugin contract joining Identifiable and Named, plus a numeric version.
 */
package com.zalvevio.api.base.framework;

import com.zalvevio.api.base.util.Named;

public interface ClcPlugin extends Identifiable, Named {

    /**
     * A double, so versions compare as numbers, not as text.
     */
    double getVersion();

}
