package com.zalvevio.framework.action.tree.favorites;

import java.io.Serializable;

/**
 * Interface describing favorites entries.
 */
@Deprecated
public interface FavoritesEntry extends Serializable {
    /**
     * Provides the classkey of the wrapped object or action.
     * @return the wrapped class key.
     */
    String getWrappedClassKey();
}
