/*
 * Presentation model that lays out a tracklet's metadata as wrapped text rows for name,
 * description and status, and drives a live status row while background loading runs. layout
 * stores the renderer that later status updates write into. Activity start, progress, end and
 * exceptions feed updateStatus, which shows progress in gray or an error in red. Callbacks that
 * may arrive off the event dispatch thread are posted onto it through Edt.execute. For
 * asynchronous contexts, a 100 ms Swing timer keeps polling progress while an activity is current.
 * Synchronous contexts get no timer, so no live status is shown for them.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.graph.GraphicNodeCommons;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import javax.swing.Timer;

import org.slf4j.Logger;

/**
 * A general purpose standard <code>TrackMetadataRendererPresentationModel</code> implementation.
 *
 */
public class DefaultTrackMetadataRendererPresentationModel implements TrackMetadataRendererPresentationModel {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, DefaultTrackMetadataRendererPresentationModel.class.getSimpleName());

    /**
     * Width in layout units at which LineBreakMeasurer wraps every metadata field, not just the
     * name.
     */
    private static final float MAX_METADATA_NAME_WIDTH = 130f;

    private final NumberFormat pf = NumberFormat.getPercentInstance();
    private final Tracklet<?> tracklet;
    private final TrackletDescriptor trackletDescriptor;
    private final ActiveRenderingContext activeContext;
    private final BackgroundRenderingContext backgroundContext;
    private final TrackMetadataLayoutModel layoutModel;
    private final Timer timer;
    /**
     * Tracks whether the status field currently holds text, so that clearing it happens only once
     * and not on every idle timer tick.
     */
    private boolean statusShown;
    private TrackMetadataRenderer currentRenderer;
    private Activity currentActivity;
    private TrackDataAccessException currentException;

    /**
     * Creates a presentation model for rendering the metadata of a <code>Tracklet</code>.
     *
     * @param tracklet the <code>Tracklet</code> being rendered
     * @param trackletDescriptor the <code>TrackletDescriptor</code> for <code>tracklet</code>
     * @param activeRenderingContext the <code>ActiveRenderingContext</code>
     * @param context the <code>BackgroundRenderingContext</code> to use
     * @param fontModel the <code>TrackMetadataLayoutModel</code> to use for laying out the <code>TrackMetadataRenderer</code>
     */
    public DefaultTrackMetadataRendererPresentationModel(Tracklet<?> tracklet, TrackletDescriptor trackletDescriptor, ActiveRenderingContext activeRenderingContext, BackgroundRenderingContext context, TrackMetadataLayoutModel fontModel) {
        this.tracklet = tracklet;
        this.trackletDescriptor = trackletDescriptor;
        activeContext = activeRenderingContext;
        backgroundContext = context;
        layoutModel = fontModel;
        // Synchronous contexts leave timer null, and every status path checks for null, so
        // progress display is skipped entirely in that mode.
        if (context.isSynchronous()) {
            timer = null;
        }
        else {
            timer = new Timer(100, new ActionListener() { // TODO: Is this overkill or too little frequency?
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A Swing Timer fires on the event dispatch thread, so this poll may read
                    // currentActivity and touch the renderer directly.
                    updateStatus(false);
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void layout(TrackMetadataRenderer renderer) {
        // Every later updateStatus call writes into this renderer, so layout must run before any
        // status update.
        currentRenderer = renderer;
        renderer.clearLayout(4);
        for (String nameSplit : splitFieldText(getName(), layoutModel.getFont(TrackMetadataLayoutModel.Fields.NAME))) {
            renderer.addField(TrackMetadataLayoutModel.Fields.NAME, nameSplit, layoutModel.getFont(TrackMetadataLayoutModel.Fields.NAME), Color.BLACK);
        }
        for (String descriptionSplit : splitFieldText(trackletDescriptor.getContentsDescription(tracklet), layoutModel.getFont(TrackMetadataLayoutModel.Fields.DESCRIPTION))) {
            renderer.addField(TrackMetadataLayoutModel.Fields.DESCRIPTION, descriptionSplit, layoutModel.getFont(TrackMetadataLayoutModel.Fields.DESCRIPTION), Color.BLACK);
        }
        // A relayout keeps a pending error visible: the status rows carry the exception's short
        // message in red, or an empty black row when there is none.
        final String exceptionText = currentException != null ? currentException.getShortMessage() : "";
        final Color exceptionColor = currentException != null ? Color.RED : Color.BLACK;
        for (String exceptionTextSplit : splitFieldText(exceptionText, layoutModel.getFont(TrackMetadataLayoutModel.Fields.STATUS))) {
            renderer.addField(TrackMetadataLayoutModel.Fields.STATUS, exceptionTextSplit, layoutModel.getFont(TrackMetadataLayoutModel.Fields.STATUS), exceptionColor);
        }
        renderer.doneLayout();
    }

    private List<String> splitFieldText(String text, Font font) {
        // Empty text still yields one empty row, so each field always contributes at least one
        // line to the layout.
        if (text.length() == 0) {
            return CreateList.of(text);
        }
        final AttributedString attributedString = new AttributedString(text);
        attributedString.addAttribute(TextAttribute.FONT, font);

        final LineBreakMeasurer lineBreakMeasurer = new LineBreakMeasurer(attributedString.getIterator(), GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE);
        int textIndex = 0;
        final List<String> splitTexts = new ArrayList<String>();
        // textIndex mirrors the measurer's position so the matching substring can be cut out. For
        // example, a 30-character text whose first line fits 18 characters yields the pieces
        // [0,18) and [18,30).
        while (lineBreakMeasurer.getPosition() < text.length()) {
            final int charactersInLine = lineBreakMeasurer.nextLayout(MAX_METADATA_NAME_WIDTH).getCharacterCount();
            final String wrappedNamePart = text.substring(textIndex, textIndex + charactersInLine);
            splitTexts.add(wrappedNamePart);
            textIndex += charactersInLine;
        }
        return splitTexts;
    }

    private String getName() {
        return tracklet.getTrack().getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void render(TrackMetadataRenderer renderer) { // TODO: decorations
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sizeChangedDuringRendering(TrackMetadataRenderer renderer) {
        // A wrapped field can change the renderer's height, so the surrounding panel is
        // revalidated to pick up the new size.
        activeContext.revalidate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renderingDone(TrackMetadataRenderer renderer) {
        // The tracklet and its track name are reported only when the context asks for rendering
        // reports.
        if (backgroundContext.reportRendering()) {
            backgroundContext.objectsRendered(tracklet, getName());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanup() {
        if (currentActivity != null) {
            currentActivity.stopProcess();
        }
        currentActivity = null;
        currentException = null;
        if (timer != null) {
            // The status is refreshed after the activity and exception are cleared, which wipes
            // any shown text before the timer stops.
            updateStatus(false);
            timer.stop();
        }
    }

    private void updateStatus(boolean justStarted) {
        // With no activity and no error the status row is cleared, but only if something was
        // shown.
        if (currentActivity == null && currentException == null) {
            if (statusShown) {
                currentRenderer.setField(TrackMetadataLayoutModel.Fields.STATUS, null, null, null);
                statusShown = false;
            }
        }
        else {
            if (currentActivity != null) {
                double progress = currentActivity.getProgress();
                // A freshly started activity shows an empty gray row, not a 0% reading. An unknown
                // progress value (NaN) shows "...", and otherwise the percent formatter renders
                // it, for example 0.42 as 42% in a US-style locale.
                if (justStarted) {
                    currentRenderer.setField(TrackMetadataLayoutModel.Fields.STATUS, "", layoutModel.getFont(TrackMetadataLayoutModel.Fields.STATUS), Color.GRAY);
                }
                else if (Double.isNaN(progress)) {
                    currentRenderer.setField(TrackMetadataLayoutModel.Fields.STATUS, "...", layoutModel.getFont(TrackMetadataLayoutModel.Fields.STATUS), Color.GRAY);
                }
                else {
                    currentRenderer.setField(TrackMetadataLayoutModel.Fields.STATUS, pf.format(progress), layoutModel.getFont(TrackMetadataLayoutModel.Fields.STATUS), Color.GRAY);
                }
            }
            // The error message is written after any progress text, so it takes the row over in
            // red when both are set.
            if (currentException != null) {
                currentRenderer.setField(TrackMetadataLayoutModel.Fields.STATUS, currentException.getShortMessage(), layoutModel.getFont(TrackMetadataLayoutModel.Fields.STATUS), Color.RED);
            }
            statusShown = true;
        }
        // Every status change triggers a repaint of the auto-refresh layer, including the clearing
        // case.
        activeContext.repaint(DrawingLayer.AUTO_REFRESH);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Activity startBackgroundActivity(String name) { // Always call on EDT, but may delegate
        currentActivity = backgroundContext.startBackgroundActivity(name);
        // Starting a new activity discards a previous error, so its progress replaces the red
        // message.
        currentException = null;
        if (timer != null) {
            updateStatus(true);
            // restart resets the 100 ms interval, so the next poll comes a full period after the
            // start.
            timer.restart();
        }
        return currentActivity;
    }

    public void backgroundActivityUpdate(final Activity activity) { // May be called on non-EDT
        // Progress callbacks are only meaningful when a timer exists, so synchronous contexts
        // reject them.
        if (timer == null) {
            throw new IllegalStateException("Rendering context is synchronous");
        }
        Edt.execute(new Runnable() {
            @Override
            public void run() {
                // The identity check drops updates from an activity that has since been replaced
                // or stopped.
                if (activity == currentActivity) {
                    updateStatus(false);
                }
            }
        }); // Execute on EDT
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void backgroundActivityEnded(final Activity activity) { // May be called on non-EDT
        // Ending is posted to the event dispatch thread so it runs in order with the other status
        // changes.
        Edt.execute(new Runnable() {
            @Override
            public void run() {
                stopBackgroundActivity(activity);
            }
        }); // Execute on EDT
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopBackgroundActivity(Activity activity) { // Always call on EDT, but may delegate
        // Only the current activity clears local state and stops the timer, but any activity is
        // always forwarded to the context to be stopped.
        if (activity == currentActivity) {
            currentActivity = null;
            if (timer != null) {
                updateStatus(false);
                timer.stop();
            }
        }
        backgroundContext.stopBackgroundActivity(activity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleException(final Activity activity, final TrackDataAccessException e) { // May be called on non-EDT
        // Interrupted loads are neither logged nor shown as errors.
        if (e.isInterrupted()) {
            return;
        }
        LOGGER.error("", e);
        Edt.execute(new Runnable() {
            @Override
            public void run() {
                // Errors from a stale activity are ignored. A null activity matches only while no
                // activity is current, so a failure outside any activity is still displayed.
                if (activity == currentActivity) {
                    if (activity != null) {
                        // Stopping first halts the timer, so the red message set next stays until
                        // a new activity starts, cleanup runs or layout rebuilds the rows.
                        stopBackgroundActivity(activity);
                    }
                    currentException = e;
                    updateStatus(false);
                }
            }
        }); // Execute on EDT
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Executor getExecutor() {
        return backgroundContext.getExecutor();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSynchronous() {
        return backgroundContext.isSynchronous();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void objectsRendered(Object... objects) {
        backgroundContext.objectsRendered(objects);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean reportRendering() {
        return backgroundContext.reportRendering();
    }
}
