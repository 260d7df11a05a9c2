package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardSupport;

import javax.swing.JTextArea;

/**
 * <p>A <tt>JTextArea</tt> whose clipboard actions have been removed, so text
 * cannot be pasted into it.
 * 
 */

public final class JTextAreaNotPasteable extends JTextArea
{
    /** The serial id */
    private static final long serialVersionUID = 1925663224935946414L;

    /** 
    * <p>The Constructor creates the <tt>JTextAreaNotPasteable</tt> object and 
    * removes the clip-based actions from the textarea.<p> */
    public JTextAreaNotPasteable() {
        super();
        // Runs after super() so the action map exists; both constructors make the same call.
        ClipBoardSupport.removeClipActions(getActionMap(), false);     
    }


    /** 
     * <p>The Constructor creates the <tt>JTextAreaNotPasteable</tt> object and 
     * removes the clip-based actions from the textarea.<p> 
     * 
     * @param s a line or paragraph of text
     */
     public JTextAreaNotPasteable(final String s) {
         super(s);
         ClipBoardSupport.removeClipActions(getActionMap(), false);     
     }

     
     @Override
     public void setText(String t) {
       // The caret is detached while the text is replaced so it does not react to the document
       // change, then reattached so it works again.
       getCaret().deinstall(this);
       super.setText(t);
       getCaret().install(this);
     }

}
