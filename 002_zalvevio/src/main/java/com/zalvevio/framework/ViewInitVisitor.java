/*
 * Visitor the dialog passes to visitAllPreferences after layout; each visited plugin gets its view
 * and dirty listeners, then refreshes its UI.
 */
package com.zalvevio.framework;

import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.framework.preferences.PreferenceVisitor;

class ViewInitVisitor implements PreferenceVisitor {
    final PreferencesDialog dialog;

    ViewInitVisitor(PreferencesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void visit(PreferencePlugin plugin) {
        plugin.getViewAndAddDirtyListeners();
        plugin.updateUI();
    }
}
