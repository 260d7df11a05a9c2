/*
 * Runs one graphics export for the chosen file filter. Vector formats (SVG, PS, EPS, PDF) are
 * rendered into an in-memory byte buffer and then written to the selected file in one step. Raster
 * formats (JPEG, PNG, TIFF) are written straight to the file by ExportGraphicsAction.exportRaster.
 * Status text goes to the TextObservable, while progress and cancellation go through the Activity.
 * IOException and TranscoderException are not thrown but stored in the shared AtomicReference, so
 * the caller must read it after run returns to learn whether the export failed.
 */
package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.graphics.ImageProducer;
import com.zalvevio.api.clc.graphics.SVGProducer;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.baseimplementation.importplugins.ExportFileFilters;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.fop.render.ps.EPSTranscoder;
import org.apache.fop.render.ps.PSTranscoder;
import org.apache.fop.svg.PDFTranscoder;

class ExportTask implements Runnable
{
    /**
     * The constructor keeps every collaborator as given. Within this class thrownException is
     * written only by run.
     */
    ExportTask(ExportGraphicsAction action, ClcFileFilter filter, TextObservable textObservable, ImageProducer imageProducer, PrintSetting exportSetting, Activity progressMeasurer, AtomicReference thrownException)
    {
        this.exportAction = action;
        this.filter = filter;
        this.textObservable = textObservable;
        this.imageProducer = imageProducer;
        this.exportSetting = exportSetting;
        this.progressMeasurer = progressMeasurer;
        this.thrownException = thrownException;
    }

    public void run()
    {
        try
        {
            // Stays true for SVG and for a filter that matches none of the branches. In that
            // second case the empty buffer is still written to the file.
            boolean needToWriteStream = true;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Filters are compared by identity, so only the shared ExportFileFilters constants
            // select a branch.
            if (filter == ExportFileFilters.SVG_FILTER)
            {
                textObservable.setText("Creating SVG...");
                // The cast requires an SVGProducer whenever SVG is chosen. Any other producer
                // throws ClassCastException, which run does not catch.
                SVGGraphics2D g = ((SVGProducer) imageProducer).createSVG(false, exportSetting, progressMeasurer);
                Writer writer = null;
                try
                {
                    // UTF-8 is named explicitly so the output bytes do not depend on the
                    // platform's default encoding.
                    writer = new OutputStreamWriter(stream, "UTF-8");
                    textObservable.setText("Writing SVG...");
                    g.stream(writer);
                    // Closing flushes the writer's buffered characters into the byte stream;
                    // without it the buffer could miss the end of the document.
                    writer.close();
                }
                catch (UnsupportedEncodingException ex)
                {
                    // This can't happen; UTF-8 support is guaranteed by Java specification
                    throw new AssertionError("Cannot happen; UTF-8 is supported everuwhere by Java specification");
                }
            }
            else if (filter == ExportFileFilters.PS_FILTER)
            {
                PSTranscoder transcoder = new PSTranscoder();
                // The boolean that transcode returns decides whether the buffered bytes are later
                // written to the file.
                needToWriteStream = exportAction.transcode(true, (SVGProducer) imageProducer, transcoder, stream, exportSetting, textObservable, progressMeasurer);
            }
            else if (filter == ExportFileFilters.EPS_FILTER)
            {
                EPSTranscoder transcoder = new EPSTranscoder();
                needToWriteStream = exportAction.transcode(true, (SVGProducer) imageProducer, transcoder, stream, exportSetting, textObservable, progressMeasurer);
            }
            else if (filter == ExportFileFilters.PDF_FILTER)
            {
                PDFTranscoder transcoder = new PDFTranscoder();
                // PDF goes through transcodeToStream rather than transcode. Its result gates the
                // file write in the same way.
                needToWriteStream = exportAction.transcodeToStream((SVGProducer) imageProducer, transcoder, stream, exportSetting, textObservable, progressMeasurer);
            }
            else if (filter == ExportFileFilters.JPEG_FILTER)
            {
                // Raster exports write directly to the selected file, so the buffer stays empty
                // and the file write below is skipped.
                exportAction.exportRaster(exportAction.fileSelector.getSelectedFile(), exportSetting, imageProducer, "jpg", textObservable, progressMeasurer);
                needToWriteStream = false;
            }
            else if (filter == ExportFileFilters.PNG_FILTER)
            {
                exportAction.exportRaster(exportAction.fileSelector.getSelectedFile(), exportSetting, imageProducer, "png", textObservable, progressMeasurer);
                needToWriteStream = false;
            }
            else if (filter == ExportFileFilters.TIFF_FILTER)
            {
                exportAction.exportRaster(exportAction.fileSelector.getSelectedFile(), exportSetting, imageProducer, "tif", textObservable, progressMeasurer);
                needToWriteStream = false;
            }

            // Skipped when the activity has been asked to stop, so a cancelled vector export
            // leaves the target file untouched.
            if (needToWriteStream && !progressMeasurer.shouldStop())
            {
                // Opening the file replaces any existing content, and the whole buffer is written
                // in one call.
                FileOutputStream fileStream = new FileOutputStream(exportAction.fileSelector.getSelectedFile());
                fileStream.write(stream.toByteArray());
                fileStream.close();
            }

            stream.close();
            textObservable.setText("Done.");
        }
        catch (IOException e)
        {
            // Failures are handed back through the shared reference because Runnable.run cannot
            // throw checked exceptions.
            thrownException.set(e);
        }
        catch (TranscoderException e)
        {
            thrownException.set(e);
        }
    }
    
    final ExportGraphicsAction exportAction;
    final ClcFileFilter filter;
    final TextObservable textObservable;
    final ImageProducer imageProducer;
    final PrintSetting exportSetting;
    final Activity progressMeasurer;
    final AtomicReference thrownException;
}
