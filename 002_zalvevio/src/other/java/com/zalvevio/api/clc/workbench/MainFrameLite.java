/*
 * Gives a MainFrame subclass that does nothing beyond being constructed with a title. All of its
 * status, message, progress, focus, user-state and container-registration methods either have
 * empty bodies or return null. The one exception is getPostedInformationOwner, which returns the
 * inherited NULLINFORMATIONOWNER constant. Callers that use this frame must accept null results
 * and see no visible effect from posting information.
 */
package com.zalvevio.api.clc.workbench;

import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.workbench.MainFrame;

import java.awt.Graphics;
import java.awt.HeadlessException;
import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.JMenuBar;

public class MainFrameLite extends MainFrame
{
    private static final long serialVersionUID = -4880253924378461953L;

    /**
     * The superclass is a JFrame subtype, so this can throw HeadlessException when no display is
     * available; WorkbenchManagerLite catches it.
     */
    public MainFrameLite(String title) throws HeadlessException {
        super(title);
    }



    @Override
    public void postInformation(String string, boolean liveObservers, int type) 
    {
    }

    public void setProgress(int p, String status)
    {
    }
    
    public void postInformation(String string)
    {
    }

    public JMenuBar getMenu()
    {
        // No menu bar exists, so any caller that adds items to the result must check for null
        // first.
        return null;
    }
    
    public void cleanContainerRegistrants()
    {
    }

    public void paintMsgRect(Graphics g)
    {
    }

    public void postMessageFrame(String s1, String s2, int i, int j, int k, int l)
    {
    }
    
    public void resetStatusPanel()
    {     
    }

    public void clearPostedInformation(Object notifier)
    {
    }

    
    public JComponent getCurrentFocusOwner()
    {
        return null;
    }

    public JComponent getLatestFocusOwnerInCurrentObjectsContainer()
    {
        return null;
    }


    /**
     * Nothing is stored here, so resolveCurrentObjectsContainer below cannot find a registered
     * container and returns null.
     */
    public void registerCurrentObjectsContainer(JComponent jc, CurrentObjectsContainer cco)
    {           
    } 
    
    public void deRegisterCurrentObjectsContainer(JComponent jc)
    {
    }

    public CurrentObjectsContainer resolveCurrentObjectsContainer(JComponent container)
    {
        return null;
    }

    public Serializable getUserStateKey()
    {
        return null;
    }

    public Serializable getUserState()
    {
        return null;
    }

    public void setUserState(Serializable state)
    {        
    }

    public void deRegisterCurrentObjectsContainer(CurrentObjectsContainer cco)
    {
    }

    /**
     * Unlike the other getters, this one returns a non-null marker object, because no information
     * is ever posted and so no real owner exists.
     */
    public Object getPostedInformationOwner()
    {
        return NULLINFORMATIONOWNER;
    }

    public void postInformation(String s, boolean flag, int i, Object notifier)
    {
    }
    
    public void postInformation(String s, Object notifier)
    {
    }
    
    /**
     * Muting and unmuting keep no state, so calls in any order or any number have no effect.
     */
    public void mutePostInformation()
    {
    }
    
    public void unmutePostInformation()
    {
    }

    public void addStatusPanelPlugin(StatusPanelPlugin statusPanelPlugin)
    {
    }

    public void removeStatusPanelPlugin(StatusPanelPlugin statusPanelPlugin)
    {
        
    }

}
