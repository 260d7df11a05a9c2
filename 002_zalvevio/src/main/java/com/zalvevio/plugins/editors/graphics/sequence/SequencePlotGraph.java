/*
 * Draws a bar plot of per-position values for a single sequence. AggregatePlotLayer does the
 * drawing, while the overrides forward value, colour, aggregate and limit queries to a
 * SequencePlotInfoProvider's model with this sequence's indexer. A motion listener reports the
 * value under the pointer on the status line and in a tooltip, with the position converted to a
 * 1-based number relative to the layout's tick start. A popup trigger opens a menu of image and
 * CSV export actions set up for this sequence and provider.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequencePlotInfoProvider;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;
import com.zalvevio.plugins.editors.graphics.sequence.actions.ExportSequenceGraphAction;
import com.zalvevio.plugins.editors.graphics.sequence.actions.ExportSequenceGraphToCsvAction;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.Map;

import javax.swing.JPopupMenu;
import javax.swing.event.MouseInputAdapter;

/**
 * A <code>SequencePlotGraph</code> displays a {@link BasicIndexer} using an {@link SequencePlotInfoProvider}.
 *
 */
public final class SequencePlotGraph extends AggregatePlotLayer {
    private final BasicIndexer indexer;
    /**
     * The same provider handed to the superclass, kept to reach its model and name.
     */
    private final SequencePlotInfoProvider infoProvider2;
    /**
     * Formats the reported position as an integer using the default locale's formatting.
     */
    private final NumberFormat positionFormat = NumberFormat.getIntegerInstance();

    /**
     * Constructs a <code>SequencePlotGraph</code> with the specified parameters.
     *
     * @param originalPositionProvider   the original position provider
     * @param currentPositionProvider    the current position provider
     * @param infoProviderContainer      the GUI object containing this layer
     * @param indexer                    the sequence to display in this layer
     * @param infoProvider2              the provider of values and information for <code>indexer</code>
     */
    public SequencePlotGraph(PositionProvider originalPositionProvider, PositionProvider currentPositionProvider, final SequenceTypeEditor infoProviderContainer, final BasicIndexer indexer, final SequencePlotInfoProvider infoProvider2) {
        super(infoProviderContainer, originalPositionProvider, currentPositionProvider, infoProvider2);
        this.indexer = indexer;
        this.infoProvider2 = infoProvider2;

        addMouseInputListener(new MouseInputAdapter() {
            @Override
            public void mouseEntered(MouseEvent event) {
                // Switching from select mode to the platform default mode activates the graph's
                // own mouse handling while the pointer is over it; mouseExited resets it with
                // null.
                if (infoProviderContainer.getBaseMouseMode() == MouseMode.SELECT_MODE) {
                    // make sure mouse modes are activated when in graphics parts
                    infoProviderContainer.setMouseMode(this, MouseMode.PLATFORM_DEFAULT_MODE);
                }
            }

            @Override
            public void mouseMoved(MouseEvent event) {
                double x = ((ClcMouseEvent) event).getDoubleX();

                // The pointer x is shifted left by half a position width before it is mapped to a
                // position.
                int position = SequencePlotGraph.this.currentPositionProvider.getPosition(x - SequencePlotGraph.this.currentPositionProvider.getPositionWidth(scaleX) / 2.0, scaleX);
                // A negative sequence position v is decoded as -(v + 1), e.g. -4 becomes 3, so the
                // index used below is never negative.
                int sequencePosition = indexer.getSequencePosition(position);
                if (sequencePosition < 0) {
                    sequencePosition = -(sequencePosition + 1);
                }
                // The index is made relative to the tick start and shifted to 1-based when not
                // negative: tick start 0 and index 0 give 1, while tick start 10 and index 4 give
                // -6.
                int userPosition = sequencePosition - infoProviderContainer.getEditorModel().getLayoutModel().getTickStart();
                if (userPosition >= 0) {
                    userPosition++;
                }

                // The value is read for the single position (count 1); when the model returns no
                // formatted text, the status line and tooltip are cleared instead.
                String formattedValue = infoProvider2.getInfoProviderModel().getFormattedValue(infoProvider2.getInfoProviderModel().getValue(indexer, position, 1));
                if (formattedValue == null) {
                    infoProviderContainer.getManager().getMainFrame().postInformation("");
                    infoProviderContainer.removeToolTip(this);
                    return;
                }

                StringBuilder sb = new StringBuilder();
                sb.append(infoProvider2.getName()).append(": ").append(formattedValue).append(" (pos ").append(positionFormat.format(userPosition)).append(')');
                String info = sb.toString();
                infoProviderContainer.getManager().getMainFrame().postInformation(info);
                // The tooltip appears 10 pixels right of and below the pointer, with the same text
                // as the status line.
                infoProviderContainer.setToolTip(this, event.getX() + 10.0, event.getY() + 10.0, info);
            }

            @Override
            public void mouseExited(MouseEvent event) {
                infoProviderContainer.getManager().getMainFrame().postInformation("");

                // Hands back the mouse mode set in mouseEntered, then clears the tooltip.
                infoProviderContainer.setMouseMode(this, null);
                infoProviderContainer.removeToolTip(this);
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
                // No menu is shown when the image export action is not registered. Both shared
                // actions are reconfigured with this graph's indexer and provider before each
                // display.
                ClcAction action = infoProviderContainer.getManager().getActionManager().getAction("ExportSequenceGraphAction");
                if (action == null) {
                    return;
                }
                JPopupMenu popupMenu = new ClcPopupMenu();
                ((ExportSequenceGraphAction) action).setProviders(indexer, infoProvider2);
                popupMenu.add(action);

                ClcAction csvAction = infoProviderContainer.getManager().getActionManager().getAction("ExportSequenceGraphToCsvAction");
                ((ExportSequenceGraphToCsvAction) csvAction).setProviders(indexer, infoProvider2);
                popupMenu.add(csvAction);

                popupMenu.show(event.getComponent(), event.getX(), event.getY());
                // Marks the event as consumed so that listeners checking for it skip it.
                event.consume();
            }
        });
    }

    @Override
    protected Color getBarColor(int start, int index) {
        return infoProvider2.getInfoProviderModel().getGraphColor(indexer, start, index);
    }

    @Override
    protected float getSampleValue(int start, int index) {
        return infoProvider2.getInfoProviderModel().getValue(indexer, start, index);
    }

    @Override
    protected float getMidValue(int start, int index) {
        // Mid values use the model's getValueNoNan, while sample values use getValue.
        return infoProvider2.getInfoProviderModel().getValueNoNan(indexer, start, index);
    }

    @Override
    protected void fillAggregates(int start, int index, Map<Aggregate, Float> values) {
        // The model writes the aggregate values for the range into the given map in place.
        infoProvider2.getInfoProviderModel().getAggregateValuesNoNan(indexer, start, index, values);
        return;
    }

    @Override
    protected int getSampleCount() {
        // One sample per position, taken from the indexer's length.
        return indexer.getLength();
    }

    @Override
    protected float getMinValue() {
        return infoProvider2.getInfoProviderModel().getMinimumLimit(indexer);
    }

    @Override
    protected float getMaxValue() {
        return infoProvider2.getInfoProviderModel().getMaximumLimit(indexer);
    }

}
