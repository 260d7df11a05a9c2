/*
 * Draws a bar plot with one value per alignment column; AggregatePlotLayer does the drawing, and
 * the overrides forward value, colour, aggregate and limit queries to the provider's model
 * together with this alignment's indexer. Moving the pointer over the plot posts the value under
 * it to the status line and a tooltip. The position is given in main-sequence coordinates when the
 * alignment has a main locator. A popup trigger either hands the click to the provider, when it is
 * a SequenceClickHandler, or shows a menu of image and CSV export actions.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAlignmentPlotInfoProvider;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;
import com.zalvevio.plugins.editors.graphics.sequence.actions.ExportAlignmentGraphAction;
import com.zalvevio.plugins.editors.graphics.sequence.actions.ExportAlignmentGraphToCsvAction;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.Map;

import javax.swing.JPopupMenu;
import javax.swing.event.MouseInputAdapter;

/**
 * Displays a graph with a bar for each alignment column.
 */
public class AlignmentPlotGraph extends AggregatePlotLayer {
    /**
     * The same object as the provider given to the superclass, kept with its generic type for the
     * model calls below.
     */
    private final AbstractAlignmentPlotInfoProvider<?> valueProvider;
    /** number format for position */
    private final NumberFormat positionFormat = NumberFormat.getIntegerInstance();
    private final MultiIndexer indexer;
    /**
     * Resolved once at construction and null when the alignment has no main locator; it is used
     * only to convert positions for the status text.
     */
    private final BasicIndexer mainIndexer;

    /**
     * Constructs an <code>AlignmentPlotGraph</code> with the specified parameters.
     *
     * @param originalPositionProvider   the original position provider
     * @param currentPositionProvider    the current position provider
     * @param infoProviderContainer      the GUI object containing this layer
     * @param infoProvider               the provider of values for the alignment
     * @param indexer                    the multi-index sequence
     */
    public AlignmentPlotGraph(PositionProvider originalPositionProvider, PositionProvider currentPositionProvider, final SequenceTypeEditor infoProviderContainer, final AbstractAlignmentPlotInfoProvider<?> infoProvider, final MultiIndexer indexer) {
        super(infoProviderContainer, originalPositionProvider, currentPositionProvider, infoProvider);
        this.indexer = indexer;
        valueProvider = infoProvider;
        mainIndexer = hasMainLocator() ? indexer.getMainIndexer() : null;

        addMouseInputListener(new MouseInputAdapter() {
            @Override
            public void mouseEntered(MouseEvent event) {
                // Switching from select mode to the platform default mode activates the graph's
                // own mouse handling while the pointer is over it; mouseExited hands the mode back
                // by passing null.
                if (infoProviderContainer.getBaseMouseMode() == MouseMode.SELECT_MODE) {
                    // make sure mouse modes are activated when in graphics parts
                    infoProviderContainer.setMouseMode(this, MouseMode.PLATFORM_DEFAULT_MODE);
                }
            }

            @Override
            public void mouseMoved(MouseEvent event) {
                double x = ((ClcMouseEvent) event).getDoubleX();

                // The pointer x is shifted left by half a position width before it is mapped to a
                // column, and the column is used only when it lies within the alignment length.
                int position = AlignmentPlotGraph.this.currentPositionProvider.getPosition(x - AlignmentPlotGraph.this.currentPositionProvider.getPositionWidth(scaleX) / 2.0, scaleX);
                if (position >= 0 && indexer.getLength() > position) {
                    // The value is read for a single column (count 1); a null formatted value
                    // clears the status line and tooltip instead of showing text.
                    String formattedValue = infoProvider.getInfoProviderModel().getFormattedValue(infoProvider.getInfoProviderModel().getValue(indexer, position, 1));
                    int samplePosition = position;
                    if (hasMainLocator()) {
                        // The alignment column is converted to a main-sequence position, so the
                        // reported position follows the main sequence rather than the alignment.
                        samplePosition = RegionTools.convertFromAlignmentCoordinates(position, mainIndexer);
                    }
                    if (formattedValue == null) {
                        infoProviderContainer.getManager().getMainFrame().postInformation("");
                        infoProviderContainer.removeToolTip(this);
                        return;
                    }
                    // Positions are made relative to the layout's tick start and shifted to
                    // 1-based when not negative. With tick start 0, column 0 shows as 1; with tick
                    // start 5, column 3 shows as -2, so zero is never shown.
                    int userPosition = position - infoProviderContainer.getEditorModel().getLayoutModel().getTickStart();
                    if (userPosition >= 0) {
                        userPosition++;
                    }
                    int sampleUserPosition = samplePosition - infoProviderContainer.getEditorModel().getLayoutModel().getTickStart();
                    if (sampleUserPosition >= 0) {
                        sampleUserPosition++;
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append(infoProvider.getName()).append(": ").append(formattedValue).append(" (pos ");
                    if (hasMainLocator()) {
                        sb.append(positionFormat.format(sampleUserPosition));
                    }
                    else {
                        sb.append(positionFormat.format(userPosition));
                    }
                    sb.append(')');
                    String info = sb.toString();
                    infoProviderContainer.getManager().getMainFrame().postInformation(info);
                    // The tooltip appears 10 pixels right of and below the pointer, with the same
                    // text that goes to the status line.
                    infoProviderContainer.setToolTip(this, event.getX() + 10.0, event.getY() + 10.0, info);
                }
            }

            @Override
            public void mouseExited(MouseEvent event) {
                // Leaving the graph clears the status line and tooltip and resets the mouse mode
                // set in mouseEntered.
                infoProviderContainer.getManager().getMainFrame().postInformation("");
                infoProviderContainer.removeToolTip(this);

                infoProviderContainer.setMouseMode(this, null);
            }
        });
        addMouseListener(new MouseInputAdapter() {
            @Override
            public void mouseReleased(MouseEvent event) {
                // Both press and release are checked because which of them is the popup trigger
                // differs between platforms.
                if (event.isPopupTrigger()) {
                    showPopup(event);
                }
            }

            @Override
            public void mousePressed(MouseEvent event) {
                if (event.isPopupTrigger()) {
                    showPopup(event);
                }
            }

            private void showPopup(MouseEvent event) {
                // A provider that handles clicks itself replaces the export menu entirely.
                if (infoProvider instanceof SequenceClickHandler) {
                    ((SequenceClickHandler) infoProvider).handleClick(infoProviderContainer, indexer, event);
                }
                else {
                    // No menu is shown when the image export action is not registered. Both
                    // actions are shared and reconfigured with this indexer and provider on every
                    // popup, so they export whichever graph opened the menu last.
                    ClcAction action = infoProviderContainer.getManager().getActionManager().getAction("ExportAlignmentGraphAction");
                    if (action == null) {
                        return;
                    }
                    ((ExportAlignmentGraphAction) action).setProviders(indexer, infoProvider);
                    JPopupMenu popupMenu = new ClcPopupMenu();
                    popupMenu.add(action);

                    action = infoProviderContainer.getManager().getActionManager().getAction("ExportAlignmentGraphToCsvAction");
                    ((ExportAlignmentGraphToCsvAction) action).setProviders(indexer, infoProvider);
                    popupMenu.add(action);
                    popupMenu.show(event.getComponent(), event.getX(), event.getY());
                }
                // Marks the event as consumed so that listeners checking for it skip it.
                event.consume();
            }
        });

    }

    @Override
    protected Color getBarColor(int start, int index) {
        return valueProvider.getInfoProviderModel().getGraphColor(indexer, start, index);
    }

    /**
     * Sample values and mid values both come straight from the model's getValue for the given
     * start and index.
     */
    @Override
    protected float getSampleValue(int start, int index) {
        return valueProvider.getInfoProviderModel().getValue(indexer, start, index);
    }

    @Override
    protected float getMidValue(int start, int index) {
        return valueProvider.getInfoProviderModel().getValue(indexer, start, index);
    }

    @Override
    protected void fillAggregates(int start, int index, Map<Aggregate, Float> values) {
        // The model writes the aggregate values for the range into the given map in place.
        valueProvider.getInfoProviderModel().getAggregateValuesNoNan(indexer, start, index, values);
        return;
    }

    @Override
    protected int getSampleCount() {
        // One sample per alignment column, taken from the indexer's length.
        return indexer.getLength();
    }

    @Override
    protected float getMinValue() {
        return valueProvider.getInfoProviderModel().getMinimumLimit(indexer);
    }

    @Override
    protected float getMaxValue() {
        return valueProvider.getInfoProviderModel().getMaximumLimit(indexer);
    }

    private boolean hasMainLocator() {
        // The locator is checked on every use, not cached.
        return indexer.getMainLocator() != null;
    }


}
