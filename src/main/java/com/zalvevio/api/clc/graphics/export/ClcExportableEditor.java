package com.zalvevio.api.clc.graphics.export;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.free.gui.dialog.TextObservable;

import java.io.File;
import java.io.IOException;

/**
 * An editor that can write what it shows to a PDF file itself.
 */
public interface ClcExportableEditor {

    /**
     * Writes the editor's content, as the print setting says (the visible part or all of it), to
     * the output file as PDF.
     *
     * @param textObservable receives status text while exporting
     * @param progress reports progress and can be cancelled
     */
    void toPDF(File outputFile, PrintSetting printSetting, TextObservable textObservable, Activity progress) throws IOException;
}
