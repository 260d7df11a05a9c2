/*
 * Report string node drawn in blue whose text opens its link URL in the system browser when
 * clicked. A failure to open the link is logged and shown in an error dialog on the editor's
 * current main frame, which is why the node keeps a reference to its editor.
 */
package com.zalvevio.api.clc.editors.report;

import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Graphics for a string element in a report that opens a link when clicked.
 */
public class ReportLinkNode extends ReportStringNode {

    protected Logger logger = Logger.getLogger("com.zalvevio.editors.report.ReportLinkNode");
    private GraphicsEditor editor;
    /**
     * Stays empty until setLinkURL is called; a click before that passes the empty string to the
     * browser launcher.
     */
    private String linkURL = "";

    public ReportLinkNode(ReportStringElement e, GraphicsEditor editor) {
        super(e);
        this.editor = editor;
        addMouseListener();
        sn.setColor(Color.BLUE);
    }

    public void addMouseListener() {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                // The field is read at click time, so a setLinkURL call made after construction
                // still applies to this listener.
                launchBrowser(linkURL);
            }
        });
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // The error path of launchBrowser reads the editor, so it must not run after cleanup.
        editor = null;
    }

    protected void launchBrowser(String url) {

        // Open link
        try {
            BrowserLauncher.openURL(url);
        } catch (IOException e) {
            String txt = "Unable to open link: " + url;
            logger.log(Level.SEVERE, txt, e);
            ClcMessages.showError(editor.getManager().getCurrentMainFrame(), "Error",
                    txt, e, BugSubmission.CLC_URL);

        }
    }

    public void setLinkURL(String linkURL) {
        this.linkURL = linkURL;
    }

    public String getLinkURL() {
        return linkURL;
    }
}
