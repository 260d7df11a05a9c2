package com.zalvevio.api.clc.print;

import com.zalvevio.api.free.misc.ClcObservable;

import java.awt.Dialog;

/**
 * Exposes its PageSetupModel and accepts the Dialog used as owner of the page setup dialog.
 */
public interface PageSetupable extends ClcObservable
{
	/**
	 * Standard ClcAction id for opening the PagesetupDialog
	 */
	String PAGE_SETUP_ACTION_ID = "page_setup_action";
	
	/**
	 * Returns the current PageSetupModel of this PageSetupable.
	 * @return the current page setup model
	 */
	PageSetupModel getPageSetupModel();
	
    /**
     * Set the Dialog parent owner of the PageSetupDialog.
     * @param owner the owner dialog
     */
    void setOwner(Dialog owner);
}
