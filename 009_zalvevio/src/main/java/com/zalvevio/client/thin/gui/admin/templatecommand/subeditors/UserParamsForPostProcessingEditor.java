/*
 * Keeps a list of user command-line arguments for post-processing, obtained from the parameters
 * object, in step with an editable list of rows. The constructor builds one row per argument: a
 * UserArgumentEditor followed by a delete button. A heading label goes above the rows and an add
 * button below them. Deleting a row removes its editor and the list entry with the same id at
 * once. Added rows reach the list only when modelChanged rewrites it from every current editor.
 * setEnabled toggles all editors and the buttons created here.
 */
package com.zalvevio.client.thin.gui.admin.templatecommand.subeditors;

import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.zalvevio.client.thin.model.command.clexe.types.UserClArg;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserParamsForPostProcessingEditor extends VerticalPanel {

    /**
     * Passed to every UserArgumentEditor this panel creates; its
     * getUserArgumentsForPostProcessingOnly supplies the list edited here.
     */
    private CommandLineExecuterParameters clexeparams;
    
    /**
     * Edited in place: delete handlers remove from it directly, and modelChanged clears and
     * refills it from the editors.
     */
    private List<UserClArg> userParamsForPP;

    /**
     * Editors of the rows now shown, kept in step as rows are added and deleted; being a HashSet,
     * its iteration order is not tied to row order.
     */
    private Set<UserArgumentEditor> editors;

    /**
     * Stays in this panel so the rebuilt editorsPanel can be swapped inside it without changing
     * the heading/rows/button layout.
     */
    private VerticalPanel editorsPanelPanelHolder;

    private VerticalPanel editorsPanel;

    /**
     * Every button created here, add and delete alike, so setEnabled can reach them.
     */
    private List<Button> buts;

    private UserArgChangeListener mListener;

    /**
     * Entry 2 is the heading label text, entry 1 the delete button caption and entry 0 the add
     * button caption.
     */
    private static final String[] STRINGS;

    // Decodes the XOR-encoded string table used for the labels of this editor.
    static {
        String[] decoded = new String[3];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextState = -1;
        decode: while (true) {
            int state = nextState;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            if (length <= 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int cursor = pos;
                    while (true) {
                        char ch = work[cursor];
                        int key;
                        // The key repeats with period five over the character position.
                        switch (pos % 5) {
                            case 0:
                                key = 117;
                                break;
                            case 1:
                                key = 65;
                                break;
                            case 2:
                                key = 77;
                                break;
                            case 3:
                                key = 114;
                                break;
                            default:
                                key = 67;
                                break;
                        }
                        work[cursor] = (char) (ch ^ key);
                        pos++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        cursor = limit;
                    }
                    phase = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    String value = new String(buffer).intern();
                    int cursor = limit;
                    // Each pass decodes one entry; the state chain -1, 0, 1 stores slots 0, 1 and
                    // 2 in turn, and the table is published only after the third.
                    switch (state) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            nextState = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            STRINGS = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextState = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }

    public UserParamsForPostProcessingEditor(CommandLineExecuterParameters clexeparams, UserArgChangeListener argsListener) {
        this.clexeparams = clexeparams;
        this.userParamsForPP = clexeparams.getUserArgumentsForPostProcessingOnly();
        this.mListener = argsListener;
        editors = new HashSet<UserArgumentEditor>();
        buts = new ArrayList<Button>();
        
        // Must exist before updateEditorPanelHolder runs, since that method adds the rows panel
        // into it.
        editorsPanelPanelHolder = new VerticalPanel();

        updateEditorPanelHolder();

        add(new Label(STRINGS[2]));
        add(editorsPanelPanelHolder);
        add(createNewBut());
    }

    private void updateEditorPanelHolder() {

        // On the first call editorsPanel is still null, so nothing is removed; the index check
        // skips removal when the panel is not inside the holder.
        if (editorsPanel != null && editorsPanelPanelHolder.getWidgetIndex(editorsPanel)>-1) {
            editorsPanelPanelHolder.remove(editorsPanel);
        }
        editorsPanel = new VerticalPanel();

        editorsPanelPanelHolder.add(editorsPanel);

        // Cleared so the set holds only the editors of the rows rebuilt below.
        editors.clear();

        for (UserClArg arg : this.userParamsForPP) {

            HorizontalPanel panel = createEditorPanel(arg);

            editorsPanel.add(panel);
        }
    }

    private HorizontalPanel createEditorPanel(UserClArg arg) {
        HorizontalPanel panel = new HorizontalPanel();

        UserArgumentEditor editor = new UserArgumentEditor(null, arg, 2, mListener, clexeparams);
        // Registering here is what lets modelChanged and setEnabled see rows added later by the
        // add button.
        editors.add(editor);

        panel.add(editor);

        // The delete button gets both the editor and its row so its handler can drop both.
        panel.add(createDeletbutton(editor, panel));

        return panel;
    }

    private Widget createDeletbutton(final UserArgumentEditor editor, final HorizontalPanel hp) {

        Button button = new Button(STRINGS[1]);

        button.addClickListener(new ClickListener() {
            public void onClick(Widget arg0) {
                try {
                    // getUserArg may throw UserInputErrorException; because the id is read first,
                    // a throw leaves the row, the list and the set untouched.
                    String id = editor.getUserArg().getId();

                    editorsPanel.remove(hp);

                    // Removal goes by id, so a row added with the add button may have no matching
                    // entry yet, and then the list is left unchanged.
                    removedFormUSerArgsList(userParamsForPP, id);
                    editors.remove(editor);
                } catch (UserInputErrorException e) { // ignore
                }
            }

        });
        buts.add(button);

        return button;
    }

    /**
     * Removes only the first argument with the given id. The break is required: continuing the
     * for-each after list.remove would raise ConcurrentModificationException. No match leaves the
     * list as it was.
     */
    private void removedFormUSerArgsList(List<UserClArg> list, String s) {

        for (UserClArg arg : list) {
            if (arg.getId().equals(s)) {
                list.remove(arg);
                break;
            }
        }
    }

    private Widget createNewBut() {

        Button button = new Button(STRINGS[0]);

        button.addClickListener(new ClickListener() {
            public void onClick(Widget arg0) {

                // A null argument gives a blank editor; the list gains nothing until modelChanged
                // runs.
                HorizontalPanel panel = createEditorPanel(null);

                editorsPanel.add(panel);
            }
        });
        buts.add(button);

        return button;
    }

    /**
     * Rebuilds the list from each editor in set order. If one getUserArg throws, the exception
     * propagates with the list already cleared and only partly refilled; with three editors and
     * the second visited throwing, the list holds just one argument.
     */
    public void modelChanged() throws UserInputErrorException {

        userParamsForPP.clear();

        for (UserArgumentEditor editor : editors) {
            UserClArg userArg = editor.getUserArg();
            userParamsForPP.add(userArg);
        }
    }

    public void setEnabled(boolean enabled) {
        for (Button b : buts) {
            b.setEnabled(enabled);
        }

        for (UserArgumentEditor editor : editors) {
            editor.setEnabled(enabled);
        }
    }
}
