/*
 * Gives the workbench a main frame whose overrides accept status, progress, message, container
 * registration and user-state calls and discard them, and return null from the menu, focus-owner,
 * container-lookup and user-state getters. Only the constructor reaches the superclass, and it can
 * still throw HeadlessException.
 */
package com.zalvevio.api.clc.workbench;

import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.workbench.MainFrame;

import java.awt.HeadlessException;
import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.JMenuBar;

/** On behalf of WorkbenchManagerFree shutting  off Swing for server shell **/
@SuppressWarnings("deprecation")
public class MainFrameLite extends MainFrame {

	private static final long serialVersionUID = -4880253924378461953L;

	/**
	 * super(title) can throw HeadlessException where no display is available; WorkbenchManagerLite
	 * catches that and keeps a null frame instead.
	 */
	public MainFrameLite(String title) throws HeadlessException {
		super(title);
	}

	/**
	 * Every postInformation overload here drops its text, so nothing posted through this frame is
	 * shown or stored.
	 */
	public void postInformation(String informationString, boolean clear,
			int clearTime) {
	}

	public void cleanContainerRegistrants() {
	}

	public void postInformation(String informationString) {
	}

	/**
	 * Returns null rather than an empty menu bar, so callers that attach to or walk the menu must
	 * check for null.
	 */
	public JMenuBar getMenu() {
		return null;
	}

	public void resetStatusPanel() {

	}

	public void clearPostedInformation(Object informationPoster) {

	}

	public void postMessageFrame(String title, String message, int locX,
			int locY, int width, int height) {

	}

	public void setProgress(int progress, String description) {

	}

	@Override
	public JComponent getLatestFocusOwnerInCurrentObjectsContainer() {
		return null;
	}

	@Override
	public void registerCurrentObjectsContainer(JComponent component,
			CurrentObjectsContainer container) {

	}

	public void deRegisterCurrentObjectsContainer(JComponent component) {

	}

	@Override
	public CurrentObjectsContainer resolveCurrentObjectsContainer(
			JComponent comp) {
		// Registration keeps nothing, so resolving a component always yields null, even right
		// after registerCurrentObjectsContainer was called for it.
		return null;
	}

	@Override
	public Serializable getUserStateKey() {
		return null;
	}

	@Override
	public Serializable getUserState() {
		return null;
	}

	@Override
	public void setUserState(Serializable state) {

	}
	
	public void deRegisterCurrentObjectsContainer(
			CurrentObjectsContainer container) {}
	
	public Object getPostedInformationOwner() {
		// Unlike the other getters, hands back the inherited NULLINFORMATIONOWNER value rather
		// than a literal null.
		return NULLINFORMATIONOWNER;
	}
	
    public void postInformation(String informationString, boolean clear,   int clearTime, Object informationOwner ) {
        
    }
    
    public void postInformation(String informationString, Object informationOwner ) {
        
    }
        
    /**
     * Muting and unmuting hold no state, since there is no posting here to suppress.
     */
    public void mutePostInformation(){}
    public void unmutePostInformation(){}
		
	public void addStatusPanelPlugin(StatusPanelPlugin statusPanelPlugin) {
	}
}
