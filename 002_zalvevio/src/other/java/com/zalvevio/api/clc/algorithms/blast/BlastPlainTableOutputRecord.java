/*
 * Holds one BLAST result in plain table form: the rows as string arrays, plus program, query
 * description and target database text. The column descriptions are static and so shared by every
 * record. The size estimate lets lazy-reference code gauge memory use.
 */
package com.zalvevio.api.clc.algorithms.blast;

import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;

import java.io.Serializable;
import java.util.List;

public class BlastPlainTableOutputRecord implements SizeEstimateable, Serializable {

	public void setContents(List<String[]> contents)
	{
		this.lines = contents;
	}

	public List<String[]> getContents()
	{
		return lines;
	}

	public void setBlastProgram(String blastProgram)
	{
		this.blastProgram = blastProgram;
	}

	public String getBlastProgram()
	{
		return blastProgram;
	}

	public void setQuerySequenceDesc(String querySequenceDesc)
	{
		this.querySequenceDesc = querySequenceDesc;
	}

	public String getQuerySequenceDesc()
	{
		return querySequenceDesc;
	}

	public void setBlastTargetDb(String blastTargetDb)
	{
		this.blastTargetDb = blastTargetDb;
	}

	public String getBlastTargetDb()
	{
		return blastTargetDb;
	}

	/**
	 * Static, so this call changes the descriptions seen by every record. Static fields are also
	 * not written out when a record is serialized.
	 */
	public static void setFieldsDesc(String[] fieldsDesc)
	{
		fields = fieldsDesc;
	}

	public static String[] getFieldsDesc()
	{
		return fields;
	}

	@Override
	public int getEstimatedSizeInBytes() {
		// Counts two bytes per character for the three strings and a flat 160 bytes per row. For
		// example, lengths 10, 20 and 5 with 100 rows give 20+40+10+16000 = 16070. All three
		// strings and the list must be set before this is called.
		return 2*blastProgram.length() + 2*querySequenceDesc.length() + 2*blastTargetDb.length()+(160*lines.size());
	}

	private String blastProgram;
	private String querySequenceDesc;
	private String blastTargetDb;
	private static String[] fields;
	private List<String[]> lines;

	private static final long serialVersionUID = 4703566761528505287L;
}
