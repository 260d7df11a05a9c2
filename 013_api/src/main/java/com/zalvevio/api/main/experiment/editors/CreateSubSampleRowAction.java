/*
 * Action that builds a new sample from the selected rows as an algorithm run with a save step. The
 * run sorts the selected row indices, creates the subsample, names it and resets its history to a
 * single entry that refers back to the source sample. It then posts the subsample as the output.
 */
package com.zalvevio.api.main.experiment.editors;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.algorithm.AlgoActionTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;

import java.awt.event.ActionEvent;
import java.text.NumberFormat;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Creates a new {@code ExperimentalSample} as a subsample of the sample and the currently selected rows
 */
public class CreateSubSampleRowAction<S extends ExperimentalSample> extends AbstractExperimentalSampleRowAction<S> {

    private static final long serialVersionUID = 0;

    /**
     * Used for both counts in the history comment, so it follows the default locale's integer
     * grouping.
     */
    private final NumberFormat nf = NumberFormat.getIntegerInstance();

    @Override
    protected void execute(ActionEvent e) throws Exception {
        AlgoActionTools.executeWithSaveStep(manager, this, new AlgoActionTools.AlgoSpec() {

            @Override
            public void execute(Activity activity, OutputHandler handler, CallableExecutor objectModificationExecutor)
                    throws AlgoException, InterruptedException {

                // The `TreeSet` sorts the indices in ascending order and drops duplicates, so rows
                // {5, 2, 5} become {2, 5}.
                SortedSet<Integer> selection = new TreeSet<Integer>();
                for (int row : rows) {
                    selection.add(row);
                }
                @SuppressWarnings("unchecked")
                S subsample = (S) sample.createSubsample(selection, true, activity);
                // The renaming and history edits lie between `startNoUndoBlock` and
                // `endNoUndoBlock`.
                subsample.startNoUndoBlock();
                subsample.setName(sample.getName() + " sub-sample");
                // History copied from the source is cleared, so the subsample starts with only the
                // entry below.
                subsample.clearHistory();
                HistoryEntry entry = new HistoryEntry("Created sub-sample", manager);
                // The selected count is `rows.length`, not the size of the set. For 3 rows of a
                // 1200-row sample in an English locale, this reads "3 of " followed by the count
                // string for 1,200 features (rows), then " selected".
                entry.setComment(nf.format(rows.length) + " of "
                        + StringTools.getCountString(sample.getRowCount(), "feature (row)", "features (rows)", nf) + " selected");
                entry.addReferredObject(sample);
                subsample.addHistory(entry);
                subsample.endNoUndoBlock();
                handler.postOutputObjects(CreateList.of(subsample), null);
            }
        });
    }

    public int getPreferredMenuLocation() {
        // The largest possible int value.
        return Integer.MAX_VALUE;
    }

    @Override
    public String getName() {
        return "Create Sample from Selection";
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.main.experiment.editors.CreateSubSampleRowAction";
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/expression_experiment_subset");
    }

}
