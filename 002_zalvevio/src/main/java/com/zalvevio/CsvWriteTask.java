/*
 * Writes a series of doubles to a CSV file, one row per value, with a quoted one-based position
 * and a quoted locale-formatted value. SeriesCsvWriter.showProgressDialog builds it and hands it
 * to BusyDialog. The value provider is read through size() and valueAt(j). The activity is polled
 * before every row for a stop request, and the text observable receives a percentage. An
 * IOException while writing is reported in an error dialog owned by the given frame.
 */
package com.zalvevio;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.IOUtil;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.TextObservable;

import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;

import javax.swing.SwingUtilities;

final class CsvWriteTask implements Runnable {
    final File file;
    final char fieldSeparator;
    final SeriesCsvWriter.ValueProvider valueProvider;
    final Activity progressMeasurer;
    final TextObservable textObservable;
    final NumberFormat indexFormatter;
    final NumberFormat valueFormatter;
    final Frame owner;

    CsvWriteTask(File file, char fieldSeparator, SeriesCsvWriter.ValueProvider valueProvider, Activity progressMeasurer, TextObservable textObservable, NumberFormat indexFormatter, NumberFormat valueFormatter, Frame owner) {
        this.file = file;
        this.fieldSeparator = fieldSeparator;
        this.valueProvider = valueProvider;
        this.progressMeasurer = progressMeasurer;
        this.textObservable = textObservable;
        this.indexFormatter = indexFormatter;
        this.valueFormatter = valueFormatter;
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            BufferedWriter wr = null;
            try {
                wr = new BufferedWriter(new FileWriter(file));
                // Header row; every row, this one included, ends with a field separator before the
                // platform line separator.
                wr.write("\"Position\"" + fieldSeparator + "\"Value\"" + fieldSeparator + Platform.getLineSeparator());
                for (int j = 0; j < valueProvider.size(); j++) {

                    try {
                        // A stop request surfaces as InterruptedException; breaking keeps the rows
                        // written so far, and the finally block still closes the file.
                        progressMeasurer.checkStop();
                    } catch (InterruptedException ex) {
                       break;
                    }

                    // Progress text is refreshed once per 1000 rows, e.g. j = 3000 of 12000 gives
                    // (int)(100.0*3000/12000) = 25% complete; with size 0 the loop body never
                    // runs.
                    if (j % 1000 == 0) {
                        int percent = (int)(100.0*j/valueProvider.size());
                        textObservable.setText( percent + "% complete" );
                    }

                    wr.write('\"');
                    // Positions are written one-based, so the value at j = 0 is labelled 1.
                    wr.write( indexFormatter.format( j + 1) );
                    wr.write("\"");
                    wr.write(fieldSeparator);
                    wr.write('\"');
                    wr.write( valueFormatter.format(valueProvider.valueAt(j)) );
                    wr.write("\"");
                    wr.write(fieldSeparator);
                    wr.write( Platform.getLineSeparator() );
                }
            } finally {
                IOUtil.silentClose( wr );
            }
        } catch (final IOException e) {
            // Posted with invokeLater so the error dialog is created on the Swing event thread
            // rather than on the thread running this task.
            SwingUtilities.invokeLater( new Runnable() {

                @Override
                public void run() {
                    ClcMessages.showError( owner, "Error", e.getMessage() );
                }
            } );
        }
    }
}
