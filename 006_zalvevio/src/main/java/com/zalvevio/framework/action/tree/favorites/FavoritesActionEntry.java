package com.zalvevio.framework.action.tree.favorites;

/**
 * An action entry of the favorites.
 */
@Deprecated
public class FavoritesActionEntry extends AbstractFavoritesEntry {

    /**
     * Fixed so that favorites entries serialized earlier can still be read back.
     */
    private static final long serialVersionUID = -4547459516632565051L;
}
