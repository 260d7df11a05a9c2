/*
 * Holds format settings as public mutable fields with defaults: missing is "?", the other strings
 * are empty and both flags are false. toString prints each setting on its own line.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.nexus;

/**
 * Description of a sequence data format.
 */
final class FormatCommand {
	public String dataType = "";
	public String missing = "?";
	public String gap = "";
	public String match = "";
	public boolean interleaved;
	public boolean aligned;

	@Override
	public String toString() {
		String res = "";
		res += "Format Command:\n";
		res += "datatype = " + dataType + "\n";
		res += "missing = " + missing + "\n";
		res += "gap = " + gap + "\n";
		res += "match = " + match + "\n";
		res += "aligned = " + aligned + "\n";
		res += "interleaved = " + interleaved;
		return res;
	}

}
