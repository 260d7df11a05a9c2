/*
 * Runs once after the delay set by restoreFrom and reschedules a cut-site update. It does nothing
 * if the panel was cleaned up (editor is null) or if a newer update was posted after the timer was
 * created.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshTimerListener implements ActionListener {

    final int oldPostedUpdateCount;
    final RestrictionSitesPanel owner;

    RefreshTimerListener(RestrictionSitesPanel owner, int oldPostedUpdateCount) {
        this.owner = owner;
        this.oldPostedUpdateCount = oldPostedUpdateCount;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (owner.editor == null) {
            return;
        }
        // For example, a timer created when the count was 4 finds 5 after another scheduleUpdate
        // and does nothing.
        if (owner.postedUpdateCount == this.oldPostedUpdateCount) {
            owner.scheduleUpdate();
        }
    }
}
