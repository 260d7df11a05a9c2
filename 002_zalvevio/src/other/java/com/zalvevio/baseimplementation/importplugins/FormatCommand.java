/*
 * Holds the settings of a format command line as public fields, with empty strings and false as
 * defaults. toString renders them as one labelled line each.
 */
package com.zalvevio.baseimplementation.importplugins;

/**
 * A simple class which holds all information from a format command line.
 */
@SuppressWarnings({"UnusedDeclaration"})
final class FormatCommand
{
  public String datatype                   = "";
  public String missing                    = "";
  public String gap                        = "";
  public String match                      = "";
  public       boolean                interleaved;
  public       boolean                aligned;

  // The interleaved line comes last and has no trailing newline.
  @Override
  public String toString() {
    String result = "";
    result += "Format Command:\n";
    result += "datatype = " + datatype + "\n";
    result += "missing = " + missing + "\n";
    result += "gap = " + gap + "\n";
    result += "match = " + match + "\n";
    result += "aligned = " + aligned + "\n";
    result += "interleaved = " + interleaved;
    return result;
  }
}
