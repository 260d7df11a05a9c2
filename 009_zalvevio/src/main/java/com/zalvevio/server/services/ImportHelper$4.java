/*
 * Action listener that sends read progress to an Activity. On each event it divides the stream's
 * bytes-read count by the file's current length, computed in doubles.
 */
package com.zalvevio.server.services;

import com.zalvevio.api.base.io.MeasureableInputStream;
import com.zalvevio.api.base.process.Activity;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

class ImportHelper$4 implements ActionListener {
    final MeasureableInputStream measureableInputStream;
    final File file;
    final Activity childMeasurer;
    final ImportHelper helper;

    ImportHelper$4( ImportHelper helper, MeasureableInputStream measureableInputStream, File file, Activity childMeasurer ) {
        this.helper = helper;
        this.measureableInputStream = measureableInputStream;
        this.file = file;
        this.childMeasurer = childMeasurer;
    }

    public void actionPerformed( ActionEvent e ) {
        // file.length() is read again on every event, so progress follows the file's size at that
        // moment.
        double max = file.length();
        double bytesReadCount = measureableInputStream.getBytesReadCount();
        // Example: 300 bytes read of a 1200-byte file gives 0.25.
        final double progress = bytesReadCount / max;
        childMeasurer.setProgress( progress );
    }
}
