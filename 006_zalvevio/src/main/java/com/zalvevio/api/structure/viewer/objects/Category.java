/*
 * A named grouping node in the object tree that holds child objects through AbstractContainer. It
 * can carry one icon, which is used for both the open and closed states.
 */
package com.zalvevio.api.structure.viewer.objects;

import javax.swing.Icon;

public final class Category extends AbstractContainer {
    private String categoryName;
    private Icon categoryIcon;

    /**
     * The icon may be null, in which case providesCustomIcons reports false.
     */
    Category(String categoryName, Icon categoryIcon) {
        this.categoryName = categoryName;
        this.categoryIcon = categoryIcon;
    }

    Category(String categoryName) {
        this(categoryName, null);
    }

    @Override
    public String getDisplayName() {
        return categoryName;
    }

    @Override
    public String toString() {
        return "Category: " + getDisplayName();
    }

    public void setCategoryName(String name) {
        categoryName = name;
    }

    @Override
    public boolean providesCustomIcons() {
        return categoryIcon != null;
    }

    @Override
    public Icon getOpenIcon() {
        return categoryIcon;
    }

    @Override
    public Icon getCloseIcon() {
        return categoryIcon;
    }

    @Override
    public Icon getLeafIcon() {
        return null;
    }
}
