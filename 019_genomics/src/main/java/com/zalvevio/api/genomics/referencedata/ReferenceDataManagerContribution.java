/*
 * Describes one pluggable section of the reference data manager: its caption, description, tool
 * tip and icon, hooks for the start and end of a session, and the list of groups for a session.
 * Toolbar and search support are opt-in: both support flags default to false, and the matching
 * factory methods throw UnsupportedOperationException until overridden.
 */
package com.zalvevio.api.genomics.referencedata;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.gui.search.SearchWidget;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

public interface ReferenceDataManagerContribution {

    String getCaption();

    String getDescription();

    String getToolTip();

    Icon getIcon();

    /**
     * May throw StartOfSessionByLocationException to report failures for each reference location.
     */
    void startOfSession(ReferenceDataManagerSession session, Activity activity) throws StartOfSessionByLocationException, Exception;

    void endOfSession(ReferenceDataManagerSession session);

    List<? extends ReferenceDataDialogEntryGroup> getGroups(ReferenceDataManagerSession session);

    static void assertSingletons() {
    }

    default boolean supportsToolBar() {
        return false;
    }

    default JComponent createToolBarComponent(ReferenceDataManagerSession session) {
        throw new UnsupportedOperationException("Override to create toolbar");
    }

    default void disposeToolBarComponent(ReferenceDataManagerSession session, JComponent component) {
        // do nothing
    }

    default boolean supportsSearching() {
        return false;
    }

    default SearchWidget<?> createSearchWidget(ReferenceDataManagerSession session, ReferenceDataSearchWidgetContext context) {
        throw new UnsupportedOperationException("Override to support searching");
    }

}
