package com.zalvevio.api.free.datatypes.bioinformatics.dotplot;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A basic implementation of the DotPlot data type. Skeletal implementation are
 * provided in the methods concerned with maintaining the list of
 * DotPlotListeners.
 *
 */
public abstract class AbstractDotPlot extends AbstractClcObject implements DotPlot {

    private static final long serialVersionUID = -7422048374400970101L;

    /**
     * Constructor. Creates an empty list of listeners.
     */
    protected AbstractDotPlot() {
        dotPlotListeners = new ArrayList<>();
    }

    /**
     * A list to store all the listeners the DotPlot object. This list is
     * initialized in the constructor.
     */
    private List<DotPlotListener> dotPlotListeners;

    /**
     * An implementation of the addDotPlotListener method, this will simply add
     * the listener to the internal list of listeners.
     *
     * @param listener The listener to add.
     */
    @Override
    public void addDotPlotListener(final DotPlotListener listener) {
        // Duplicates are not rejected, so a listener added twice is notified twice, and one remove
        // call removes only one occurrence.
        dotPlotListeners.add(listener);
    }

    /**
     * An implementation of the removeDotPlotListener method, this will simply
     * remove the listener from the internal list of listeners.
     *
     * @param listener The listener to remove.
     */
    @Override
    public void removeDotPlotListener(final DotPlotListener listener) {
        dotPlotListeners.remove(listener);
    }

    /**
     * Use this method to fire a change event to the listeners when the title of
     * the dot plot is changed.
     */
    public void fireTitleChanged() {
        // Listeners run in registration order. The list is iterated directly, so a listener must
        // not add or remove listeners while it is being notified.
        dotPlotListeners.stream().forEach((dpl) -> {
            dpl.titleChanged(this);
        });
    }

    /**
     * Use this method to fire a change event to the listeners when the name of
     * the dot plot is changed.
     */
    public void fireVerticalNameChanged() {
        dotPlotListeners.stream().forEach((dpl) -> {
            dpl.verticalNameChanged(this);
        });
    }

    /**
     * Use this method to fire a change event to the listeners when the name of
     * the dot plot is changed.
     */
    public void fireHorizontalNameChanged() {
        dotPlotListeners.stream().forEach((dpl) -> {
            dpl.horizontalNameChanged(this);
        });
    }

    /**
     * One accessor per plot, returned on every call. It forwards every call to this plot and also
     * implements the mutable and dynamic accessor interfaces, so callers can test for those with
     * instanceof.
     */
    private final transient DotPlotAccessor dotPlotAccessor = new DotPlotAsDotPlotAccessor();

    @Override
    public DotPlotAccessor getDotPlotAccessor() {
        return dotPlotAccessor;
    }

    /**
     * Pure delegation to the enclosing plot. Setters go through doSetOnPlot so each change is
     * recorded in history and undone as a single step.
     */
    private class DotPlotAsDotPlotAccessor implements DotPlotAccessor, MutableDotPlotAccessor, DynamicDotPlotAccessor {

        @Override
        public String getTitle() {
            return AbstractDotPlot.this.getTitle();
        }

        @Override
        public String getHorizontalName() {
            return AbstractDotPlot.this.getHorizontalName();
        }

        @Override
        public String getVerticalName() {
            return AbstractDotPlot.this.getVerticalName();
        }

        @Override
        public int getWidth() {
            return AbstractDotPlot.this.getWidth();
        }

        @Override
        public int getHeight() {
            return AbstractDotPlot.this.getHeight();
        }

        @Override
        public byte getMinimumLimit() {
            return AbstractDotPlot.this.getMinimumLimit();
        }

        @Override
        public byte getMaximumLimit() {
            return AbstractDotPlot.this.getMaximumLimit();
        }

        @Override
        public byte getScore(int x, int y) {
            return AbstractDotPlot.this.getScore(x, y);
        }

        @Override
        public byte[][] getScores(int width, int height, double startX, double endX, double startY, double endY) {
            return AbstractDotPlot.this.getScores(width, height, startX, endX, startY, endY);
        }

        @Override
        public void addDotPlotListener(DotPlotListener listener) {
            AbstractDotPlot.this.addDotPlotListener(listener);
        }

        @Override
        public void removeDotPlotListener(DotPlotListener listener) {
            AbstractDotPlot.this.removeDotPlotListener(listener);
        }

        @Override
        public void setTitle(String newTitle, ApplicationContext applicationContext) {
            doSetOnPlot("Set title", newTitle, applicationContext, dp -> dp.getTitle(), dp -> dp.setTitle(newTitle));
        }

        @Override
        public void setHorizontalName(String newName, ApplicationContext applicationContext) {
            doSetOnPlot("Set X-title", newName, applicationContext, dp -> dp.getHorizontalName(), dp -> dp.setHorizontalName(newName));
        }

        @Override
        public void setVerticalName(String newName, ApplicationContext applicationContext) {
            doSetOnPlot("Set Y-title", newName, applicationContext, dp -> dp.getVerticalName(), dp -> dp.setVerticalName(newName));
        }

        /**
         * The getter must run before the setter, or the "From:" entry would record the new value.
         * The history entry and the change are placed between startUndoBlock and endUndoBlock so
         * that one undo reverts both.
         */
        private void doSetOnPlot(String title, String newValue, ApplicationContext applicationContext, Function<AbstractDotPlot, String> getter, Consumer<AbstractDotPlot> setter) {
            final AbstractDotPlot dp = AbstractDotPlot.this;
            dp.startUndoBlock(title);
            HistoryEntry entry = new HistoryEntry(title, applicationContext);
            entry.addParameterEntry("From:", getter.apply(dp));
            entry.addParameterEntry("To:", newValue);
            dp.addHistory(entry);
            setter.accept(dp);
            dp.endUndoBlock();
        }

    }

}
