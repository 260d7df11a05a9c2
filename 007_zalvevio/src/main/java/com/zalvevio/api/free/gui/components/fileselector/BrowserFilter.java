package com.zalvevio.api.free.gui.components.fileselector;

import com.zalvevio.api.clc.base.transfer.cloud.RemoteFileAccountRestrictor;

import javax.swing.filechooser.FileFilter;

/**
 * This lays out the restrictions for the what a file browser
 * is allowed to show to the user. For instance what kind of files
 * or what type of locations shall be shown.
 */
public interface BrowserFilter {

    /**
     *
     * @return whether local locations can be shown
     */
    boolean includeLocalLocations();

    /**
     *
     * @return whether server locations can be shown
     */
    boolean includeServerLocations();

    /**
     *
     * @return whether cloud locations can be shown
     */
    boolean includeCloudLocations();


    /**
     * When looking at the server, you'll often want a filter to have the right "context". For example, am I looking at something
     * on the server to get results put into a directory there, or am I looking at something on the server to get the server to upload
     * the file?
     *
     * <p>Note: This is just a context, it does not restrict what you can actually do.
     */
    ExecutionContext getExecutionContext();

    /**
     *
     * @return whether file elements can be selected
     */
    boolean filesAreSelectable();

    /**
     *
     * @return whether folder elements can be selected
     */
    boolean foldersAreSelectable();

    /**
     *
     * @return whether the selection should be single or multiple
     */
    boolean isSingleSelection();

    /**
     *
     * @return whether the selection is executed within a context
     * that is connected to a browsable object or just a general context.
     */
    boolean isFreeBrowsingContext();

    /**
     *
     * @return {@link RemoteFileAccountRestrictor} for showing the user's remote accounts
     */
    RemoteFileAccountRestrictor getRemoteFileAccountRestriction();

    /**
     *
     * @return the instantiated file filters
     */
    FileFilter[] fileFilters();


    /**
     * The context that a file-chooser deals with can be a number of different things. This is used to add more context to the filter.
     */
    enum ExecutionContext {
        /**
         * The builder starts at WORKBENCH. includeServerLocations(true) moves it to SERVER, and
         * forEnvironment(null) sets UNKNOWN.
         */
        WORKBENCH, SERVER, UNKNOWN
    }

}
