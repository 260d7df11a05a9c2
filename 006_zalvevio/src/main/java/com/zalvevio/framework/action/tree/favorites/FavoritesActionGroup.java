package com.zalvevio.framework.action.tree.favorites;

/**
 * An action group of the favorites.
 */
@Deprecated
public class FavoritesActionGroup extends AbstractFavoritesEntry {

    /**
     * Fixed so that favorites groups serialized earlier can still be read back.
     */
    private static final long serialVersionUID = -652953306549326478L;
}
