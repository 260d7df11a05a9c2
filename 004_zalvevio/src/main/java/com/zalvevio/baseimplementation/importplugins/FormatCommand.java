/*
 * Holds the settings read from a format command; defaults are an empty datatype, gap and match
 * symbol, a question mark for missing data and false for both flags, and toString dumps each
 * setting on its own line.
 */
package com.zalvevio.baseimplementation.importplugins;

/**
 * Holds the settings of a format command
 */
final class FormatCommand {
    public String datatype = "";

    public boolean interleaved;

    public boolean aligned;

    public String missingSymbol = "?";

    public String gapSymbol = "";

    public String matchSymbol = "";

    @Override
    public String toString() {
        String dumpStr = "";
        dumpStr += "Format Command:\n";
        dumpStr += "datatype = " + datatype + "\n";
        dumpStr += "missing = " + missingSymbol + "\n";
        dumpStr += "gap = " + gapSymbol + "\n";
        dumpStr += "match = " + matchSymbol + "\n";
        dumpStr += "aligned = " + aligned + "\n";
        dumpStr += "interleaved = " + interleaved;
        return dumpStr;
    }
}
