/*
 * Lets search widgets move focus to the left list or to its first item.
 */
package com.zalvevio.api.genomics.referencedata;

public interface ReferenceDataSearchWidgetContext {

    void navigateToFirstItemInLeftList();
    void navigateToLeftList();

}
