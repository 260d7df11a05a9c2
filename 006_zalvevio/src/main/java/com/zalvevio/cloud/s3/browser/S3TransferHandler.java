/*
 * Moves S3 file selections between an S3 browser and the Swing clipboard or drag-and-drop. Copying
 * builds a Transferable from the browser's current selection. It offers that selection under a
 * custom flavor and, as plain text, the items' resource strings joined by line separators.
 * Importing checks the offered flavors in a fixed order: the custom flavor, the
 * persistence-structure flavor, the file-list flavor, then plain text. The matching data goes to
 * one of the browser's copy overloads. canImport admits only drops that allow COPY and carry a
 * file list, while importData itself accepts all four flavors.
 */
package com.zalvevio.cloud.s3.browser;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.free.framework.datatransfer.ClcDataFlavors;
import com.zalvevio.api.free.framework.datatransfer.ClcTransferDataTools;
import com.zalvevio.api.free.gui.components.fileselector.FileItem;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * Used to copy over and paste S3 files back into a given S3 browser
 *
 */
public final class S3TransferHandler extends TransferHandler implements ClipboardOwner {

    private static final long serialVersionUID = 275276395886710585L;

    /**
     * getTransferData returns an S3TransferContents object for this flavor, not a URL list, and
     * the flavor checks below compare against this exact instance with ==.
     */
    public static final DataFlavor S3_URL_BEANS_FLAVOR = new DataFlavor("application/x.clc-s3-urls", "S3 URLs");

    /**
     * The same browser supplies the selection when exporting and receives the copy calls when
     * importing.
     */
    private final AbstractSafeFileBrowserS3 browser;

    S3TransferHandler(AbstractSafeFileBrowserS3 s3Browser) {
        browser = s3Browser;
    }

    /**
     * Payload of the custom flavor: the file items selected when the copy started, plus the
     * browser's server-context flag at that moment.
     */
    public final static class S3TransferContents {
        public List<FileItem> selectedFileItems;
        public boolean isServerContext;

        public S3TransferContents(List<FileItem> selectedFileItems, boolean isServerContext) {
            this.selectedFileItems = selectedFileItems;
            this.isServerContext = isServerContext;
        }

    }

    /**
     * write both to string which essentially is the S3 URL, but also the more specific {@link #S3_URL_BEANS_FLAVOR}
     */
    @Override
    public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {

        // The selection is read once, when this Transferable is built, not when the clipboard
        // contents are later pasted.
        Transferable tr = new Transferable() {

            final S3TransferContents content = new S3TransferContents(browser.getSelectedFileItems(),
                browser.isServerContext());

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{S3_URL_BEANS_FLAVOR, DataFlavor.stringFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                // Flavors are compared by identity, so a DataFlavor that is equal but a distinct
                // object is reported as unsupported.
                if (flavor == S3_URL_BEANS_FLAVOR) {
                    return true;
                } else if (flavor == DataFlavor.stringFlavor) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (flavor == S3_URL_BEANS_FLAVOR) {
                    return content;
                } else if (flavor == DataFlavor.stringFlavor) {
                    // Each resource is cast to String and joined with the platform line separator;
                    // importData splits on the same separator, so two items come back as two
                    // lines.
                    return content.selectedFileItems
                        .stream()
                        .map(f -> (String)(f.getFileUrl().getResource()))
                        .collect(Collectors.joining(Platform.getLineSeparator()));
                }
                throw new UnsupportedFlavorException(flavor);
            }

        };
        // Registers this handler as clipboard owner; losing ownership later has no effect.
        clip.setContents(tr, this);
    }

    @Override
    public boolean canImport(TransferSupport support) {
        if (support.isDrop()) {
            // Bitmask test: COPY must be among the actions the drag source allows, otherwise the
            // drop is refused regardless of flavor.
            boolean copySupported = (COPY & support.getSourceDropActions()) == COPY;
            if (copySupported) {
                List<DataFlavor> flavors = Arrays.asList(support.getTransferable().getTransferDataFlavors());
                return flavors.contains(DataFlavor.javaFileListFlavor);
            }
        }
        return false;
    }

    @Override
    public boolean importData(TransferSupport support) {
        Transferable t = support.getTransferable();
        List<DataFlavor> flavors = Arrays.asList(t.getTransferDataFlavors());
        try {
            // The custom flavor is tested first, so a Transferable exported by this class is
            // pasted from its file items rather than by re-parsing its string form.
            if (flavors.contains(S3_URL_BEANS_FLAVOR)) {
                S3TransferContents contents = (S3TransferContents)t.getTransferData(S3_URL_BEANS_FLAVOR);
                // Items whose URL is not a ClcCloudFileUrl are dropped silently instead of failing
                // the paste.
                List<ClcCloudFileUrl> urls = contents.selectedFileItems
                    .stream()
                    .filter(f -> (f.getFileUrl() instanceof ClcCloudFileUrl))
                    .map(f -> (ClcCloudFileUrl)f.getFileUrl())
                    .toList();
                return browser.copy(urls);
            } else if (flavors.contains(ClcDataFlavors.PersistenceStructureFlavor)) {
                // This is the File Explorer flavor
                PersistenceStructure[] structures = ClcTransferDataTools
                    .getPersistenceStructureFlavorData(t);
                // Uses the two-list overload with an empty file list; the file-list branch below
                // does the opposite.
                return browser.copy(Arrays.asList(structures), List.of());
            } else if (flavors.contains(DataFlavor.javaFileListFlavor)) {
                // this is the Operating System flavor
                @SuppressWarnings("unchecked")
                List<File> files = (List<File>)t.getTransferData(DataFlavor.javaFileListFlavor);
                return browser.copy(List.of(), files);
            } else if (flavors.contains(DataFlavor.stringFlavor)) {
                final String[] urls = StringUtils.splitByWholeSeparator(
                    (String)t.getTransferData(DataFlavor.stringFlavor),
                    Platform.getLineSeparator());
                List<ClcCloudFileUrl> s3Urls = Arrays.asList(urls)
                    .stream()
                    .filter(url -> url.startsWith("s3://"))
                    .map(ClcUrlFactory::getCloudFileUrl)
                    .toList();

                // When no line is an S3 URL, the browser is not called and the paste reports
                // failure.
                if (s3Urls.isEmpty()) {
                    return false;
                }
                return browser.copy(s3Urls);
            } else {
                return false;
            }

        } catch (UnsupportedFlavorException | IOException | IllegalArgumentException e) {
            // A missing flavor, an I/O failure or an IllegalArgumentException is reported as a
            // false result instead of being thrown to the caller.
            return false;
        }
    }

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        // do nothing
    }
}
