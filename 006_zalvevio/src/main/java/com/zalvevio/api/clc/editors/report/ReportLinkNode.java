/*
 * Shows a report string element as a link. The text node inherited from ReportStringNode is
 * recoloured with the hyperlink colour, and each mouse click opens the current link URL in a
 * browser. A failure to open is logged and reported in an error dialog on the editor's main frame.
 */
package com.zalvevio.api.clc.editors.report;

import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.free.gui.components.HyperLinkLabel;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportLinkNode extends ReportStringNode {
    protected Logger logger = Logger.getLogger( "com.zalvevio.editors.report.ReportLinkNode" );
	private GraphicsEditor editor;
	private String linkURL="";
	public static final Color LINK_COLOR = HyperLinkLabel.VALID_LINK_COLOR;
	
	public ReportLinkNode(ReportStringElement element,GraphicsEditor editor) {
		super(element);
		this.editor = editor;
		// Registered before the colour is set; both act on the node built by the superclass
		// constructor.
		addMouseListener();
		sn.setColor(LINK_COLOR);
	}
	
	public void addMouseListener() {
		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				// The field is read at click time, so a URL set with setLinkURL after construction
				// is the one opened.
				launchBrowser(linkURL);
			}
		});
	}
	
	@Override
	public void cleanup() {
		super.cleanup();
		editor = null;
	}
	
	protected void launchBrowser(String url) {
		try {
			BrowserLauncher.openURL(url);
		} catch (IOException e1) {
			String errorMsg = "Unable to open link: "+url; 
			logger.log(Level.SEVERE, errorMsg, e1);
			// The error dialog is parented to the editor's current main frame and carries the
			// caught exception.
			ClcMessages.showError(editor.getManager().getCurrentMainFrame(), "Error", errorMsg, e1, BugSubmission.CLC_URL);
        }
	}

	public void setLinkURL(String linkURL) {
		this.linkURL = linkURL;
	}

	public String getLinkURL() {
		return linkURL;
	}

}
