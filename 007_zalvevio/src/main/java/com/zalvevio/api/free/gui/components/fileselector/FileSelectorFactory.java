package com.zalvevio.api.free.gui.components.fileselector;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.transfer.cloud.RemoteFileAccountRestrictor;
import com.zalvevio.api.free.algorithm.AlgoExecutionEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Factory to use when creating classes of the fileselector package.
 *
 */
public final class FileSelectorFactory {

    /** The implementation class, loaded by name */
    private static final String FILE_SELECTOR_BROWSER_IMPL = "com.zalvevio.framework.components.fileselector.MultiSourceFileBrowserImpl";


    /**
     * Only static members are used, so no instances are made.
     */
    private FileSelectorFactory() {
    }


    /**
     *
     * @return an instance of {@link MultiSourceFileSelector} with the given
     * {@link BrowserFilter}.
     */
    public static MultiSourceFileSelector createMultiSourceFileSelector(final BrowserFilter filter) {
        try {
            // The implementation is loaded and initialized through the plugin class loader. It
            // must declare a constructor taking exactly one BrowserFilter.
            ClassLoader cl = ApplicationContext.PLUGIN_CLASS_LOADER;
            return (MultiSourceFileSelector) Class.forName(FILE_SELECTOR_BROWSER_IMPL, true, cl).
                    getDeclaredConstructor(BrowserFilter.class).newInstance(filter);
        } catch (ReflectiveOperationException ex) {
            // A missing class, a missing constructor, or a constructor that throws all end here.
            // They are logged and rethrown unchecked.
            ClcLogger.Core.error("Problem initializing '" + FILE_SELECTOR_BROWSER_IMPL + "'", ex);
            throw new IllegalStateException(ex);
        }
    }


    /**
     * Creates a {@link BrowserFilterBuilder} for the {@link BrowserFilter} that
     * allows for easy configuration of the filter.
     *
     * <p>The builder will be in the default state:
     * This includes local file support but neither server nor cloud,
     * can select files and cannot select folders,
     * is for multi selection and doesn't have any file filters
     *
     * @return the created filter builder
     */
    public static BrowserFilterBuilder createFilter() {
        return new BrowserFilterBuilder();
    }

    /**
     * Creates a {@link BrowserFilterBuilder} with the given {@code filter}
     * as base. This is useful if modifying an existing filter.
     *
     * @param filter Existing {@link BrowserFilter}
     * @return the created filter builder
     */
    public static BrowserFilterBuilder modifyFilter(final BrowserFilter filter) {
        // Copies every value. The file filter array is kept as the same reference, not copied.
        return new BrowserFilterBuilder(filter);
    }


    /** Fields to keep in a builder and in the implementation */
    private static class BrowserFilterFields {
        boolean includeLocalLocations;
        boolean includeServerLocations;
        boolean includeCloudLocations;
        BrowserFilter.ExecutionContext executionContext;
        boolean filesAreSelectable;
        boolean foldersAreSelectable;
        boolean singleSelection;
        boolean isFreeBrowsingContext;
        RemoteFileAccountRestrictor remoteFileAccountRestrictor;
        FileFilter[] fileFilters;


        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Arrays are hashed by content to match Arrays.equals in equals.
            result = prime * result + Arrays.hashCode(fileFilters);
            result = prime * result + Objects.hash(filesAreSelectable, foldersAreSelectable,
                    includeCloudLocations, includeLocalLocations, includeServerLocations,
                    singleSelection, isFreeBrowsingContext, remoteFileAccountRestrictor, executionContext);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Comparing classes means a builder never equals a built filter holding the same
            // values.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final BrowserFilterFields other = (BrowserFilterFields) obj;
            return Arrays.equals(fileFilters, other.fileFilters)
                    && filesAreSelectable == other.filesAreSelectable
                    && foldersAreSelectable == other.foldersAreSelectable
                    && includeCloudLocations == other.includeCloudLocations
                    && includeLocalLocations == other.includeLocalLocations
                    && includeServerLocations == other.includeServerLocations
                    && remoteFileAccountRestrictor == other.remoteFileAccountRestrictor
                    && isFreeBrowsingContext == other.isFreeBrowsingContext
                    && singleSelection == other.singleSelection
                    && executionContext == other.executionContext;
        }
    }


    /**
     * A builder for easy construction of {@link BrowserFilter}s.
     *
     * <p>Instances can be created by {@link FileSelectorFactory#createFilter()}
     * or from an existing {@link BrowserFilter} by {@link FileSelectorFactory#modifyFilter(BrowserFilter)}
     *
     */
    public static class BrowserFilterBuilder extends BrowserFilterFields {

        /** Private so that instances are only created through the factory methods */
        private BrowserFilterBuilder() {
            this.includeLocalLocations = true;
            this.includeServerLocations = false;
            this.includeCloudLocations = false;
            this.executionContext = BrowserFilter.ExecutionContext.WORKBENCH;
            this.filesAreSelectable = true;
            this.foldersAreSelectable = false;
            this.singleSelection = false;
            this.isFreeBrowsingContext = false;
            // Each builder gets its own restrictor instance, which matters for the identity
            // comparison in equals.
            this.remoteFileAccountRestrictor = new RemoteFileAccountRestrictor();
            this.fileFilters = new FileFilter[0];
        }

        private BrowserFilterBuilder(BrowserFilter filter) {
            this.includeLocalLocations = filter.includeLocalLocations();
            this.includeServerLocations = filter.includeServerLocations();
            this.includeCloudLocations = filter.includeCloudLocations();
            this.executionContext = filter.getExecutionContext();
            this.filesAreSelectable = filter.filesAreSelectable();
            this.foldersAreSelectable = filter.foldersAreSelectable();
            this.singleSelection = filter.isSingleSelection();
            this.isFreeBrowsingContext = filter.isFreeBrowsingContext();
            this.remoteFileAccountRestrictor = filter.getRemoteFileAccountRestriction();
            // The array from the given filter is kept as is.
            this.fileFilters = filter.fileFilters();
        }


        /**
         * A more convenient way of specifying which type of locations
         * should be included if the current browser filter context
         * is being used to restrict a file browser instance being browsing for files for an algorithm.
         *
         * <p>
         * This method will choose which location type to include
         * based on the current {@link AlgoExecutionEnvironment}.
         * <p>
         *
         * @param executionEnvironment execution environment to use when specifying the filter details
         * @return This {@link BrowserFilterBuilder} instance
         */
        public BrowserFilterBuilder forEnvironment(AlgoExecutionEnvironment executionEnvironment) {
            // Overwrites the location flags, context and restrictor set earlier. Calls made after
            // this one override it in turn.
            if (executionEnvironment == null) {
                includeLocalLocations = true;
                includeServerLocations = false;
                includeCloudLocations = true;
                executionContext = BrowserFilter.ExecutionContext.UNKNOWN;
                remoteFileAccountRestrictor = new RemoteFileAccountRestrictor();
            } else {
                // Local files are allowed when running locally, or when running remotely with
                // binary upload allowed.
                includeLocalLocations = !executionEnvironment.isRemote() || executionEnvironment.isBinaryUploadAllowed();
                includeServerLocations = executionEnvironment.canUseServerResources();
                includeCloudLocations = true;
                // The context follows server resources: SERVER if they can be used, otherwise
                // WORKBENCH.
                executionContext = executionEnvironment.canUseServerResources() ? BrowserFilter.ExecutionContext.SERVER : BrowserFilter.ExecutionContext.WORKBENCH;
                remoteFileAccountRestrictor = executionEnvironment.getRemoteFileAccountRestrictor();
            }
            return this;
        }

        public BrowserFilterBuilder includeLocalLocations(boolean value) {
            this.includeLocalLocations = value;
            return this;
        }

        public BrowserFilterBuilder includeServerLocations(boolean value) {
            this.includeServerLocations = value;
            // Only WORKBENCH is moved to SERVER. UNKNOWN stays, and passing false does not move
            // the context back.
            if (value && this.executionContext == BrowserFilter.ExecutionContext.WORKBENCH) {
                this.executionContext = BrowserFilter.ExecutionContext.SERVER;
            }
            return this;
        }

        public BrowserFilterBuilder includeCloudLocations(boolean value) {
            this.includeCloudLocations = value;
            return this;
        }

        /**
         * Call this after includeServerLocations to keep WORKBENCH with server locations included.
         */
        public BrowserFilterBuilder executionContext(BrowserFilter.ExecutionContext value) {
            this.executionContext = value;
            return this;
        }

        public BrowserFilterBuilder withFilesSelectable(boolean value) {
            this.filesAreSelectable = value;
            return this;
        }

        public BrowserFilterBuilder withFoldersSelectable(boolean value) {
            this.foldersAreSelectable = value;
            return this;
        }

        public BrowserFilterBuilder withOnlyFilesSelectable() {
            this.filesAreSelectable = true;
            this.foldersAreSelectable = false;
            return this;
        }

        public BrowserFilterBuilder withOnlyFoldersSelectable() {
            this.filesAreSelectable = false;
            this.foldersAreSelectable = true;
            return this;
        }

        public BrowserFilterBuilder withFilesAndFoldersSelectable() {
            this.filesAreSelectable = true;
            this.foldersAreSelectable = true;
            return this;
        }

        /**
         * Sets if files or folders or both should be selectable.
         * The parameter corresponds to {@link JFileChooser} values
         * FILES_ONLY (0), DIRECTORIES_ONLY (1), and FILES_AND_DIRECTORIES (2).
         *
         * @param mode the selection mode
         * @return this
         */
        public BrowserFilterBuilder withFileSelectionMode(int mode) {
            // FILES_ONLY gives files only and DIRECTORIES_ONLY gives folders only. Any other
            // value, such as 2, makes both selectable.
            this.filesAreSelectable = mode != JFileChooser.DIRECTORIES_ONLY;
            this.foldersAreSelectable = mode != JFileChooser.FILES_ONLY;
            return this;
        }

        public BrowserFilterBuilder forSingleSelection() {
            this.singleSelection = true;
            return this;
        }

        public BrowserFilterBuilder forMultiSelection() {
            this.singleSelection = false;
            return this;
        }

        public BrowserFilterBuilder forFreeBrowsingContext() {
            this.isFreeBrowsingContext = true;
            return this;
        }

        public BrowserFilterBuilder withRemoteFileAccountRestrictor(RemoteFileAccountRestrictor restrictor) {
            this.remoteFileAccountRestrictor = restrictor;
            return this;
        }

        /** Multi selection if true, single selection otherwise */
        public BrowserFilterBuilder forMultiSelection(boolean value) {
            // The flag is stored inverted: true gives multi selection.
            this.singleSelection = !value;
            return this;
        }

        public BrowserFilterBuilder withFileFilter(FileFilter fileFilter) {
            // Replaces any earlier filters instead of adding to them.
            this.fileFilters = new FileFilter[] {fileFilter};
            return this;
        }

        public BrowserFilterBuilder withFileFilters(FileFilter... fileFilters) {
            // The clone keeps later changes to the caller's array out of the builder. A null array
            // throws NullPointerException.
            this.fileFilters = fileFilters.clone();
            return this;
        }

        public BrowserFilterBuilder withFileFilters(List<? extends FileFilter> fileFilters) {
            this.fileFilters = fileFilters.toArray(FileFilter[]::new);
            return this;
        }

        /** Builds a new filter based on the current builder */
        public BrowserFilter build() {
            // The check that files or folders are selectable happens here, not in the setters. The
            // builder can be reused, and later calls do not change filters already built, because
            // each setter replaces the array instead of writing into it.
            return new BrowserFilterImpl(this);
        }

        /** Creates a file selector using the filter specified by this builder */
        public MultiSourceFileSelector createFileSelector() {
            // Each call builds a new filter and creates a new selector instance through
            // reflection.
            return createMultiSourceFileSelector(build());
        }
    }

    /** Immutable implementation of {@link BrowserFilter} */
    private static class BrowserFilterImpl extends BrowserFilterFields implements BrowserFilter {

        public BrowserFilterImpl(BrowserFilterFields fields) {
            // For example, withOnlyFoldersSelectable() followed by withFilesSelectable(true)
            // passes, but withFoldersSelectable(false) on the defaults then
            // withFilesSelectable(false) fails.
            if (!fields.filesAreSelectable && !fields.foldersAreSelectable) {
                throw new IllegalStateException("Either files or folders must be selectable");
            }
            this.includeLocalLocations = fields.includeLocalLocations;
            this.includeServerLocations = fields.includeServerLocations;
            this.includeCloudLocations = fields.includeCloudLocations;
            this.executionContext = fields.executionContext;
            this.filesAreSelectable = fields.filesAreSelectable;
            this.foldersAreSelectable = fields.foldersAreSelectable;
            this.singleSelection = fields.singleSelection;
            this.isFreeBrowsingContext = fields.isFreeBrowsingContext;
            this.remoteFileAccountRestrictor = fields.remoteFileAccountRestrictor;
            this.fileFilters = fields.fileFilters;
        }

        public boolean includeLocalLocations() {
            return includeLocalLocations;
        }

        public boolean includeServerLocations() {
            return includeServerLocations;
        }

        public boolean includeCloudLocations() {
            return includeCloudLocations;
        }

        @Override
        public ExecutionContext getExecutionContext() {
            return executionContext;
        }

        public boolean filesAreSelectable() {
            return filesAreSelectable;
        }

        public boolean foldersAreSelectable() {
            return foldersAreSelectable;
        }

        public boolean isSingleSelection() {
            return singleSelection;
        }

        @Override
        public FileFilter[] fileFilters() {
            // Returns the stored array itself, not a copy.
            return fileFilters;
        }

        @Override
        public boolean isFreeBrowsingContext() {
            return isFreeBrowsingContext;
        }

        @Override
        public RemoteFileAccountRestrictor getRemoteFileAccountRestriction() {
            return remoteFileAccountRestrictor;
        }
    }


}
