/*
 * Shows a chosen set of file URLs in a read-only text field next to a Browse button. A selection
 * arrives from the Browse dialog, from files dropped on the field, or from the setters, and always
 * passes through one path: it is filtered by the current location rules, stored, shown as names,
 * and announced to change listeners. Every constructor ends in one that holds a mutable filter
 * builder. That builder is shared by location filtering, the Browse dialog and drop handling.
 * Changing enabled locations rebuilds the filter and drops any stored URLs it no longer admits.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcLocalFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.base.transfer.cloud.RemoteFileAccountRestrictor;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.algorithm.AlgoExecutionEnvironment;
import com.zalvevio.api.free.gui.components.fileselector.BrowserFilter;
import com.zalvevio.api.free.gui.components.fileselector.FileSelectorDialog;
import com.zalvevio.api.free.gui.components.fileselector.FileSelectorFactory;
import com.zalvevio.api.free.gui.components.fileselector.FileSelectorFactory.BrowserFilterBuilder;
import com.zalvevio.api.free.gui.components.fileselector.MultiSourceFileSelector;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.SimpleClcIcon;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;

/**
 * A read-only text field for choosing files. The user can choose the file(s)
 * using a file selector or by dropping files on the field.
 *
 */
public class FileBrowser extends JPanel implements Cleanupable {

	/*******************************************************************************
	 * STATIC DATA
	 */
	private static final long serialVersionUID = 4982905895692514205L;
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, FileBrowser.class);

	/**
	 * Specifies whether file, folder, or both file and folder can be chosen.
	 */
	public enum SelectionMode {
		/**
		 * Each constant carries the matching JFileChooser mode, which becomes the selection mode
		 * of the filter builder.
		 */
		FILES_ONLY(JFileChooser.FILES_ONLY),
		DIRECTORIES_ONLY(JFileChooser.DIRECTORIES_ONLY),
		FILES_AND_DIRECTORIES(JFileChooser.FILES_AND_DIRECTORIES);

		private final int fileChooserConstant;

		private SelectionMode(int fileChooserConstant) {
			this.fileChooserConstant = fileChooserConstant;
		}

		public int getJFileChooserConstant() {
			return this.fileChooserConstant;
		}
	}

	/*******************************************************************************
	 * MEMBER VARIABLES
	 */
	private final ChangeEvent changeEvent = new ChangeEvent(this);
	/**
	 * Its preferred and minimum widths are forced to zero, so its width comes only from the
	 * GridBag weight and long file names never widen the panel.
	 */
	private final JTextField field;
	private final JButton browseButton;
	private final DefaultClcAction browseAction;
	/**
	 * Copy-on-write, so a listener may add or remove listeners while an event is being fired
	 * without disturbing the loop.
	 */
	private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();
	/**
	 * Never null: setting null stores an empty list instead. It is replaced as a whole on each
	 * change rather than edited in place.
	 */
	private List<ClcUrlBean> selectedUrls = new ArrayList<>();
	/**
	 * When true, setting a selection equal to the current one still filters, stores and fires;
	 * when false, such a call does nothing.
	 */
	private boolean fireEventIfSameSelection;
	/**
	 * Mutable and kept for the whole life of the component; filterUrls, the Browse dialog, drag
	 * and drop and the are*Enabled queries each build a fresh filter from its current state.
	 */
	private FileSelectorFactory.BrowserFilterBuilder browserFilterBuilder;

	/*****************************************************************************
     * ADD & REMOVE CHANGE LISTENER
     */
    public final void addChangeListener(ChangeListener cl) {
        changeListeners.add(cl);
    }

    public final void removeChangeListener(ChangeListener cl) {
        changeListeners.remove(cl);
    }

    /**
     * Every listener gets the same ChangeEvent instance, whose source is this panel.
     */
    private void fireChangeEvent() {
        for (ChangeListener cl : changeListeners) {
            cl.stateChanged(changeEvent);
        }
    }

	/*******************************************************************************
	 * CONSTRUCTOR
	 *
	 * Creates a FileBrowser with the given selection mode
	 */
	public FileBrowser(SelectionMode selectionMode) {
		this(selectionMode, null, false);
	}

	public FileBrowser(SelectionMode selectionMode, boolean fireEventIfSameSelection) {
		this(selectionMode, null, fireEventIfSameSelection);
	}

	/**
	 * Creates a FileBrowser with the given selection mode
	 */
	public FileBrowser(SelectionMode selectionMode, FileFilter fileFilter) {
		this(selectionMode,fileFilter,false);
	}

	public FileBrowser(BrowserFilter filter) {
		// Turns an existing filter back into a builder, so an explicit filter can be the starting
		// point; repeated selections fire no event.
		this(FileSelectorFactory.modifyFilter(filter), false);
	}

	/**
	 * Creates a FileBrowser with the given selection mode
	 */
	public FileBrowser(SelectionMode selectionMode, FileFilter fileFilter, boolean fireEventIfSameSelection) {
		this(createFileBrowserFilter(selectionMode, fileFilter), fireEventIfSameSelection);
	}

	/**
	 * Creates a single selection filter builder for the given selection mode
	 * and optional file filter
	 */
	private static BrowserFilterBuilder createFileBrowserFilter(SelectionMode selectionMode, FileFilter fileFilter) {
		// Always single selection; multiple selection can be turned on later through
		// setMultipleSelection.
		BrowserFilterBuilder builder =
				FileSelectorFactory.createFilter()
				.withFileSelectionMode(selectionMode.getJFileChooserConstant())
				.forSingleSelection();
		if(fileFilter != null) {
			builder.withFileFilter(fileFilter);
		}
		return builder;
	}

	private FileBrowser(BrowserFilterBuilder browserFilterBuilder, boolean fireEventIfSameSelection) {
		this.browserFilterBuilder = browserFilterBuilder;
		this.fireEventIfSameSelection = fireEventIfSameSelection;
		// Set layout
		setLayout(new GridBagLayout());
		
		// Add text field
		field = new JTextField() {
            private static final long serialVersionUID = 1L;
            public Dimension getPreferredSize() {
                return new Dimension(0,super.getPreferredSize().height);
            }
            public Dimension getMinimumSize() {
                return new Dimension(0,super.getMinimumSize().height);
            }
        };
        // selectedUrls is already an empty list here, because field initializers run before this
        // body, so the field starts blank with no tooltip.
        updateTextField();
        field.setEditable(false);
        field.setTransferHandler(new FileBrowserTransferHandler());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.CENTER;
        // The field takes all extra width. The button keeps weight 0 and its natural size, with a
        // 4 pixel gap between the two.
        gbc.weightx = 1;
        gbc.insets = new Insets(0, 0, 0, 4);
        add(field, gbc);
        
        // Add browse button
        browseAction = new BrowseAction();
        browseButton = new JButton(browseAction);
        browseButton.setMnemonic(KeyEvent.VK_B);
		gbc.gridx++;
		gbc.weightx = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
        add(browseButton, gbc);
	}

	/*******************************************************************************
	 * GET/SET SELECTION
	 */
	public void setSelectedUrl(ClcUrlBean url) {
		// Null clears the selection rather than being stored as a one-item list.
		setSelectedUrls(url != null ? CreateList.of(url) : null);
	}

	public void setSelectedUrls(List<ClcUrlBean> urls) {
		// Null always clears and fires, even when nothing was selected before.
		if(urls == null) {
			setFilteredUrls(List.of());
		}
		else if (fireEventIfSameSelection || !urls.equals(selectedUrls)) {
			List<ClcUrlBean> finalSet = filterUrls(urls);
			setFilteredUrls(finalSet);
		}
	}

	/**
	 * Sole place where the selection is stored, so the text, the tooltip and the listeners always
	 * match the stored list.
	 */
	private void setFilteredUrls(List<ClcUrlBean> urls) {
		// Set, update and fire
		selectedUrls = urls;
		updateTextField();
		fireChangeEvent();
	}

	private List<ClcUrlBean> filterUrls(List<ClcUrlBean> urls) {
		// Early exit
		if(urls.isEmpty()) {
			// Returns the same list instance, which keeps equals checks against an empty selection
			// true.
			return urls;
		}

		BrowserFilter browserFilter = browserFilterBuilder.build();

		// Keep only urls whose location type is enabled in the filter
		return urls.stream()
				.filter(url -> browserFilterMatchesUrl(browserFilter, url))
				.collect(Collectors.toList());
	}

	/**
	 * A URL passes if its location kind is enabled: server, local or cloud. A URL that fails to
	 * parse, or that is none of these kinds, is rejected. Example: a local URL with only server
	 * locations enabled yields false.
	 */
	private boolean browserFilterMatchesUrl(BrowserFilter browserFilter, ClcUrlBean clcUrlBean) {
		try {
			ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(clcUrlBean.getUrl());
			// Server urls
			if (clcUrl instanceof ClcServerFileUrl &&
					browserFilter.includeServerLocations()) {
				return true;
			}
			// Local urls
			if (clcUrl instanceof ClcLocalFileUrl &&
					browserFilter.includeLocalLocations()) {
				return true;
			}
			// Cloud urls
			if(clcUrl instanceof ClcCloudFileUrl &&
					browserFilter.includeCloudLocations()) {
				return true;
			}
			return false;
		} catch (InvalidClcUrlException e) {
			return false;
		}
	}

	private void updateTextField() {
		// Names are joined with ", ", so two files show as "a.txt, b.txt". The tooltip holds the
		// full locations, one per line as HTML.
		field.setText(selectedUrls.stream().map(url -> url.getName()).collect(Collectors.joining(", ")));
		if(selectedUrls.isEmpty()) {
			field.setToolTipText(null);
		} else {
			field.setToolTipText(selectedUrls.stream()
					.map(url -> formatUrl(url))
					.filter(Objects::nonNull)
					.collect(Collectors.joining("<br>", "<html>","</html>")));
		}
	}

	private String formatUrl(ClcUrlBean urlBean) {
		try {
		ClcUrl<?> url = ClcUrlFactory.createClcUrl(urlBean.getUrl());
		if (url instanceof ClcLocalFileUrl) {
			// Local URLs are shown as the absolute path of the file; every other URL, or one that
			// fails to parse, is shown as its raw string.
			return ClcUrlFactory.getFileFrom((ClcFileUrl) url).getAbsolutePath();
		} else {
			return urlBean.getUrl();
		}
		} catch (InvalidClcUrlException e) {
			return urlBean.getUrl();
		}
	}
	
	/*******************************************************************************
	 * CUSTOM FILTER
	 */

	protected boolean acceptFile(File f) {
		// Default accepts every file; subclasses can override it.
		return true;
	}

    /*******************************************************************************
	 * CONVERSION
	 */
	
	protected String formatFileName(File f) {
		// Null gives an empty string rather than throwing.
		return f == null ? "" : f.getAbsolutePath();
	}
	
	/*******************************************************************************
	 * UTILITIES
	 */

	static List<String> fileToPathSegments(File file) {
		List<String> segments = new ArrayList<>();
		File pathIterator = file;
		while(pathIterator != null && !pathIterator.getName().isEmpty()) {
			segments.add(pathIterator.getName());
			pathIterator = pathIterator.getParentFile();
		}
		Collections.reverse(segments);
		return segments;
	}
	
	/**
	 * Beans whose URL fails to parse, or that are not file URLs, are dropped before the caller's
	 * predicate runs. Each survivor becomes a parameter made from its name and its URL string, in
	 * input order.
	 */
	public static List<ClcUrlParameter> beansToParameters(List<ClcUrlBean> beans, Predicate<ClcFileUrl> filter) {
		return beans.stream()
				.map(urlBean -> {
					try {
						String s = urlBean.getUrl();
						ClcUrl<?> url = ClcUrlFactory.createClcUrl(s);
						if (!(url instanceof ClcFileUrl)) {
							return null;
						} else {
							return (ClcFileUrl) url;
						}
					} catch (InvalidClcUrlException e) {
						return null;
					}
				})
				.filter(Objects::nonNull)
				.filter(filter)
				.map(url -> new ClcUrlParameter(url.getName(), url.toString()))
				.collect(Collectors.toList());
	}
	
	
	/*******************************************************************************
	 * CLEANUP
	 */
	
	@Override
	public final void cleanup() {
		// Nothing to clean up; final so subclasses cannot override it.
	}
	
	/*******************************************************************************
	 * BOILERPLATE
	 */

	@Override
	public void setEnabled(boolean enabled) {
		// The action is disabled as well as the button, so the keyboard mnemonic cannot start a
		// browse while the panel is disabled.
		super.setEnabled(enabled);
		field.setEnabled(enabled);
		browseButton.setEnabled(enabled);
		browseAction.setEnabled(enabled);
	}
	
	@Override
	public void setName(String name) {
		super.setName(name);
		// Children get derived names, such as "input.text" and "input.browse" for the name
		// "input".
		field.setName(name + ".text");
		browseButton.setName(name + ".browse");
	}
	
	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		// Also set on the field, which otherwise covers the panel with its own tooltip. A later
		// selection change replaces the field's tooltip.
		field.setToolTipText(text);
	}

    /*******************************************************************************
     * GET/SET SELECTED FILE
     */
    @Deprecated
    public final File getSelectedFile() {
    	// Uses only the first selected URL; a URL that fails to parse is logged and treated as no
    	// file.
    	ClcUrlBean selectedUrl = getSelectedUrl();
		if(selectedUrl == null) {
			return null;
		}
		else {
			try {
				return ClcUrlFactory.getFileFrom(ClcUrlFactory.castToFileUrl(ClcUrlFactory.createClcUrl(selectedUrl.getUrl())));
			} catch (InvalidClcUrlException e) {
				LOGGER.error("Failed to get File from " + selectedUrl, e);
				return null;
			}
		}
	}

	public final ClcUrlBean getSelectedUrl() {
		// First element of the selection, or null when it is empty, as getSelectedFile expects.
		return (ClcUrlBean) Null.firstFromList(selectedUrls);
	}
	
	public final List<ClcUrlBean> getSelectedUrls() {
		// Returns the stored list itself, which the Browse action passes on to preselect files in
		// the dialog.
		return selectedUrls;
	}

	@Deprecated
	public final void setSelectedFile(File f) {
		ClcUrlBean url = null;
		if(f != null) {
			// Converts the File to a URL bean through the shared parameter factory; null clears
			// the selection.
			url = ParameterFactoryManager.getParameterFactory().createClcUrl(f, true);
		}
		setSelectedUrl(url);
	}

    public final void setMultipleSelection(boolean multipleSelection) {
		// Changes only the builder; the current selection is left as it is, and the change takes
		// effect in later filtering, drops and browse dialogs.
		browserFilterBuilder.forMultiSelection(multipleSelection);
	}

    @Deprecated
	public void setRemote(Boolean remote) {
		// Null counts as false, which means local only.
		setRemoteAndUpdate(Boolean.TRUE.equals(remote));
	}

	public void setRemoteAndUpdate(boolean remote) {
		// Remote means server only; the cloud setting is kept as it is.
		setEnabledLocations(!remote, remote, areCloudLocationsEnabled(), new RemoteFileAccountRestrictor());
	}

	public void setEnabledLocations(boolean local, boolean server, boolean cloud) {
		setEnabledLocations(local, server, cloud, new RemoteFileAccountRestrictor());
	}

	public void setEnabledLocations(boolean local, boolean server, boolean cloud,
			RemoteFileAccountRestrictor remoteAccountRestrictor) {
		browserFilterBuilder.includeLocalLocations(local);
		browserFilterBuilder.includeServerLocations(server);
		browserFilterBuilder.includeCloudLocations(cloud);
		browserFilterBuilder.withRemoteFileAccountRestrictor(remoteAccountRestrictor);
		// Execution context from the two flags: local only gives WORKBENCH, server only gives
		// SERVER, and both or neither give UNKNOWN.
		if(local) {
			browserFilterBuilder.executionContext(
					server
					? BrowserFilter.ExecutionContext.UNKNOWN
					: BrowserFilter.ExecutionContext.WORKBENCH); 
		} else {
			browserFilterBuilder.executionContext(
					server ? BrowserFilter.ExecutionContext.SERVER
						: BrowserFilter.ExecutionContext.UNKNOWN); 
		}
		// Must come after the builder updates, so the stored selection is checked against the new
		// rules.
		refilterSelectedFiles();
	}

	public void setEnabledLocationsFromExecutionEnvironment(AlgoExecutionEnvironment env) {
		browserFilterBuilder.forEnvironment(env);
		refilterSelectedFiles();
	}

	private void refilterSelectedFiles() {
		List<ClcUrlBean> filteredUrls = filterUrls(selectedUrls);
		// If some selected file(s) are no longer allowed: keep only the
		// allowed ones and fire change event
		if(!selectedUrls.equals(filteredUrls)) {
			setFilteredUrls(filteredUrls);
		}
	}

	public final boolean areLocalLocationsEnabled() {
		// Builds a new filter on each call, so the answer follows the latest builder changes.
		return browserFilterBuilder.build().includeLocalLocations();
	}

	public final boolean areServerLocationsEnabled() {
		return browserFilterBuilder.build().includeServerLocations();
	}

	public final boolean areCloudLocationsEnabled() {
		return browserFilterBuilder.build().includeCloudLocations();
	}

	@Deprecated
	public void setCloudEnabled(boolean enabled) {
		browserFilterBuilder.includeCloudLocations(enabled);
		refilterSelectedFiles();
	}
	
	/*******************************************************************************
	 * HELPER CLASS
	 */
	
	private final class BrowseAction extends DefaultClcAction {
		private static final long serialVersionUID = 1L;
		@Override
		public String getName() {
			return "Browse";
		}
		@Override
		public String getClassKey() {
			return null;
		}
		@Override
		public ClcIcon createIcon() {
			return new SimpleClcIcon("navigator/folder_closed_flat_16_n_p.png");
		}
		@Override
		protected void execute(ActionEvent e) {
			// A new selector is created from the builder each time, so it reflects the locations
			// and selection mode enabled at that moment.
			MultiSourceFileSelector browser = browserFilterBuilder.createFileSelector();
			browser.setSelectedFiles(getSelectedUrls(), true);
			FileSelectorDialog chooser = browser.createFileSelectorDialog(SwingUtilities.windowForComponent(FileBrowser.this));
			ClcDialog.UserResponse response = chooser.showBrowseDialog();
			// Any response other than confirmation leaves the selection untouched.
			if(response == ClcDialog.UserResponse.USER_CONFIRMED) {
				// Goes through setSelectedUrls, so the dialog's result is filtered by location
				// again and listeners are told.
				setSelectedUrls(browser.getSelectedFiles());
			}
		}
    }

	private class FileBrowserTransferHandler extends TransferHandler {

		private static final long serialVersionUID = 1L;

		@Override
		public boolean canImport(TransferSupport support) {
			// Accepts only Java file lists; text or other flavors cannot be dropped.
			if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				return true;
			}
			return false;
		}

		@Override
		public boolean importData(TransferSupport support) {
			if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				try {
					@SuppressWarnings("unchecked")
					List<File> files = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);

					/*
					 * Filter according to file and folder selectable
					 */
					BrowserFilter browserFilter = browserFilterBuilder.build();

					FileFilter[] fileFilters = browserFilter.fileFilters();
					// Drops files or folders that the filter marks as not selectable. A path that
					// is neither a file nor a directory, such as one that does not exist, passes
					// this step.
					Set<File> candidateFiles = files.stream()
							.filter(f -> filterFileAndFolder(f, browserFilter))
							.collect(Collectors.toSet());
					Set<File> filteredFiles = new HashSet<>();

					/*
					 * Multiple or no filters
					 */
					// Add all files if we do not have any filters
					if(fileFilters.length == 0) {
						filteredFiles.addAll(candidateFiles);
					} else {
						// A file is kept if any one filter accepts it; the set removes files
						// accepted by more than one filter.
						for(FileFilter fileFilter : fileFilters) {
							candidateFiles.stream()
							.filter(f -> fileFilter.accept(f))
							.forEach(f -> filteredFiles.add(f));
						}
					}

					if(browserFilter.isSingleSelection()) {
						// In single selection the whole drop is rejected unless exactly one file
						// survives, so dropping two files changes nothing.
						if(filteredFiles.size() != 1) {
							return false;
						}
						setSelectedUrl(ParameterFactoryManager.getParameterFactory().createClcUrl(filteredFiles.iterator().next(), true));
					} else {
						// Add new files without removing old ones
						Set<ClcUrlBean> newSelectedUrls = new HashSet<>(getSelectedUrls());
						filteredFiles.stream().forEach(f -> newSelectedUrls.add(ParameterFactoryManager.getParameterFactory().createClcUrl(f, true)));
						// The merged list still passes through location filtering before it is
						// stored.
						setSelectedUrls(new ArrayList<ClcUrlBean>(newSelectedUrls));
					}
                    updateTextField();
					return true;
				} catch (UnsupportedFlavorException | IOException ex) {
					// A transfer that fails or changes flavor counts as a rejected drop and leaves
					// the selection unchanged.
					return false;
				}
			}
			return false;

		}

		private boolean filterFileAndFolder(File file, BrowserFilter browserFilter) {
			if(file.isFile() && !browserFilter.filesAreSelectable()) {
				return false;
			}
			if(file.isDirectory() && !browserFilter.foldersAreSelectable()) {
				return false;
			}
			return true;
		}

	}



}
