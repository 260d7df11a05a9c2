/*
 * Passes image-writer progress on to the export's Activity and status text, and aborts the writer
 * once the activity is asked to stop. Only imageProgress does any work; the other callbacks are
 * empty.
 */
package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.gui.dialog.TextObservable;

import javax.imageio.ImageWriter;
import javax.imageio.event.IIOWriteProgressListener;

class ProgressListener implements IIOWriteProgressListener
{
    ProgressListener(ExportGraphicsAction action, Activity progressMeasurer, ImageWriter writer, TextObservable textObservable)
    {
        this.exportAction = action;
        this.progressMeasurer = progressMeasurer;
        this.writer = writer;
        this.textObservable = textObservable;
    }

    public void imageComplete(ImageWriter source)
    {
    }

    public void imageProgress(ImageWriter source, float percentageDone)
    {
        if (progressMeasurer.shouldStop())
        {
            // Aborting asks the writer to stop at its next check. Progress is still reported for
            // this call.
            writer.abort();
        }
        
        // ImageIO reports 0–100 while the Activity takes a fraction, so 45.0 becomes 0.45 and is
        // displayed through percentFormat.
        double progress = percentageDone/100.0;
        progressMeasurer.setProgress(progress);
        textObservable.setText("Writing image... "+ExportGraphicsAction.percentFormat.format(progress)+" complete.");
    }

    public void imageStarted(ImageWriter source, int imageIndex)
    {
    }

    public void thumbnailComplete(ImageWriter source)
    {
    }

    public void thumbnailProgress(ImageWriter source, float percentageDone)
    {
    }

    public void thumbnailStarted(ImageWriter source, int imageIndex, int thumbnailIndex)
    {
    }

    public void writeAborted(ImageWriter source)
    {
    }
    
    final Activity progressMeasurer;
    final ImageWriter writer;
    final ExportGraphicsAction exportAction;
    final TextObservable textObservable;
}
