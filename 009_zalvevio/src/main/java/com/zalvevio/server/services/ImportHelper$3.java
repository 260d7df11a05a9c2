/*
 * Action listener that, on each event, reports to an Activity how far a measurable input stream
 * has read through a file, as a fraction of the file's length.
 */
package com.zalvevio.server.services;

import com.zalvevio.api.base.io.MeasureableInputStream;
import com.zalvevio.api.base.process.Activity;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

class ImportHelper$3 implements ActionListener {
    final Activity childMeasurer;
    final MeasureableInputStream measureableInputStream;
    final File file;
    final ImportHelper helper;

    ImportHelper$3( ImportHelper helper, Activity childMeasurer, MeasureableInputStream measureableInputStream, File file ) {
        this.helper = helper;
        this.childMeasurer = childMeasurer;
        this.measureableInputStream = measureableInputStream;
        this.file = file;
    }

    public void actionPerformed( ActionEvent e ) {
        // Both operands are cast to double so the division is not integer division. For example,
        // 512 bytes read of a 2048-byte file gives progress 0.25.
        childMeasurer.setProgress( (double) measureableInputStream.getBytesReadCount() / (double) file.length() );
    }
}
