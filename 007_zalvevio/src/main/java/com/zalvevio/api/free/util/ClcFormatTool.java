package com.zalvevio.api.free.util;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceData;
import com.zalvevio.api.free.datatypes.framework.permission.NotifySequenceComplementedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.NotifySequenceReversedPermissionController;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@Deprecated
public final class ClcFormatTool
{
    static Logger logger = Logger.getLogger("com.zalvevio.persistence.ClcFormatTool");
    public static boolean save_clc_objects = false;

    private ClcFormatTool()
    {
    }

    /**
    * Write text entry containing the internal version number of the program
    */
    public static void createVersionEntry(ZipOutputStream zos) throws IOException {
        // Concatenating with "" turns the version into its string form, whatever its type.
        StringReader sr1 = new StringReader("" + ProgramInfo.getFrameworkVersion());

        // The following code writes to a ZIP file
        zos.putNextEntry(new ZipEntry("version"));

        // writeFile flushes but does not close its writer, so the zip stream stays open for
        // closeEntry.
        writeFile(sr1, zos);
        sr1.close();
        zos.closeEntry();
    }

    /**
     * Copies the reader into the stream as UTF-8 in chunks of 1024 characters. The caller keeps
     * and closes both.
     */
    private static void writeFile(StringReader sr1, OutputStream zos) throws IOException
    {
        // Use a OutputStreamWriter tthat writes out the stream in UTF-8
        OutputStreamWriter oswr = new OutputStreamWriter(zos, "UTF-8");
        int len;
        char buffer[] = new char[1024];
        while ((len = sr1.read(buffer)) != -1) {
            oswr.write(buffer, 0, len);
        }
        oswr.flush();
    }

    /**
     * Detects a trace stored as the reverse complement of its sequence and then notifies the trace
     * that it was reversed and complemented. Sequences without a "trace" annotation and traces
     * already flagged as reversed or complemented are left alone.
     */
    public static void ensureCorrectTrace(Sequence theSeq)
    {
        TraceData t_data = (TraceData) theSeq.getAnnotation("trace");
        if (t_data == null) return; // this is not a trace
        if (t_data.isReverse() || t_data.isComplemented()) return; // do nothing, we are ok

        // Now check whether the trace is obviously wrong
        // Do this my reversing and complementing
        boolean needToReverseComp = true;

        Alphabet myAlphabet = theSeq.getAlphabet();

        String traceSeq = t_data.getSequence();

        // The trace is read from its end while the residues go forward. The trace must be at least
        // as long as the sequence, or charAt throws.
        int traceIndex = traceSeq.length() - 1;

        BulkByteIterator bbi = theSeq.getResidueIterator();

        while(bbi.hasNext())
        {
            byte b = bbi.next();
            // For example, sequence ACG against trace CGT compares A with comp(T), C with comp(G)
            // and G with comp(C), which all match.
            if ( b != myAlphabet.getComplement(myAlphabet.getResidueIndex(traceSeq.charAt(traceIndex--))) )
            {
                needToReverseComp = false;
                break;
            }
        }

        // A reverse complement match alone is not enough. A sequence such as ACGT also matches
        // forwards, so a forward match below cancels the change. An empty sequence passes both
        // loops and is left alone.
        if ( needToReverseComp )
        {
            boolean needToComplement = false;
            int index = 0;
            bbi = theSeq.getResidueIterator();
            while(bbi.hasNext())
            {
                byte b = bbi.next();
                if ( b != myAlphabet.getResidueIndex(traceSeq.charAt(index++)) )
                {
                    needToComplement = true;
                    break;
                }
            }

            // Reached only when the reverse complement matches and the forward reading does not.
            // Reversal is notified before complement.
            if ( needToComplement )
            {
                if (t_data instanceof NotifySequenceReversedPermissionController)
                    ((NotifySequenceReversedPermissionController)t_data).notifySequenceReversed(theSeq);

                if (t_data instanceof NotifySequenceComplementedPermissionController)
                    ((NotifySequenceComplementedPermissionController)t_data).notifySequenceComplemented(theSeq);
            }
        }
    }

    /**
     * Check whether a conversion of the given file is needed. Currently never needed.
     *
     * @param zin the file to check
     * @return always false
     */
    public static boolean checkConvertionNeeded(ZipFile zin) throws IOException {
        return false;
    }
}
