/*
 * Builds a new track holding only the table rows the user selected. It walks every element of the
 * source track in genome order and matches a running row number against the sorted selection.
 * Subclasses supply the building steps: initTrack once, then for each chromosome initTracklet,
 * addItem for each matched element and finishTracklet, and finally finishTrack returns the result.
 * A history entry describing the selection, and any active search filter, is then attached, and
 * the new track opens in a bottom split. executeDone runs whether the build succeeds or throws.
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

/**
 *
 * @param <E> type of element in track
 * @param <T> type of track
 */
public abstract class AbstractCreateTrackFromSelectionTableAction<E, T extends Track<E>> extends DefaultClcAction
{
    private static final long serialVersionUID = 1L;
    protected T track;
    /**
     * Row indices counted across all chromosomes in cursor order, not per chromosome; execute
     * sorts this array in place.
     */
    private int[] selectedItems;
    /**
     * Optional; when it is set and its current search criteria are non-empty, the history comment
     * reports the filtered row count and lists each criterion.
     */
    private Supplier<SearchTableModel> searchTableModel = null;

    public AbstractCreateTrackFromSelectionTableAction(WorkbenchManager manager, T track)
    {
        super();

        this.track = track;

        init(manager);
    }

    public AbstractCreateTrackFromSelectionTableAction(WorkbenchManager manager, T track, Supplier<SearchTableModel> searchTableModel)
    {
        this(manager, track);

        // Assigned only after the delegated constructor has already run init.
        this.searchTableModel = searchTableModel;
    }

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
    public final ClcIcon createIcon()
    {
        return new DefaultClcIcon("clcobjects/track");
    }

    public final void setSelectedItems(int[] selectedItems)
    {
        this.selectedItems = selectedItems;

        // Enables the action only for a non-empty selection; a null array throws
        // NullPointerException here.
        setEnabled(0 < selectedItems.length);
    }

    protected final void execute(ActionEvent e) throws Exception
    {
        // With no selection set, the method returns before the try block, so executeDone is not
        // called either.
        if (selectedItems == null)
            return;

        // Sorting allows one forward pass with pointer i, which advances only when the running row
        // equals selectedItems[i]. Example: {5, 2} becomes {2, 5}; row 2 is added and i becomes 1,
        // then row 5 is added and i becomes 2.
        Arrays.sort(selectedItems);

        try
        {
            int i = 0;
            // row counts every element of every chromosome, so after the loops it equals the
            // track's total element count.
            int row = 0;

            initTrack();

            for (Chromosome ch : track.getGenome())
            {
                initTracklet(ch);

                TrackCursor<E> cursor = track.getTracklet(ch).getCursor();

                while (cursor.hasNext())
                {
                    E o = cursor.next().get();

                    // The i bound stops matching once every selected row is added, while the loop
                    // keeps walking so that row still reaches the full count.
                    if (i < selectedItems.length && row == selectedItems[i])
                    {
                        addItem(o);

                        i++;
                    }

                    row++;
                }

                finishTracklet();
            }

            Track<E> t = finishTrack();

            HistoryEntry he = new HistoryEntry(getName(), getManager());

            // The %s placeholder is filled in below with either the filtered table row count or
            // the total number of rows walked.
            String msg = "Created track from selection. (" + StringTools.getCountString(selectedItems.length, "row") + " out of %s selected)";

            if(searchTableModel != null && !searchTableModel.get().getCurrentSearchCriterias().isEmpty())
            {
                // While a filter is active, the denominator is the row count of the search model's
                // mappingModel rather than the track's element count.
                StringBuilder builder = new StringBuilder(String.format(msg, searchTableModel.get().mappingModel.getRowCount()));

                builder.append("\nThe filtering applied was:\n");

                for(SearchTableModel.SearchCriteria criteria : searchTableModel.get().getCurrentSearchCriterias())
                {
                    builder.append(searchTableModel.get().getColumnName(criteria.getColumnIndex()) + " " + criteria.getOperand() + " " + criteria.getSearchString() + ".\n");
                }

                msg = builder.toString();
            }
            else
            {
                msg = String.format(msg, row);
            }

            he.setComment(msg);

            // The source track is recorded as the referred object; the history entry itself goes
            // onto the new track t.
            he.addReferredObject(track);

            t.addHistory(he);

            manager.getWorkspaceManager().getCurrentWorkspace().doBottomSplit(t, createSplitEditor());
        }
        finally
        {
            executeDone();
        }
    }

    /**
     * Hook that runs after every execution that reaches the try block; it is empty by default.
     */
    protected void executeDone()
    {
    }

    /**
     * Called once, before any chromosome is visited.
     */
    protected abstract void initTrack();

    /**
     * Called once per chromosome, before that chromosome's elements are walked.
     */
    protected abstract void initTracklet(Chromosome chromosome);

    protected abstract void addItem(E item);

    /**
     * Called after each chromosome's elements have all been visited, including chromosomes with no
     * added items.
     */
    protected abstract void finishTracklet() throws InterruptedException;

    /**
     * Called after all chromosomes; the returned track receives the history entry and is opened.
     */
    protected abstract Track<E> finishTrack() throws InterruptedException;

    protected abstract Editor createSplitEditor();
}
