/*
 * Shows the index server's health as a status bullet and a one-line description. Construction
 * triggers populate, which asks the admin service for an IndexServerStatus using the current
 * session ID. The asynchronous reply is stored in indexServerStatus, and only then does updateUi
 * build the widgets, so the panel stays empty until the reply arrives. Failures go to
 * ExceptionHelper and leave the panel as it was. The static table encodedStrings supplies the
 * image paths and label texts, and it is filled at class initialisation, before any instance field
 * reads it.
 */
package com.zalvevio.client.thin.gui.admin;

import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.admin.IndexServerStatus;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;

public class IndexServerStatusPanel extends VerticalPanel {

    /**
     * Holds the last status received; it is null until the first successful reply, and updateUi is
     * only called after it has been set.
     */
    private IndexServerStatus indexServerStatus;

    /**
     * Each image URL is resolved against the module base URL once per instance; this green one
     * marks a successful ping.
     */
    private String bulletGreenUrl = GWT.getModuleBaseURL() + encodedStrings[3];

    private String bulletWhiteUrl = GWT.getModuleBaseURL() + encodedStrings[1];

    private Image space;

    private String bulletReadUrl = GWT.getModuleBaseURL() + encodedStrings[2];

    public IndexServerStatusPanel() {
        space = new Image(GWT.getModuleBaseURL() + encodedStrings[0]);
        populate();
    }

    /**
     * Can be called again to refresh, because every successful reply replaces the stored status
     * and rebuilds the panel; when several requests overlap, whichever reply arrives last is what
     * is shown.
     */
    public void populate() {
        ServiceLocator.getAdminService().getIndexServerStatus(LoginManager.getManager().getSessionID(), new AsyncCallback<IndexServerStatus>() {

            public void onFailure(Throwable caught) {
                ExceptionHelper.dealWithThrowable(caught);
            }

            public void onSuccess(IndexServerStatus result) {
                indexServerStatus = result;
                updateUi();
            }

        });
    }

    private void updateUi() {
        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        clear();
        HorizontalPanel panel = new HorizontalPanel();
        // The ping result alone picks the bullet: true gives the green image, false gives the
        // other one.
        if (indexServerStatus.isPingOk()) {
            panel.add(new Image(bulletGreenUrl));
        } else {
            panel.add(new Image(bulletReadUrl));
        }
        // A local server shows a fixed prefix plus the description; a remote one leads with the
        // host name and a separator, and string concatenation turns a null host into the text
        // null.
        if (indexServerStatus.isLocal()) {
            panel.add(new Label(encodedStrings[5] + indexServerStatus.getStatusDescription()));
        } else {
            panel.add(new Label("" + indexServerStatus.getRemoteHost() + encodedStrings[6] + indexServerStatus.getStatusDescription()));
        }
        // The header goes in before the status row, so the vertical order is header first, then
        // bullet and text.
        add(new HTML(encodedStrings[4]));
        add(panel);
    }

    private static final String[] encodedStrings;

    // Decodes the XOR-masked string table used by this panel.
    static {
        // One slot per table entry; the passes fill index 0 through 6 in order.
        String[] result = new String[7];
        String[] target = result;
        int index = 0;
        String encoded = "";
        // Starting at -1 routes the first pass to the default branch, which fills slot 0.
        int nextCase = -1;
        // Each pass of this loop turns the current encoded text into one table entry, then sets
        // the index, text and case for the next entry.
        decode: while (true) {
            int currentCase = nextCase;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // State 0 means unmask the character at pos, and state 1 means check whether the whole
            // buffer is done; the two alternate until pos reaches limit.
            if (length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        // The key cycles with period five by position: for example pos 7 gives 7 %
                        // 5 = 2 and key 37, and pos 10 starts the cycle again at key 9.
                        switch (pos % 5) {
                        case 0:
                            key = 9;
                            break;
                        case 1:
                            key = 1;
                            break;
                        case 2:
                            key = 37;
                            break;
                        case 3:
                            key = 82;
                            break;
                        default:
                            key = 57;
                            break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        // A character was just read, so limit is at least one, and the inner loop
                        // exits after that single character to return to the done check.
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                // Once pos reaches limit every character has been unmasked, and the buffer becomes
                // an interned string.
                if ((limit = limit) <= pos) {
                    String value = new String(buffer).intern();
                    int end = limit;
                    // Case k stores its value at slot k + 1 and queues case k + 1 for slot k + 2;
                    // the default branch stores slot 0.
                    switch (currentCase) {
                    case 0:
                        target[index] = value;
                        target = result;
                        index = 2;
                        encoded = "";
                        nextCase = 1;
                        continue decode;
                    case 1:
                        target[index] = value;
                        target = result;
                        index = 3;
                        encoded = "";
                        nextCase = 2;
                        continue decode;
                    case 2:
                        target[index] = value;
                        target = result;
                        index = 4;
                        encoded = "";
                        nextCase = 3;
                        continue decode;
                    case 3:
                        target[index] = value;
                        target = result;
                        index = 5;
                        encoded = "";
                        nextCase = 4;
                        continue decode;
                    case 4:
                        target[index] = value;
                        target = result;
                        index = 6;
                        encoded = "";
                        nextCase = 5;
                        continue decode;
                    case 5:
                        target[index] = value;
                        // This is the only exit from the loop, so the final static field is
                        // assigned exactly once, after all seven slots are filled.
                        encodedStrings = result;
                        break decode;
                    default:
                        target[index] = value;
                        target = result;
                        index = 1;
                        encoded = "";
                        nextCase = 0;
                        continue decode;
                    }
                }
                state = 0;
            }
        }
    }
}
