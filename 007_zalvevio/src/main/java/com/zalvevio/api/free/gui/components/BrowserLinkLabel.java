package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.BrowserLauncher;

import java.io.IOException;

/**
 * A label that can be used for links to a web browser.
 * Clicking the link opens it in the standard web browser for the client.
 * 
 * @clcapi
 */
public class BrowserLinkLabel extends HyperLinkLabel {
	private static final long serialVersionUID = 1L;

	public BrowserLinkLabel(String htmlLink, String text){
		super(htmlLink,text);		
	}
	/**
	 * The URL is also used as the visible text.
	 */
	public BrowserLinkLabel(String htmlLink){
		this(htmlLink,htmlLink);
	}
	
    public void setHref(String href) {
        setLink(href);
        setLinkText(href);
    }
    
    protected void linkClicked(Object link){
    	super.linkClicked(link);
    	// The link is expected to be a String. A failure to launch is shown as an error dialog,
    	// not thrown.
    	String urlAsString = (String)link;
    	try {
			BrowserLauncher.openURL(urlAsString);
		} catch (IOException e) {
			ClcMessages.showError(this, "Launch Error", "Cannot open "+link);

		}
    }
}
