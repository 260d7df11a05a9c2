/*
 * A leaf tree node whose rendered component is a progress bar. A property listener on
 * "indeterminate" starts a 50 ms Swing timer while the bar is indeterminate and stops it
 * otherwise. Each timer tick calls fireUpdateEvent. cleanup switches the bar off and stops the
 * timer.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;

abstract class AbstractProgressBarNode extends PersistenceStructureNode {
    protected final JProgressBar progressBar = new AnimatingProgressBar();


    private final Timer timer = new Timer(50, e -> fireUpdateEvent());


    public AbstractProgressBarNode(WorkbenchManager manager, PersistenceStructureNode parent, PersistenceStructure pStructure, PersistenceModelTreeModel treeModel, PersistenceModelNavigator navigator) {
        super(manager, parent, pStructure, treeModel, navigator);
        progressBar.addPropertyChangeListener("indeterminate", evt -> indeterminateChanged());
    }

    private void indeterminateChanged() {
        if (progressBar.isIndeterminate()) {
            timer.start();
        } else {
            timer.stop();
        }
    }

    @Override
    public boolean isLeaf() {
        return true;
    }


    public final Component getComponent() {
        return progressBar;
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Turning indeterminate off fires the listener, which already stops the timer. The
        // explicit stop below also covers the case where the property did not change.
        progressBar.setIndeterminate(false);
        timer.stop();
    }

    private static final class AnimatingProgressBar extends JProgressBar {
        private static final long serialVersionUID = 1L;

        private AnimatingProgressBar() {
            super(SwingConstants.HORIZONTAL);
        }

        @Override
        public boolean isDisplayable() {
            return true;
        }

    }
}
