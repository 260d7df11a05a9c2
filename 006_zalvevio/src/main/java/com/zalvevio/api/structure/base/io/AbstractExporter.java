package com.zalvevio.api.structure.base.io;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.utils.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Base class for exporters.
 *
 */
public abstract class AbstractExporter
    implements Exporter
{
    /* The writer */
    protected BufferedWriter writer;

    /* The export target */
    protected ExportTarget target;

    private Activity activity;

    /** Creates a new instance of AbstractExporter.
     * @param target the export target.
     */
    protected AbstractExporter(final ExportTarget target)
    {
        this.target = target;
    }

    /** {@inheritDoc} */
    public void setActivity(final Activity activity)
    {
        this.activity = activity;
    }

    /** {@inheritDoc} */
    public Activity getActivity()
    {
        return activity;
    }

    /** {@inheritDoc} */
    public void setExportTarget(final ExportTarget target)
    {
        this.target = target;
    }

    /** Writes the result(s) to the specified file.
     * Simply converts the file to a stream and calls writeToStream().
     * @param file the file to write to.
     * @throws IOException if the file could not be written.
     */
    public void writeToFile(final File file)
        throws IOException
    {
        Logger.clcInfo("AbstractExporter started writing file: " + file.getAbsolutePath());
        // An existing file is truncated. If writeToStream throws, os.close() is skipped, but the
        // stream was already closed through the writer.
        OutputStream os = new FileOutputStream(file);
        writeToStream(os);
        os.close();
    }

    /** Writes the result(s) to the specified stream.
     * Calls write() to do the actual work.
     * @param stream the stream to write to.
     * @throws IOException if the stream could not be written.
     */
    public void writeToStream(final OutputStream stream)
        throws IOException
    {
        // write() reads this field, so it must be set before the call, and each call replaces any
        // earlier writer. No charset is given, so the platform default encoding is used.
        writer = new BufferedWriter(new OutputStreamWriter(stream));
        try
        {
            write();
        }
        finally
        {
            if (writer != null)
            {
                // This runs even when write() throws, so partial output is flushed. Closing the
                // writer also closes the caller's stream.
                writer.flush();
                writer.close();
            }
        }
    }

    /* --- Implementor's responsibility ---- */

    /** Writes the appropriate data to the writer.
     * This is the implementor's responsibility.
     * @throws IOException if writing fails.
     */
    protected abstract void write()
        throws IOException;
}
