/*
 * Row action that opens an editor for each object behind the selected table rows of a sample.
 * `contextSet` enables it only for a non-empty selection below the editor threshold, and only when
 * the sample has row objects. `execute` feeds a lazy iterator over the selected rows into
 * `openObjects`. That method opens the editors while a busy message is shown and then schedules
 * `setupEditor` for each one.
 */
package com.zalvevio.api.main.experiment.editors;

import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.main.base.data.experiment.ClcObjectExperimentalSample;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.swing.SwingUtilities;

public abstract class AbstractClcObjectExperimentalSampleRowAction<C extends ClcObject, S extends ClcObjectExperimentalSample<C>>
        extends AbstractExperimentalSampleRowAction<S> {

    private static final long serialVersionUID = 0;

    /**
     * Invoked whenever an editor for an object in the experimental sample needs to be opened. By default, this method does nothing, but you can
     * override it to set the editor up in a meaningful way.
     * 
     * @param editor the opened editor
     * @param object the object which it displays
     */
    protected void setupEditor(Editor editor, C object) {}

    @Override
    protected void contextSet(S sample, int[] rows) {
        // The upper bound on `rows.length` is strict, so a selection exactly at the threshold
        // leaves the action disabled.
        setEnabled(0 < rows.length && rows.length < EditorThresholds.TOO_MANY_EDITORS && sample.hasRowObjects());
    }

    protected void execute(ActionEvent e) throws Exception {
        // The check is repeated at run time because the sample may have lost its row objects after
        // the context was set.
        if (sample.hasRowObjects())
            openObjects(getSelectedObjects());
    }

    protected final Iterator<C> getSelectedObjects() {
        // The iterator reads the `rows` and `sample` fields at each step, not copies of them. For
        // rows {4, 7} it yields `getRowObject(4)` and then `getRowObject(7)`, and after that
        // `hasNext` is false.
        return new Iterator<C>() {

            private int rowIndex = 0;

            public boolean hasNext() {
                return rowIndex < rows.length;
            }

            public C next() {
                if (rowIndex == rows.length)
                    throw new NoSuchElementException();
                return sample.getRowObject(rows[rowIndex++]);
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    protected final void openObjects(final Iterator<C> it) {
        BusyWindow.showBusyMessage("Loading...", manager.getCurrentMainFrame(), new Runnable() {

            public void run() {
                boolean isFirst = true;
                while (it.hasNext()) {
                    final C object = it.next();
                    final Editor editor;
                    // Only the first object opens in a bottom split of the current editor area.
                    // Every later object goes through the workspace's normal `edit` call.
                    if (isFirst) {
                        editor = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea()
                                .doBottomSplit(new ClcObject[] {object});
                        isFirst = false;
                    } else {
                        editor = manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[] {object});
                    }
                    // `setupEditor` is deferred to the Swing event thread and runs after each
                    // editor has been created.
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            setupEditor(editor, object);
                        }
                    });
                }
            }
        });
    }
}
