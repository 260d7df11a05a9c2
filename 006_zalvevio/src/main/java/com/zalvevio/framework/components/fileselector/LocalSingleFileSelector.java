/*
 * Wraps a Swing JFileChooser as a single-selection source of local files and reports the choice as
 * one URL bean made by the parameter factory. The chooser is built lazily on the first getView
 * call. Until then, setSelectedFiles and listener registration only record a preselected file and
 * a listener map, and getView applies both when it builds the chooser; after that they act on the
 * chooser directly. getSelectedFiles also stores the folder of a newly chosen entry as the shared
 * starting directory in LocalFileSelector, which later instances read when constructed.
 */
package com.zalvevio.framework.components.fileselector;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.util.clcurl.ClcLocalFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.components.fileselector.BrowserFilter;
import com.zalvevio.api.free.gui.components.fileselector.FileSelectionChangedListener;
import com.zalvevio.api.free.gui.components.fileselector.SingleSourceFileSelector;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Implements a local file selector by reusing the {@link FileChooserFactory} class.
 */
public class LocalSingleFileSelector implements SingleSourceFileSelector {
    private final ParameterFactory parameterFactory = ParameterFactoryManager.getParameterFactory();
    /**
     * Read at construction, so a new instance opens wherever the last getSelectedFiles call of any
     * instance left the shared directory.
     */
    private File initialCurrentDirectory = LocalFileSelector.getGlobalCurrentDirectory();
    private FileFilter[] fileFilters;
    private boolean filesSelectable;
    private boolean foldersSelectable;
    /**
     * Null until getView runs; every other method checks for null and falls back to the recorded
     * state.
     */
    JFileChooser fileChooser;
    private File preselectedFile;
    /**
     * Keeps the wrapper made for each external listener, so removal can detach the same
     * PropertyChangeListener instance that was added.
     */
    private Map<FileSelectionChangedListener, PropertyChangeListener> selectionListeners = new HashMap<>();


    public LocalSingleFileSelector(final BrowserFilter filter) {
        // The filter must be non-null; the assert is only checked when assertions are enabled,
        // otherwise a multi-selection filter is taken as is.
        assert filter.isSingleSelection(); // Only allow single selection
        this.fileFilters = filter.fileFilters();
        this.filesSelectable = filter.filesAreSelectable();
        this.foldersSelectable = filter.foldersAreSelectable();
    }

    @Override
    public String getDescription() {
        // Also serves as the key under which MultiSourceFileBrowserImpl records this selector in
        // its recently-used list and as its combo label.
        return "File system";
    }

    @Override
    public String getDetailedDescription() {
        // A null detailed description leaves the combo entry in MultiSourceFileBrowserImpl without
        // a tooltip.
        return null;
    }

    @Override
    public JComponent getView() {
        if (fileChooser == null) {
            fileChooser = FileChooserFactory.begin().setDirectory(initialCurrentDirectory).setHideControlButtons(true).setReadOnly(filesSelectable).done();
            fileChooser.setMultiSelectionEnabled(false);
            // A preselected directory also becomes the current directory, so the chooser opens
            // inside it rather than in its parent.
            if (preselectedFile != null) {
                fileChooser.setSelectedFile(preselectedFile);
                if (preselectedFile.isDirectory()) {
                    fileChooser.setCurrentDirectory(preselectedFile);
                }
            }
            // With exactly one filter the accept-all entry is dropped so that filter is enforced;
            // with zero or two or more filters, length != 1 is true and the accept-all entry
            // stays.
            fileChooser.setAcceptAllFileFilterUsed(fileFilters.length != 1);
            for (FileFilter fileFilter : fileFilters) {
                fileChooser.addChoosableFileFilter(fileFilter);
            }

            int fileSelectionMode;
            // When files are not selectable the mode is folders only, whatever foldersSelectable
            // says, so both flags false also yields DIRECTORIES_ONLY.
            if (!filesSelectable) {
                fileSelectionMode = JFileChooser.DIRECTORIES_ONLY; // Only folders are allowed, anyway.
            } else if (!foldersSelectable) {
                fileSelectionMode = JFileChooser.FILES_ONLY;
            } else {
                // Files and folders can be selected
                fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES;
            }
            fileChooser.setFileSelectionMode(fileSelectionMode);

            // Attaches listeners registered before the chooser existed; each wrapper fires on any
            // chooser property change, not only selection changes.
            for (PropertyChangeListener propChangeListener:selectionListeners.values()) {
                fileChooser.addPropertyChangeListener(propChangeListener);
            }
        }

        return fileChooser;
    }

    @Override
    public List<ClcUrlBean> getSelectedFiles() {
        // Before the view exists, the preselected file is the answer.
        File selectedFile = fileChooser == null ? preselectedFile : this.fileChooser.getSelectedFile();
        // In folder mode the chooser's current directory wins unless the selected entry sits
        // directly in it: current /data with selection /data/a keeps /data/a, while selection /x/b
        // or none gives /data.
        if (!filesSelectable && fileChooser != null) {
            File currentDirectory = fileChooser.getCurrentDirectory();
            if (selectedFile == null || !Objects.equals(selectedFile.getParentFile(), currentDirectory)) {
                selectedFile = currentDirectory;
            }
        }

        if (selectedFile != null) {
            // Use the current directory for file finder again next time.
            if (!Objects.equals(preselectedFile, selectedFile)) {
                if (selectedFile.isDirectory()) {
                    LocalFileSelector.setGlobalCurrentDirectory(selectedFile);
                } else {
                    LocalFileSelector.setGlobalCurrentDirectory(selectedFile.getParentFile());
                }
            }
            // Always a list of zero or one element, matching the single-selection contract.
            return List.of(parameterFactory.createClcUrl(selectedFile, true));
        } else {
            return List.of();
        }
    }

    @Override
    public void setSelectedFiles(List<ClcUrlBean> selectedFiles, boolean onlyValid) {
        // Cleared first, so a list with no usable entry leaves nothing preselected.
        preselectedFile = null;
        // The first entry that parses as a local file URL, and exists when onlyValid is set, wins;
        // entries that fail to parse are skipped by the catch below.
        for (ClcUrlBean urlBean:selectedFiles) {
            try {
                ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(urlBean.getUrl());
                if (clcUrl instanceof ClcLocalFileUrl) {
                    ClcLocalFileUrl localFileUrl = (ClcLocalFileUrl) clcUrl;
                    File file = new File(localFileUrl.getResource());
                    if (!onlyValid || file.exists()) {
                        preselectedFile = file;
                        break; // Found anything:  We support only one as of now.
                    }
                }
            } catch (InvalidClcUrlException e) {
                // Do nothing.
            }
        }

        // Only a found file is pushed to an existing chooser; when none is found the chooser keeps
        // its current selection.
        if (fileChooser != null && preselectedFile != null) {
            fileChooser.setSelectedFile(preselectedFile);
        }
    }

    @Override
    public void addSelectionChangedListener(FileSelectionChangedListener selectionListener) {
        // A listener added twice is wrapped once, so it is notified once per change.
        if (!selectionListeners.containsKey(selectionListener)) {
            PropertyChangeListener propertyChangeListener = e -> selectionListener.selectionChanged();
            selectionListeners.put(selectionListener, propertyChangeListener);
            if (fileChooser != null) {
                fileChooser.addPropertyChangeListener(propertyChangeListener);
            }
        }
    }

    @Override
    public void removeSelectionChangedListener(FileSelectionChangedListener selectionListener) {
        if (selectionListeners.containsKey(selectionListener)) {
            // The exact wrapper registered earlier is removed from the chooser.
            PropertyChangeListener propertyChangeListener = selectionListeners.remove(selectionListener);
            if (fileChooser != null) {
                fileChooser.removePropertyChangeListener(propertyChangeListener);
            }
        }
    }

    /**
     * allMatch on an empty list returns true, so an empty or all-invalid selection counts as
     * viewable here.
     */
    @Override
    public boolean canView(List<ClcUrl<?>> files) {
        // Only local file URLs can be shown here; existence is not checked.
        return files.stream().allMatch(ClcLocalFileUrl.class::isInstance);
    }
}
