/*
 * Copies strings to and reads strings from the system clipboard through the AWT toolkit. Setting
 * contents registers the instance as clipboard owner, and its lostOwnership callback ignores the
 * notice; reading returns an empty string when the clipboard holds no text or the read fails.
 */
package com.zalvevio.api.clc.graphics.components;

import com.zalvevio.api.base.logging.ClcLogger;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import org.slf4j.Logger;

public final class TextTransfer implements ClipboardOwner {

    private static final Logger LOGGER = ClcLogger.getLogger( ClcLogger.UserInterface, "TextTransfer" );

    /* If you're going to add more methods here, please do add
documentation */

    @Override
    public void lostOwnership(Clipboard aClipboard,
                              Transferable aContents) {
//do nothing
    }

    /**
     * Put text on the clipboard.
     */
    public void setClipboardContents(String aString) {
        StringSelection stringSelection = new StringSelection(aString);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Passing this as the owner means lostOwnership is called on this instance once another
        // party replaces the clipboard contents.
        clipboard.setContents(stringSelection, this);
    }

    /**
     * Get text off the clipboard.
     */
    public String getClipboardContents() {
        String result = "";
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable contents = clipboard.getContents(null);
        // Checking for null contents and the string flavor first keeps non-text clipboard contents
        // from reaching getTransferData.
        boolean hasTransferableText =
                (contents != null) &&
                        contents.isDataFlavorSupported(DataFlavor.stringFlavor);
        if (hasTransferableText) {
            try {
                result = (String)contents.getTransferData(DataFlavor.stringFlavor);
            } catch (UnsupportedFlavorException ex){
                //should not happen
                LOGGER.error( "", ex );
            } catch (IOException ex) {
                // Both read failures are only logged, so the caller gets the empty string rather
                // than an exception.
                LOGGER.error( "", ex );
            }
        }
        return result;
    }
}
