/*
 * A deferred layout refresh of the rows panel, queued after a row's editor is swapped in.
 */
package com.zalvevio.plugins.actions.wizards;

class RevalidateRowsTask implements Runnable {
    final ConcreteSearchRow row;

    RevalidateRowsTask(ConcreteSearchRow row) {
        this.row = row;
    }

    public void run() {
        row.getOwner().rowsPanel.revalidate();
        row.getOwner().rowsPanel.validate();
        row.getOwner().rowsPanel.repaint();
    }
}
