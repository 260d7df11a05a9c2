/*
 * Keeps static registries of file-source providers and builds the list of selector components for
 * a BrowserFilter. Any number of general providers can register, under a lock on their list, and
 * one server provider can be set once. getBrowsers puts the local selector first, then the server
 * provider's selectors, then all other providers' selectors sorted by description. A placeholder
 * source fills the list when it would be empty. The result is paired with a noun phrase such as
 * "files" that describes what the filter lets the user pick.
 */
package com.zalvevio.framework.components.fileselector;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.free.gui.components.fileselector.BrowserFilter;
import com.zalvevio.api.free.gui.components.fileselector.FileSelectionChangedListener;
import com.zalvevio.api.free.gui.components.fileselector.FileSelectorRegistry;
import com.zalvevio.api.free.gui.components.fileselector.SingleSourceFileSelector;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Registry for file source controls for file selection dialogs
 * 
 */
public final class FileSelectorRegistryImpl {

	private final static List<FileSelectorRegistry.FileSelectorProvider> PROVIDERS = new ArrayList<>();
	private static FileSelectorRegistry.FileSelectorProvider serverProvider;

	private FileSelectorRegistryImpl() {
		//Only static methods
	}

	/**
	 * Create {@link SingleSourceFileSelector components} for a certain {@link BrowserFilter}
	 * 
	 * @param filter decides which browsers to create
	 * @return components to put in a dialog or screen
	 */
	public static FileBrowsers getBrowsers(BrowserFilter filter) {
		// A filter allowing neither files nor folders is rejected before any provider is asked.
		if (!filter.filesAreSelectable() && !filter.foldersAreSelectable()) {
			throw new IllegalStateException("Either files or folders must be selectable");
		}

		List<SingleSourceFileSelector> otherBrowsers;
		// Providers are queried while the lock is held, and their selectors are gathered into a
		// new list; sorting then runs on that list outside the lock.
		synchronized (PROVIDERS) {
			otherBrowsers = PROVIDERS.stream()
				.flatMap(p -> p.getFileSelectors(filter).stream())
				.collect(Collectors.toList());
		}
		// The default-locale Collator orders descriptions alphabetically for the user's language
		// rather than by character code. Only provider selectors are sorted; local and server
		// entries keep their fixed leading order.
		otherBrowsers.sort(Comparator.comparing(SingleSourceFileSelector::getDescription, Collator.getInstance()));
		
		List<SingleSourceFileSelector> browsers = new ArrayList<>();
		
		addLocalBrowser(filter, browsers);
		addServerBrowser(filter, browsers);
		
		browsers.addAll(otherBrowsers);
		
		String description = createDescription(filter);		
		
		if (browsers.isEmpty()) {
			// The placeholder keeps the list non-empty, so callers always have at least one
			// component to show.
			browsers.add(new NoValidFileSource());
		}

		return new FileBrowsers(browsers, description);		
	}

	private static void addLocalBrowser(BrowserFilter filter, List<SingleSourceFileSelector> browsers) {
		if (filter.includeLocalLocations()) {
			// LocalSingleFileSelector is used only for single selection off macOS. Multiple
			// selection, or any selection on macOS, uses LocalFileSelector.
			if (filter.isSingleSelection() && !Platform.isMacOSX()) {
				LocalSingleFileSelector localFilesSelector = new LocalSingleFileSelector(filter);
				browsers.add(localFilesSelector);
			} else {
				LocalFileSelector localFilesSelector = new LocalFileSelector(filter);
				browsers.add(localFilesSelector);
			}
		}
	}

	private static void addServerBrowser(BrowserFilter filter, List<SingleSourceFileSelector> browsers) {
		// Until setServerProvider has been called with a non-null provider, no server selectors
		// are added.
		if (serverProvider != null) {
			browsers.addAll(serverProvider.getFileSelectors(filter));
		}
	}

	/**
	 * Files not selectable yields folder wording and folders not selectable yields file wording.
	 * Example: single selection of folders only gives "folder"; multiple selection with both
	 * allowed gives "files and folders".
	 */
	private static String createDescription(BrowserFilter filter) {
		if (!filter.filesAreSelectable()) {
			return filter.isSingleSelection() ? "folder" : "folders";
		}
		
		if (!filter.foldersAreSelectable()) {
			return filter.isSingleSelection() ? "file" : "files";
		}

		return filter.isSingleSelection() ? "file or folder" : "files and folders";
	}

	/**
	 * Register a provider of new browsers
	 * @param provider of browsers
	 */
	public static void registerProvider(FileSelectorRegistry.FileSelectorProvider provider) {
		synchronized (PROVIDERS) {
			// A null provider is rejected here. Duplicates are not checked, so a provider
			// registered twice contributes its selectors twice.
			PROVIDERS.add(Objects.requireNonNull(provider));
		}
	}
	
	/**
	 * Set provider of server file source browsers
	 * @param serverProvider of server browsers
	 */
	public static void setServerProvider(FileSelectorRegistry.FileSelectorProvider serverProvider) {
		// A second call throws even with the same provider. Setting null leaves the field unset,
		// so a later call still succeeds.
		if (FileSelectorRegistryImpl.serverProvider != null) {
			throw new IllegalStateException("Should only be set once");
		}
		
		FileSelectorRegistryImpl.serverProvider = serverProvider;
	}

	public static class FileBrowsers {

		private final List<SingleSourceFileSelector> browsers;
		private final String description;

		public FileBrowsers(List<SingleSourceFileSelector> browsers, String description) {
			// The list is stored as given; getBrowsers passes a list it has just built.
			this.browsers = browsers;
			this.description = description;
		}

		/**
		 * @return actual components to show in gui
		 */
		public List<SingleSourceFileSelector> getBrowsers() {
			return browsers;
		}

		/**
		 * @return description of this list of browsers
		 */
		public String getContentDescription() {
			return description;
		}
	}
	
	/**
	 * Stands in when no source exists. It ignores listeners and requested selections, shows a
	 * centred label, always reports an empty selection and can view no files.
	 */
	private static final class NoValidFileSource implements SingleSourceFileSelector {
		@Override
		public void addSelectionChangedListener(FileSelectionChangedListener selectionListener) {
		}

		@Override
		public void removeSelectionChangedListener(FileSelectionChangedListener selectionListener) {
		}

		@Override
		public void setSelectedFiles(List<ClcUrlBean> selectedFiles, boolean onlyValid) {
		}

		@Override
		public JComponent getView() {
			final JLabel label = new JLabel("No file sources available");
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setBorder(BorderFactory.createTitledBorder(""));
			return label;
		}

		@Override
		public List<ClcUrlBean> getSelectedFiles() {
			return List.of();
		}

		@Override
		public String getDescription() {
			return "No file sources available";
		}

		@Override
		public String getDetailedDescription() {
			return null;
		}

		@Override
		public boolean canView(List<ClcUrl<?>> files) {
			return false;
		}
	}
}
