package com.zalvevio.api.clc.print;

/**
 * An editor whose content can be printed; the print action calls doPrint.
 */
public interface ClcPrintable {

    /**
     * Lets the user choose how to print (preview, page setup) and prints.
     */
    void doPrint();
}
