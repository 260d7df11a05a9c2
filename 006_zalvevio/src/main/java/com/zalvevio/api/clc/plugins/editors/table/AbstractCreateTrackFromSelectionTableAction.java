/*
 * Builds a new track holding only the table rows chosen through setSelectedItems, then opens it
 * beside the current editor with a history entry that records the selection. execute drives a
 * template sequence: initTrack, buildBeforeChromosomes, then initTracklet, buildChromosome and
 * finishTracklet for each chromosome of the source genome, then buildAfterChromosomes and
 * finishTrack. Two MutableInt counters are shared across these hooks. One counts every source item
 * visited, which is the running table row index. The other points at the next wanted entry in the
 * sorted selection. Subclasses supply the storage hooks, the editor to open and the class key.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableInt;

public abstract class AbstractCreateTrackFromSelectionTableAction<E, T extends Track<E>>
        extends DefaultClcAction
{
    private static final long serialVersionUID = 1L;

    protected final T track;
    /**
     * Row indices set by setSelectedItems; execute sorts this array in place, so the caller's
     * array is reordered too.
     */
    protected int[] selectedItems;
    /**
     * Optional; when present and it reports an active search, the history comment uses its row
     * count and search text instead of the visited-item count.
     */
    private final Supplier<SearchTableModel> searchTableModel;

    public AbstractCreateTrackFromSelectionTableAction(WorkbenchManager manager, T track)
    {
        this(manager, track, null);
    }

    public AbstractCreateTrackFromSelectionTableAction(WorkbenchManager manager, T track, Supplier<SearchTableModel> searchTableModel)
    {
        this.track = track;
        this.searchTableModel = searchTableModel;

        super.init(manager);
    }

    @Override
    public abstract String getClassKey();

    @Override
    public final String getName()
    {
        return "Create Track from Selection";
    }

    @Override
    public final String getToolTip()
    {
        return "Create a new track with the selected rows";
    }

    @Override
    public ClcIcon createIcon()
    {
        return new DefaultClcIcon("clcobjects/track");
    }

    /**
     * The action is enabled only when at least one row is selected.
     */
    public final void setSelectedItems(int[] selectedItems)
    {
        this.selectedItems = selectedItems;

        setEnabled(0 < selectedItems.length);
    }

    @Override
    protected final void execute(ActionEvent e) throws Exception
    {
        // This return happens before the try block, so executeDone is not called when no selection
        // was ever set.
        if (selectedItems == null) return;
        // buildChromosome matches selections in one ascending pass, so the indices must be sorted.
        // For example, {5, 2} becomes {2, 5}, so row 2 is met first and row 5 is still found
        // afterwards.
        Arrays.sort(selectedItems);

        try
        {
            // Both counters start at zero and are passed through every build hook, so rows keep
            // counting across chromosome boundaries.
            MutableInt selectedItemsCounter = new MutableInt();
            MutableInt sourceItemCounter = new MutableInt();

            initTrack();
            buildBeforeChromosomes(sourceItemCounter, selectedItemsCounter);

            for (Chromosome chromosome : track.getGenome())
            {
                initTracklet(chromosome);
                buildChromosome(chromosome, sourceItemCounter, selectedItemsCounter);
                finishTracklet();
            }

            buildAfterChromosomes(sourceItemCounter, selectedItemsCounter);
            Track<E> resultTrack = finishTrack();

            HistoryEntry historyEntry = new HistoryEntry(getName(), getManager());

            // %s is filled in below. With 3 rows selected out of 10 items visited, the count text
            // is followed by "out of 10 selected".
            String comment = "Created track from selection. (" + StringTools.getCountString(selectedItems.length, "row") + " out of %s selected)";
            String searchAsString = searchTableModel != null ? searchTableModel.get().getSearchAsStringOrNull() : null;
            if (searchAsString != null)
            {
                comment = String.format(comment, searchTableModel.get().getRowCount()) + "\n" + searchAsString;
            }
            else
            {
                // MutableInt formats as its current value, which is the total number of items
                // visited across all chromosomes and hooks.
                comment = String.format(comment, sourceItemCounter);
            }
            historyEntry.setComment(comment);

            historyEntry.addReferredObject(track);

            // The history entry is added between startNoUndoBlock and endNoUndoBlock on the result
            // track, so these calls must stay paired.
            resultTrack.startNoUndoBlock();
            resultTrack.addHistory(historyEntry);
            resultTrack.endNoUndoBlock();

            manager.getWorkspaceManager().getCurrentWorkspace().doBottomSplit(resultTrack, createSplitEditor());
        }
        finally
        {
            // Runs after both success and failure of the build, for subclass cleanup.
            executeDone();
        }
    }

    /**
     * Walks the chromosome's items in cursor order, advancing the source counter for each item. An
     * item is added when its running index equals the next sorted selection. With selection {1, 4}
     * and items 0..5, items 1 and 4 are added and the selection counter ends at 2.
     */
    protected void buildChromosome(Chromosome chromosome, MutableInt sourceItemCounter, MutableInt selectedItemsCounter)
    {
        TrackCursor<E> cursor = track.getTracklet(chromosome).getCursor();

        while (cursor.hasNext())
        {
            E item = cursor.next().get();

            // The length check stops lookups once every selection has been matched; later items
            // are then only counted.
            if (selectedItemsCounter.intValue() < selectedItems.length &&
                    sourceItemCounter.intValue() == selectedItems[selectedItemsCounter.intValue()])
            {
                addItem(item);
                selectedItemsCounter.increment();
            }

            sourceItemCounter.increment();
        }
    }

    protected void buildBeforeChromosomes(MutableInt sourceItemCounter, MutableInt selectedItemsCounter) { }

    protected void buildAfterChromosomes(MutableInt sourceItemCounter, MutableInt selectedItemsCounter) { }

    protected void executeDone() { }

    protected abstract void initTrack();

    protected abstract void initTracklet(Chromosome chromosome);

    protected abstract void addItem(E item);

    protected abstract void finishTracklet() throws InterruptedException;

    protected abstract Track<E> finishTrack() throws InterruptedException;

    protected abstract Editor createSplitEditor();
}
