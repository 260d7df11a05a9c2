/*
 * Lets the user pick a destination folder in a modal dialog, then downloads the data behind a URL
 * into the temp directory and imports it into that folder. download builds both dialogs on the
 * event thread. Confirming starts a worker thread that finds a target container and passes it to a
 * result handler. The container comes from the save-as panel when the user opened it, or else is
 * found or created as a default-named folder under the default persistence model. The handler
 * copies the URL to a temp file and queues the import back on the event thread, and failures are
 * reported through an error dialog.
 */
package com.zalvevio.framework.datatransfer;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceContainerResultHandler;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.IOUtil;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.framework.navigation.ImportNavigator;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.gui.SaveAsPanel;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIconLabel;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.mutable.MutableBoolean;

@SuppressWarnings("SameParameterValue")
public class DownloadExampleData {

    private final static org.slf4j.Logger LOGGER = ClcLogger.getLogger(ClcLogger.LifeCycle, DownloadExampleData.class);
    public static final String FAILED_MESSAGE = "Failed to download and import data";
    public static final String FAILED_MAYBE_OFFLINE_MESSAGE = "Failed to download data. This may happen if working offline";

    /**
     * Everything runs inside Edt.execute because it builds and shows Swing dialogs; the only work
     * moved off that thread is the download started on confirm.
     */
    public static void download(WorkbenchManager manager, Component parent, URL url) {
        Edt.execute(() -> {
            final PersistenceModel persistenceModel = PersistenceModelManager.getInstance().getDefaultPersistenceModel();
            final String defaultName = "Example Data";
            final SaveAsPanel saveAsPanel = new SaveAsPanel(manager, false, "");
            // Records whether the location dialog was ever opened; only then is the save-as
            // panel's selection consulted on confirm, otherwise the default folder is used.
            final MutableBoolean hasSavePanelBeenOpen = new MutableBoolean(false);
            final var panel = new JPanel(new GridBagLayout());
            var c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.anchor = GridBagConstraints.WEST;
            c.gridwidth = GridBagConstraints.REMAINDER;
            panel.add(new JLabel("Where would you like to download the example data?"), c);

            c = new GridBagConstraints();
            c.gridy = 1;
            panel.add(Box.createVerticalStrut(5), c);

            // Shows the model name plus the default folder, for example "MyModel/Example Data".
            // The label is display only, and the real target is resolved again when the main
            // dialog is confirmed.
            var pathLabel = new JLabel(persistenceModel.getName() + "/" + defaultName);

            var border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(150, 150, 150)),
                BorderFactory.createEmptyBorder(2, 2, 2, 2));
            pathLabel.setBorder(border);

            c = new GridBagConstraints();
            c.gridy = 2;
            c.weightx = 1;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(0, 0, 0, 5);
            panel.add(pathLabel, c);

            var chooseLocation = new ClcIconLabel(new DefaultClcIcon("navigator/folder_open_flat"), () -> {

                var locationDialog = new ClcDialog(manager.getCurrentMainFrame(), "Ok", "Cancel", null);
                // Registers the panel each time the folder icon is clicked; the matching
                // deRegister runs once, after the main dialog closes.
                saveAsPanel.register();
                locationDialog.setComponent(saveAsPanel);
                locationDialog.setSize(640, 480);
                locationDialog.setModal(true);
                locationDialog.setTitle("Download Example Data");
                locationDialog.setLocationRelativeTo(manager.getCurrentMainFrame());
                // The label changes only when a container resolves, so an empty selection keeps
                // the previous text; the trailing "/" marks the chosen folder itself as the
                // destination.
                locationDialog.getConfirmButton().addActionListener(e -> {
                    var container = getFirstSelectedContainer(saveAsPanel);
                    if (container != null) {
                        pathLabel.setText(getPath(container) + "/");
                    }
                });
                hasSavePanelBeenOpen.setValue(true);
                locationDialog.setVisible(true);
            });
            c = new GridBagConstraints();
            c.gridy = 2;
            c.gridx = 2;
            c.anchor = GridBagConstraints.WEST;
            panel.add(chooseLocation, c);

            var dialog = new ClcDialog(manager.getCurrentMainFrame(), "Ok", "Cancel", null);
            dialog.setComponent(panel);
            dialog.setSize(400, 150);
            dialog.setModal(true);
            dialog.setTitle("Download Example Data");
            dialog.setLocationRelativeTo(manager.getCurrentMainFrame());
            dialog.getConfirmButton().addActionListener(e -> {
                // The lookup or creation of the folder and the download run on a separate named
                // thread so the modal dialog and the event thread are not blocked by I/O.
                var downloadWorkerThread = new Thread(() -> {
                    var handler = new PersistenceContainerResultHandler() {
                        @Override
                        protected void handleResult(PersistenceContainer container) {
                            try {
                                // The height is read before switching to the event thread and
                                // places the progress message relative to the bottom of the main
                                // frame.
                                int fh = manager.getMainFrame().getHeight();
                                Edt.execute(() -> manager.getMainFrame().postMessageFrame("Download in progress", "Please wait", 30, fh - 220, 320, 150));
                                // Always overwrites a same-named temp file. The import is queued
                                // on the event thread because it drives the navigator.
                                var tmpFile = copyResourceToTmpFolder(url, true);
                                SwingUtilities.invokeLater(() -> importFileToContainer(manager, tmpFile, container, true));
                            } catch (IOException ex) {
                                showError(ex, FAILED_MESSAGE, parent);
                            }
                        }

                        @Override
                        protected void handleException(PersistenceException ex) {
                            showError(ex, FAILED_MESSAGE, parent);
                        }
                    };
                    // If the location dialog was opened but nothing is selected now, this falls
                    // back to the default folder just like the unopened case.
                    if (hasSavePanelBeenOpen.getValue()) {
                        var container = getFirstSelectedContainer(saveAsPanel);

                        if (container != null) {
                            handler.callHandler(container);
                        } else {
                            findOrCreateFolder(handler, persistenceModel, defaultName);
                        }
                    } else {
                        findOrCreateFolder(handler, persistenceModel, defaultName);
                    }
                }, "download-example-data");

                downloadWorkerThread.start();
            });
            dialog.setVisible(true);
            saveAsPanel.deRegister();
        });
    }

    /**
     * Uses only the first selected object: a folder yields its own container and any other object
     * yields its parent. Returns null when the panel reports no selection array.
     */
    private static PersistenceContainer getFirstSelectedContainer(final SaveAsPanel saveAsPanel) {
        PersistenceContainer container = null;
        if (saveAsPanel.getSelectedObjects() != null) {
            var firstSelected = saveAsPanel.getSelectedObjects()[0];
            if (firstSelected instanceof FolderObject) {
                container = ((FolderObject) firstSelected).getPersistenceContainer();
            } else {
                container = firstSelected.getParent();
            }
        }
        return container;
    }

    // Slash-separated path from below the model manager root down to the given container
    private static String getPath(PersistenceContainer container) {
        // Walks parents up to the first PersistenceModelManager, which is left out. Example: a
        // chain Manager > Data > Proj > Sub collects Sub, Proj, Data, and reversing gives
        // "Data/Proj/Sub".
        var path = new ArrayList<String>();
        var last = container;
        while (!(last instanceof PersistenceModelManager)) {
            path.add(last.getName());
            last = last.getParent();
        }
        Collections.reverse(path);
        return String.join("/", path);
    }

    private static void findOrCreateFolder(final PersistenceContainerResultHandler handler,
                                           final PersistenceContainer persistenceContainer, final String folderName) {
        try {
            // Looks up a direct child named folderName. An existing container goes straight to the
            // handler. A missing child, a non-container child or a failed lookup all lead to
            // createContainerBefore, which is given the same handler.
            PersistenceStructure structure = persistenceContainer.getObjectFromPath(new String[]{folderName});
            if (structure instanceof PersistenceContainer) {
                handler.callHandler(structure);
            } else {
                persistenceContainer.createContainerBefore(handler, folderName, null, null);
            }
        } catch (PersistenceException e) {
            persistenceContainer.createContainerBefore(handler, folderName, null, null);
        }
    }

    private static void showError(Exception e, String message, Component parent) {
        // Posted to the event thread because callers include the download worker thread.
        SwingUtilities.invokeLater(() -> ClcMessages.showError(parent, "Download Example Data Error",
            message, e, null));
    }

    /**
     * Returns null for a null URL. The temp file is named after the last segment of the URL path,
     * so ".../files/example.zip" becomes tmpdir/example.zip. With overwriteExisting false an
     * existing file is reused without downloading. Any I/O failure propagates to the caller.
     */
    public static File copyResourceToTmpFolder(URL url, boolean overwriteExisting) throws FileNotFoundException, IOException {
        if (url != null) {
            // Copies in chunks of 8192 bytes instead of loading the whole resource into memory.
            byte[] buffer = new byte[8192];
            File tmpFile = new File(System.getProperty("java.io.tmpdir"), new File(url.getPath()).getName());
            if (!overwriteExisting && tmpFile.exists()) {
                LOGGER.info("File already exists in tmp dir: "+tmpFile.getAbsolutePath());
            } else {
                FileOutputStream out = null;
                InputStream in = null;
                try {
                    // The output file is opened before the URL stream, so if opening the URL fails
                    // an empty or truncated file may already exist at this path.
                    out = new FileOutputStream(tmpFile);
                    in = url.openStream();
                    int read;
                    // read returns -1 at end of stream, and only the bytes actually read in each
                    // pass are written.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    // Both streams are closed in the finally block even when one of them was never
                    // opened, since silentClose is passed whatever reference is set.
                    IOUtil.silentClose(in);
                    IOUtil.silentClose(out);
                }
            }
            return tmpFile;
        }
        return null;
    }

    /**
     * Works only when the current navigator is an ImportNavigator. The container is selected first
     * so that importFiles targets it.
     */
    public static void importFileToContainer(WorkbenchManager manager, File dataFile, PersistenceContainer container, boolean deleteWhenDone) {
        Navigator currentNavigator = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator();
        if (currentNavigator instanceof ImportNavigator) {
            var nav = (ImportNavigator) currentNavigator;
            nav.setSelectedStructure(container);
            nav.importFiles(new File[]{dataFile}, null, false);
            if (deleteWhenDone) {
                // deleteOnExit rather than an immediate delete, so the file stays readable by the
                // import until the JVM exits.
                dataFile.deleteOnExit();
            }
        } else {
            // Otherwise an information message is shown and the downloaded file is neither
            // imported nor scheduled for deletion.
            ClcMessages.showInformation(manager.getCurrentMainFrame(), "Import not allowed to this navigator.", "Import not allowed.");
        }
    }
}
