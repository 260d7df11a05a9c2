/*
 * Streams an SVGGraphics2D document into a writer and then closes the writer. Failures are not
 * thrown; they are reported to the user through notifiers queued on the Swing event thread.
 */
package com.zalvevio.plugins.actions.export;

import java.io.IOException;
import java.io.Writer;

import javax.swing.SwingUtilities;

import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.svggen.SVGGraphics2DIOException;

class SvgWriteTask implements Runnable
{
    SvgWriteTask(ExportGraphicsAction action, SVGGraphics2D svgGraphics, Writer writer)
    {
        this.exportAction = action;
        this.svg = svgGraphics;
        this.outWriter = writer;
    }

    public void run()
    {
        try
        {
            svg.stream(outWriter);
            try
            {
                // Closing is tried only after streaming succeeds. A streaming failure skips the
                // close and is reported through StreamErrorNotifier instead.
                outWriter.close();
            }
            catch (IOException ex)
            {
                SwingUtilities.invokeLater(new CloseErrorNotifier(this, ex));
            }
        }
        catch (SVGGraphics2DIOException ex)
        {
            SwingUtilities.invokeLater(new StreamErrorNotifier(this, ex));
        }
    }
    
    final SVGGraphics2D svg;
    final Writer outWriter;
    final ExportGraphicsAction exportAction;

}
