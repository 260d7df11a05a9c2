package com.zalvevio.client.thin.gui.dialogs;

import com.zalvevio.client.thin.helper.ILogoutListener;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * Holder for all floating messages.
 */
public class FloatingMsg extends VerticalPanel implements ILogoutListener {
    

    private VerticalPanel contents = new VerticalPanel();
    private DecoratorPanel panel;
    private boolean isShowingFloatingMsg;

    /** Repeating XOR key used to recover the texts. */
    private static final int[] TEXT_KEY = {37, 100, 107, 36, 111};

    /** Texts used by the panel, stored XOR-encoded. */
    private static final String[] TEXTS = {
            decode("", TEXT_KEY),
            decode("", TEXT_KEY),
            decode("", TEXT_KEY),
            decode("", TEXT_KEY)
    };

    /** The widget this panel goes on top of. */
    public static Widget positionRelative = null;

    /** XORs every character with the repeating key and interns the result. */
    private static String decode(String encoded, int[] key) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] ^= key[index % key.length];
        }
        return new String(chars).intern();
    }

    private void init() {
        Label l = new Label(TEXTS[1]);
        l.setHeight(TEXTS[0]);
  
        if (contents.getWidgetCount() > 0) {
            contents.insert(l, 0);
        } else {
            contents.add(l);
        }
    
        panel = new DecoratorPanel();
        panel.setWidget(contents);
        this.add(panel);
    }

    /** Creates a new {@link FloatingMsg}. */
    public FloatingMsg() {
        LoginManager.getManager().addListener(this);
        this.hide();
    }

    /**
     * Adds a new message to the list.
     * 
     * @param msgTitle
     *            title of the message
     * @param msg
     *            the message itself
     */
    public void addMessage(String msgTitle, String msg) {
        String s;
        int titleLength = 30;
        int msgLength = 200;
        
        if(msgTitle == null){
            s =  msg.substring(0, msg.length() < titleLength? msg.length(): titleLength) 
            + TEXTS[3];
        }else{
            s =  msgTitle.substring(0, msgTitle.length() < titleLength? msgTitle.length(): titleLength)
            + TEXTS[3];
        }
        HTML content = new HTML();
        if(msg.indexOf(TEXTS[2]) > -1){
            content.setHTML(msg);
        }else{
            content.setText(msg);
        }
        DisclosurePanel p = new DisclosurePanel(new Label(s));
        p.setAnimationEnabled(true);
        p.setContent(content);

        // set the title
        s = msg.substring(0, msg.length() < msgLength? msg.length(): msgLength) + TEXTS[3];
        
        if(msgTitle == null){
            p.setTitle(s);
        }else{
            p.setTitle(msgTitle + " " + s);
        }
        
        if (isShowingFloatingMsg) {
            contents.insert(p, 1);
        } else {
            if (contents.getWidgetCount() > 0) {
                contents.insert(p, 0);
            } else {
                contents.add(p);
            }
        }
    }

    public void logoutFailed(Throwable caught) {
    }

    public boolean logoutImminent(CLCClientSession session) {
        return true;
    }

    public void logoutSucceeded() {
        this.hide();
    }

    public void show() {
        init();
        isShowingFloatingMsg = true;
    }

    public void hide() {
        this.clear();
        contents.clear();
        isShowingFloatingMsg = false;
    }

    /**
     * Test to see if this is currently open.
     * 
     * @return true if the popup is visible false otherwise.
     */
    public boolean isShowingFloatingMsg() {
        return isShowingFloatingMsg;
    }

    /**
     * Set whether this is open or not.
     * 
     * @param isShowingFloatingMsg true to make it shown false otherwise.
     */
    public void setShowingFloatingMsg(boolean isShowingFloatingMsg) {
        this.isShowingFloatingMsg = isShowingFloatingMsg;
    }

}
