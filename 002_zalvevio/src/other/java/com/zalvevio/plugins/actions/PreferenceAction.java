/*
 * Menu-only action in the Edit preferences group that opens the preferences dialog. init sets the
 * F mnemonic and a platform-dependent accelerator, then registers the action with its group.
 * execute builds a modal, fixed-size preferences dialog inside a runnable handed to BusyWindow
 * along with a loading message and the main frame.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.PreferencesDialog;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class PreferenceAction extends ClcAction {

    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 3671901807334089717L;

    public PreferenceAction() {
    }

    public boolean appliesTo(Class<?>[] baseClasses) {
        return true; // All baseclasses
    }

    public void init(WorkbenchManager manager) {
        super.init(manager);
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_F));
        // Mac uses the menu shortcut modifier plus comma, and other platforms use the same
        // modifier plus K. The toolkit's modifier is Command on Mac and Control elsewhere.
        if (Platform.getCurrentPlatform()==Platform.MAC) {
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_COMMA,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        } else {
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }
        // The group is used without a null check, so it must already exist when init runs.
        StaticActionGroupDefinitions.EDIT_PREFERENCES_GROUP.addAction(this);
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/options_3");
    }

    public String getName() {
        return "Preferences";
    }

    public boolean invokesDialog() {
        return true;
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "preference_action";
    }

    protected void execute( ActionEvent evt ) {
        BusyWindow.showBusyMessage("Loading Preferences...", getManager().getCurrentMainFrame(), new Runnable() {
            public void run() {
                PreferencesDialog dlg = new PreferencesDialog(manager);
                // The size is set before centring because setLocationRelativeTo positions the
                // window using its current size.
                dlg.setSize(650, 525);
                dlg.setLocationRelativeTo(manager.getCurrentMainFrame());
                dlg.setModal(true);
                dlg.setVisible(true);
            }
        });
    }

    public int getPreferredMenuLocation() {
        return 10;
    }

    public boolean isInToolBar() {
        return false;
    }

    public boolean isInMenu() {
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;  
    }
}
