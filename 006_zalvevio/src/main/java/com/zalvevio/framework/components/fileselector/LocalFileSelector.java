/*
 * Lets the user build a list of local files or folders, through chooser dialogs (a native dialog
 * on macOS, a JFileChooser elsewhere) or by dropping files onto the panel, and reports the list as
 * ClcUrlBeans. Every way of adding goes through addFiles into listModel, then
 * updateLabelAndNotifyListeners retitles the border, tells the listeners and swaps between the
 * list and a placeholder. When folders are not selectable, chosen or dropped folders are expanded
 * into the matching files they contain, by a cancellable search behind a busy dialog. The
 * last-used directory and the last-used chooser filter are static, so every instance shares them.
 */
package com.zalvevio.framework.components.fileselector;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.AbstractActivity;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.clcurl.ClcLocalFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.components.fileselector.BrowserFilter;
import com.zalvevio.api.free.gui.components.fileselector.FileSelectionChangedListener;
import com.zalvevio.api.free.gui.components.fileselector.SingleSourceFileSelector;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.TextObservable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;

public class LocalFileSelector extends JPanel
    implements SingleSourceFileSelector {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, LocalFileSelector.class);

    private static final String FOLDER_SELECT_SINGLE = "Select folder";
    private static final String FOLDER_ADD = "Add folders";
    private static final String FOLDER_CHANGE = "Change folder";
    private static final String FILE_SELECT_SINGLE = "Select file";
    private static final String FILE_ADD = "Add files";
    private static final String FILE_CHANGE = "Change file";

    private final ParameterFactory parameterFactory = ParameterFactoryManager.getParameterFactory();
    /**
     * Holds the current selection shown by the JList; each change to it is followed by
     * updateLabelAndNotifyListeners so the title, the listeners and the view stay in step.
     */
    private final SetListModel<File> listModel = new SetListModel<>();
    /**
     * Its title is set only in multi-selection mode; in single-selection mode it keeps the empty
     * title given here.
     */
    private final TitledBorder border = BorderFactory.createTitledBorder("");
    private List<FileSelectionChangedListener> selectionListeners
            = new ArrayList<>();
    /**
     * With an empty array the drop handler keeps every candidate and the file chooser keeps its
     * default filter setup.
     */
    private FileFilter[] fileFilters;
    private static File globalCurrentDirectory;
    /**
     * Keyed by the filter array wrapped with Arrays.asList, whose equality compares elements, so
     * another selector given equal filters in the same order reuses the remembered choice.
     */
    private static Map<List<FileFilter>, FileFilter> lastUsedFileFilter = new HashMap<>();
    /**
     * Copied once at construction; later changes to the global directory reach this instance only
     * through setCurrentDirectory.
     */
    private File currentDirectory = globalCurrentDirectory;
    /**
     * One handler is used by both the list and the placeholder, so drops work whichever of the two
     * is showing.
     */
    private final LocalFileSelectorTransferHandler transferHandler = new LocalFileSelectorTransferHandler();
    private JTextField emptyMessage;
    private JScrollPane fileSelectionScrollPane;
    private final boolean singleSelection;
    private final boolean filesSelectable;
    private final boolean foldersSelectable;
    private JButton addFolderButton;
    private JButton addButton;
    private JButton removeButton;

    /**
     * Creates a new LocalFileSelector, deducing rules for what can be selected
     * from the provided {@link BrowserFilter}.
     *
     * @param filter the filter to use
     */
    public LocalFileSelector(BrowserFilter filter) {
        singleSelection = filter.isSingleSelection();
        fileFilters = filter.fileFilters();
        filesSelectable = filter.filesAreSelectable();
        foldersSelectable = filter.foldersAreSelectable();
        // The selection flags and filters must be assigned first, because init reads them for
        // button labels, visibility and the placeholder text.
        init();
    }

    @Override
    public String getDescription() {
        return "File system";
    }

    @Override
    public String getDetailedDescription() {
        return null;
    }

    @Override
    public JComponent getView() {
        return this;
    }

    private void init() {
        final JList<File> fileList = new JList<>(listModel);

        //display file paths instead of description of the cellRenderer in the List
        fileList.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list,
                                                          Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                // The model holds only File objects, so the cast holds; passing the absolute path
                // to the default renderer makes each row show the full path.
                File file = (File) value;
                String text = file.getAbsolutePath();
                super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
                return this;
            }
        });

        fileList.setTransferHandler(transferHandler);

        //Add folder to list
        addFolderButton = new JButton(singleSelection ? FOLDER_SELECT_SINGLE : FOLDER_ADD);
        addFolderButton.setMnemonic(KeyEvent.VK_F);
        // In multi-selection mode the folder button is shown even when folders are not selectable,
        // because chooseDirectories then expands the chosen folders into files; in
        // single-selection mode it appears only if folders are selectable.
        final boolean canSelectFolder = !singleSelection || foldersSelectable;
        addFolderButton.addActionListener((ActionEvent ae) -> {
            addFiles(chooseDirectories(getParentWindow()));
        });

        //Add file to list
        addButton = new JButton(singleSelection ? FILE_SELECT_SINGLE : FILE_ADD);
        final boolean canSelectFile = filesSelectable;
        addButton.setMnemonic(KeyEvent.VK_A);
        addButton.addActionListener((ActionEvent ae) -> {
            addFiles(chooseFiles());
        });

        removeButton = new JButton("Remove");
        // Single selection has no remove button; choosing again replaces the entry instead.
        final boolean canRemoveSelection = !singleSelection;
        // Stays disabled until the selection listener sees a selected row.
        removeButton.setEnabled(false);

        //Remove button
        final Action removeAction = new AbstractAction() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                final int[] indices = fileList.getSelectedIndices();
                listModel.removeAll(indices);
                removeButton.setEnabled(false);
                updateLabelAndNotifyListeners();
            }
        };
        removeButton.addActionListener(removeAction::actionPerformed);
        // Bound to the panel's ancestor input map so Delete triggers the remove action whenever
        // focus is anywhere inside this panel, such as on the list.
        final InputMap map = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        map.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "remove");
        getActionMap().put("remove", removeAction);

        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        if (canSelectFolder) {
            buttonPanel.add(addFolderButton);
        }
        if (canSelectFile) {
            buttonPanel.add(addButton);
        }
        if (canRemoveSelection) {
            buttonPanel.add(removeButton);
        }

        fileList.addListSelectionListener((ListSelectionEvent lse) -> {
            final boolean anySelected = (fileList.getSelectedIndex() != -1);
            removeButton.setEnabled(anySelected);
        });

        setLayout(new BorderLayout());

        //this message is shown if there is no files have been selected
        emptyMessage = new JTextField(getEmptyMessageText());
        emptyMessage.setEditable(false);
        emptyMessage.setForeground(Color.GRAY);
        emptyMessage.setHorizontalAlignment(SwingConstants.CENTER);
        // Lets files dropped on the placeholder reach the same import logic as drops on the list.
        emptyMessage.setTransferHandler(transferHandler);

        fileSelectionScrollPane = new JScrollPane(fileList);
        add(fileSelectionScrollPane, BorderLayout.CENTER);

        add(buttonPanel, BorderLayout.SOUTH);

        setBorder(border);
        // The model starts empty, so this first call swaps in the placeholder and sets the initial
        // title.
        updateLabelAndNotifyListeners();
    }

    /**
     * Picks the placeholder hint from the three flags; for example single selection with files but
     * not folders selectable gives "Select file with the button below". In multi-selection mode
     * with files selectable, folders are mentioned even when they are not selectable, since the
     * folder button is shown and expands folders into files.
     */
    public String getEmptyMessageText() {
        final String emptyText;
        if (!filesSelectable) {
            if (singleSelection) {
                emptyText = "Select folder with the button below";
            } else {
                emptyText = "Select folders with the button below";
            }
        } else {
            if (singleSelection) {
                if (foldersSelectable) {
                    emptyText = "Select file or folder with the buttons below";
                } else {
                    emptyText = "Select file with the button below";
                }
            } else {
                emptyText = "Select files or folders with the buttons below";
            }
        }
        return emptyText;
    }

    /**
     * Null or empty input changes nothing. In single-selection mode a batch of anything but one
     * file is ignored entirely, so dropping two files adds neither; one file replaces the old
     * entry and relabels both buttons to their Change texts.
     */
    private void addFiles(List<File> files) {
        if (files == null || files.isEmpty()) {
            return;
        }

        if (singleSelection) {
            if (files.size() != 1) {
                return;
            }
            listModel.removeAll();
            listModel.addElement(files.get(0));

            addFolderButton.setText(FOLDER_CHANGE);
            addButton.setText(FILE_CHANGE);
        } else {
            files.forEach(listModel::addElement);
        }
        updateLabelAndNotifyListeners();
    }

    /**
     * Returns the chosen files, or an empty list when the dialog is cancelled.
     */
    private List<File> chooseFiles() {
        final File[] files;
        if (Platform.isMacOSX()) {
            files = NativeFileDialog.getFiles(getParentWindow(), !singleSelection, fileFilters, currentDirectory);
        } else {
            final JFileChooser chooser = new FileChooserFactory.JFileChooserBuilder()
                .setDirectory(currentDirectory).setReadOnly(true).done();
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // One filter is forced with no "All files" option; several filters are offered
            // alongside "All files" with the last one used for this filter set reselected; with
            // none the chooser keeps its defaults.
            if (fileFilters.length == 1) {
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.setFileFilter(fileFilters[0]);
            } else if (fileFilters.length > 1) {
                chooser.setAcceptAllFileFilterUsed(true);
                Arrays.stream(fileFilters).forEach(chooser::addChoosableFileFilter);
                final FileFilter activeFileFilter = lastUsedFileFilter.get(Arrays.asList(fileFilters));
                if (activeFileFilter != null) {
                    chooser.setFileFilter(activeFileFilter);
                }
            }
            chooser.setMultiSelectionEnabled(!singleSelection);
            if (chooser.showOpenDialog(getParentWindow()) == JFileChooser.APPROVE_OPTION) {
                // Remembers the filter the user ended on for this filter set, or forgets it when
                // they chose "All files", so the next chooser opens with the same choice.
                if (fileFilters.length > 1) {
                    final FileFilter activeFileFilter = chooser.getFileFilter();
                    if (activeFileFilter != null && !activeFileFilter.equals(chooser.getAcceptAllFileFilter())) {
                        lastUsedFileFilter.put(Arrays.asList(fileFilters), activeFileFilter);
                    } else {
                        lastUsedFileFilter.remove(Arrays.asList(fileFilters));
                    }
                }
                if (singleSelection) {
                    // A single selection is wrapped in a one-element array so both modes share the
                    // code below.
                    files = new File[]{chooser.getSelectedFile()};
                } else {
                    files = chooser.getSelectedFiles();
                }
            } else {
                files = new File[0];
            }
        }
        if (files.length != 0) {
            // The parent of the first chosen file becomes both this instance's and the shared
            // start directory for later dialogs.
            setCurrentDirectory(files[0].getParentFile(), true);
        }
        return Arrays.asList(files);
    }

    /**
     * Lets the user pick folders; returns them as they are when folders are selectable, otherwise
     * returns the matching files found under them.
     */
    protected List<File> chooseDirectories(Window parent) {
        final File[] dirs;
        if (Platform.isMacOSX()) {
            final String fileDialogForDirectoriesProperty = "apple.awt.fileDialogForDirectories";
            final String orgPropertyValue = System.getProperty(fileDialogForDirectoriesProperty);
            // The native dialog reads this JDK property to pick folders instead of files; it is
            // set only around the call and then restored to its old value, or cleared if it had
            // none, so other dialogs are not affected.
            System.setProperty(fileDialogForDirectoriesProperty, "true");
            dirs = NativeFileDialog.getFiles(parent, !singleSelection, fileFilters, currentDirectory);
            if (orgPropertyValue != null) {
                System.setProperty(fileDialogForDirectoriesProperty, orgPropertyValue);
            } else {
                System.clearProperty(fileDialogForDirectoriesProperty);
            }
        } else {
            final JFileChooser chooser = new FileChooserFactory.JFileChooserBuilder()
                .setDirectory(currentDirectory).done();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setMultiSelectionEnabled(!singleSelection);
            if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
                dirs = new File[0];
            } else if (singleSelection) {
                dirs = new File[]{chooser.getSelectedFile()};
            } else {
                dirs = chooser.getSelectedFiles();
            }
        }
        // As in chooseFiles, the parent of the first chosen folder becomes the start directory for
        // the next dialog.
        if (dirs.length != 0) {
            setCurrentDirectory(dirs[0].getParentFile(), true);
        }
        if (foldersSelectable) {
            return Arrays.asList(dirs);
        } else {
            return findFilesInDirectories(dirs, parent);

        }
    }

    /**
     * Runs the search as a task under a cancellable busy dialog and returns what it found; an
     * empty array returns an empty list at once.
     */
    private List<File> findFilesInDirectories(File[] dirs, Window parent) {

        final List<File> filesUnderDirectories = new ArrayList<>();

        if (dirs.length != 0) {

            final String message = "Finding files under " + Arrays.toString(dirs);
            final InteruptableActivity activity = new InteruptableActivity();
            final TextObservable textUpdater = new TextObservable();
            textUpdater.setText("Files found: 0");
            final AtomicBoolean showError = new AtomicBoolean(false);
            final String errorMessage = "An error occured while searching for files in " + Arrays.stream(dirs)
                .map(File::toString).collect(Collectors.joining(", ")) + "." + Platform.getLineSeparator()
                + "See the log for more details.";
            // The task updates the "Files found" counter per match; an I/O failure sets showError
            // so the error dialog is shown on this thread after the busy dialog, while a cancel is
            // only logged.
            BusyDialog.showBusyMessageWithLabelAndCancelOption(message, parent, textUpdater, activity, true, () -> {
                try {
                    // The worker holds the result list's monitor for the whole search, so the
                    // block further down that locks the same list cannot run while the task is
                    // still filling it.
                    synchronized (filesUnderDirectories) {
                        // Registers the worker so stopProcess on the activity can interrupt it.
                        activity.setThread(Thread.currentThread());
                        final AtomicInteger counter = new AtomicInteger();
                        final List<File> list = Arrays.stream(dirs)
                            .flatMap(dir -> filesUnderDirectory(dir, fileFilters))
                            .peek(c -> {
                            textUpdater.setText("Files found: " + counter.incrementAndGet());
                            // Thread.interrupted clears the flag and, when set, the
                            // CancellationException aborts the stream before collect finishes, so
                            // a cancelled search adds nothing to the result.
                            if (Thread.interrupted()) {
                                throw new CancellationException();
                            }
                        }).collect(Collectors.toList());
                        // Results are added in one step only after the whole stream has been
                        // collected, so the caller never sees a partial list.
                        filesUnderDirectories.addAll(list);
                    }
                } catch (UncheckedIOException e) {
                    showError.set(true);
                    LOGGER.error(errorMessage, e);
                } catch (CancellationException e) {
                    LOGGER.info("User cancelled");
                }
            });
            if (showError.get()) {
                ClcMessages.showError(parent, "Error while searching for files", errorMessage);
            }
        }
        // Taking the same monitor waits for any worker still inside its synchronized block and
        // makes its additions visible to this thread before the list is returned.
        synchronized (filesUnderDirectories) {

        }
        return filesUnderDirectories;
    }

    private Window getParentWindow() {
        return SwingUtilities.getWindowAncestor(this);
    }

    /**
     * Walks the whole tree under dir, with no depth limit, and keeps regular files accepted by at
     * least one filter; with no filters anyMatch is false, so nothing is found.
     */
    private static Stream<File> filesUnderDirectory(File dir, FileFilter... fileFilters) {
        final BiPredicate<Path, BasicFileAttributes> matcher = (path, fileAttr)
                -> fileAttr.isRegularFile()
                && Arrays.stream(fileFilters).anyMatch(filter -> filter.accept(path.toFile()));
        try {
            // Files.find throws IOException when the walk cannot start; wrapping it lets the error
            // leave the flatMap lambda and reach the catch in findFilesInDirectories, which also
            // receives errors raised while walking.
            return Files.find(dir.toPath(), Integer.MAX_VALUE, matcher).map(Path::toFile);
        } catch (IOException e1) {
            throw new UncheckedIOException(e1);
        }
    }

    @Override
    public void addSelectionChangedListener(FileSelectionChangedListener selectionListener) {
        // The ArrayList allows one listener to be registered more than once; it is then called
        // once per registration.
        selectionListeners.add(selectionListener);
    }

    @Override
    public void removeSelectionChangedListener(
        FileSelectionChangedListener selectionListener) {
        selectionListeners.remove(selectionListener);
    }

    /**
     * Called after every change to the model; for example multi-selection with only files
     * selectable and three entries sets the title "Selected files (3)".
     */
    private void updateLabelAndNotifyListeners() {
        if (!singleSelection) {
            final String type;
            if (!filesSelectable) {
                type = "folders";
            } else if (!foldersSelectable) {
                type = "files";
            } else {
                type = "files and folders";
            }
            final String title
                    = "Selected " + type + " (" + listModel.getSize() + ")";
            border.setTitle(title);
        }
        selectionListeners.forEach(listener -> listener.selectionChanged());
        // Removing a component that is not a child does nothing, so both branches are safe
        // whichever view was showing; validate and repaint are needed because the component tree
        // changed.
        if (listModel.getSize() == 0) {
            remove(fileSelectionScrollPane);
            add(emptyMessage, BorderLayout.CENTER);
        } else {
            remove(emptyMessage);
            add(fileSelectionScrollPane, BorderLayout.CENTER);
        }
        validate();
        repaint();
    }

    @Override
    public void setSelectedFiles(List<ClcUrlBean> preselectedFileUrls, boolean onlyValid) {
        final List<File> preselectedFiles = new ArrayList<>();
        for (ClcUrlBean urlBean : preselectedFileUrls) {
            try {
                final ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(urlBean.getUrl());
                if (clcUrl instanceof ClcLocalFileUrl) {
                    ClcLocalFileUrl localFileUrl = (ClcLocalFileUrl) clcUrl;
                    final File file = new File(localFileUrl.getResource());
                    if (onlyValid && !file.exists()) {
                        continue;
                    }
                    preselectedFiles.add(file);
                }
            } catch (InvalidClcUrlException e) {
                LOGGER.warn("Could not add unknown URL", e);
            }
        }
        listModel.removeAll();
        preselectedFiles.forEach(listModel::addElement);
        if (!preselectedFiles.isEmpty()) {
            final File lastFile = preselectedFiles.get(preselectedFiles.size() - 1);
            final File parentFile
                    = lastFile.getParentFile();
            if (parentFile != null) {
                // Moves only this instance's start directory to the parent of the last preselected
                // file; the shared directory stays as it was. A path with no parent, such as a
                // bare file name, leaves it unchanged.
                setCurrentDirectory(parentFile, false);
            }
        }

        updateLabelAndNotifyListeners();
    }

    @Override
    public List<ClcUrlBean> getSelectedFiles() {
        return Collections.list(listModel.elements()).stream()
            .map(file -> parameterFactory.createClcUrl(file, true))
            .collect(Collectors.toList());
    }

    @Override
    public boolean canView(List<ClcUrl<?>> files) {
        return files.stream().allMatch(ClcLocalFileUrl.class::isInstance);
    }

    /**
     * setGlobal is true after the user picks in a dialog and false for programmatic preselection.
     */
    private void setCurrentDirectory(File currentDirectory, boolean setGlobal) {
        this.currentDirectory = currentDirectory;
        if (setGlobal) {
            setGlobalCurrentDirectory(currentDirectory);
        }
    }

    static File getGlobalCurrentDirectory() {
        return globalCurrentDirectory;
    }

    static void setGlobalCurrentDirectory(File currentDirectory) {
        globalCurrentDirectory = currentDirectory;
    }

    /**
     * Ties the busy dialog's cancel to the search thread: stopProcess runs the base stop and then
     * interrupts whichever thread was registered. The field is volatile so a thread set by the
     * worker is seen by the thread calling stopProcess; a stop before registration interrupts
     * nothing.
     */
    private final class InteruptableActivity extends AbstractActivity {

        private volatile Thread thread;

        public void setThread(Thread thread) {
            this.thread = thread;
        }

        @Override
        public void stopProcess() {
            super.stopProcess();
            if (thread != null) {
                thread.interrupt();
            }
        }

        protected Activity createChildActivity() {
            return null;
        }
    }

    /**
     * Accepts drops of file lists and turns them into selections through addFiles.
     */
    private class LocalFileSelectorTransferHandler extends TransferHandler {

        private static final long serialVersionUID = 1L;

        @Override
        public boolean canImport(TransferHandler.TransferSupport support) {
            if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                // Only the file-list flavor is accepted; the drop position is not shown, since
                // addFiles ignores where the files land.
                support.setShowDropLocation(false); //drop location is not shown
                return true;
            } else {
                return false;
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean importData(TransferHandler.TransferSupport support) {
            if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                try {
                    final List files = (List) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    final Set<File> candidateFiles = new HashSet<>();
                    // Candidates depend on what may be selected: with files only, dropped files
                    // are kept and dropped folders are searched for matching files; with folders
                    // only, only folders are kept; with both, everything is kept; if neither,
                    // nothing is.
                    if (!foldersSelectable && filesSelectable) {
                        // We handle dropping folders by adding all files in the folder
                        files.stream().filter(f -> ((File) f).isFile()).forEach(f -> candidateFiles.add((File) f));
                        final File[] directories = (File[]) files.stream().filter(f -> ((File) f).isDirectory())
                            .toArray(File[]::new);
                        candidateFiles.addAll(findFilesInDirectories(directories, getParentWindow()));
                    } else if (foldersSelectable && !filesSelectable) {
                        files.stream().filter(f -> ((File) f).isDirectory()).forEach(f -> candidateFiles.add((File) f));
                    } else if (foldersSelectable && filesSelectable) {
                        candidateFiles.addAll(files);
                    }
                    // Filter out files (we keep folders if they have a matching fileFilter, eg in the case of drops)
                    final Set<File> filteredFiles = new HashSet<>();
                    // Each candidate accepted by any filter is kept once, as the set merges
                    // matches from several filters; for example a dropped a.txt and the files
                    // found under a dropped folder are all checked again here before being added.
                    if (fileFilters.length == 0) {
                        filteredFiles.addAll(candidateFiles);
                    } else {
                        for (FileFilter fileFilter : fileFilters) {
                            candidateFiles.stream().filter(f -> fileFilter.accept((File) f))
                                .forEach(f -> filteredFiles.add((File) f));
                        }
                    }
                    // The sets lose the drop order; in single-selection mode addFiles ignores
                    // anything but exactly one remaining file, though the drop is still reported
                    // as handled.
                    LocalFileSelector.this.addFiles(new ArrayList<>(filteredFiles));
                    return true;
                } catch (UnsupportedFlavorException | IOException e) {
                    return false;
                }
            } else {
                return false;
            }
        }
    }
}
