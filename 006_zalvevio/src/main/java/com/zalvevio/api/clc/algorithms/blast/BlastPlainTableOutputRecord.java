/*
 * Holds one BLAST result as table rows of string cells together with the program, query
 * description and target database names, and gives a rough memory estimate. The field descriptions
 * are static, so they are shared by every record and are not written when a record is serialized.
 */
package com.zalvevio.api.clc.algorithms.blast;

import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;

import java.io.Serializable;
import java.util.List;

/**
 * A very simple bean to encapsulate all table information.
 * Do not make too big modification here as it is serialised.
 * 
 */
public class BlastPlainTableOutputRecord implements SizeEstimateable,
		                                                    Serializable
{
	private static final long serialVersionUID = 4703566761528505287L;

	private String blastProgram;
	private String querySequenceDesc;
	private String blastTargetDb;
	/**
	 * Static: setting it through setFieldsDesc changes the descriptions seen by all records.
	 */
	private static String[] fields;
	
	private List<String[]> lines;

	public BlastPlainTableOutputRecord()
	{}

	public void setContents(List<String[]> contents)
	{
		lines = contents;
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

	public static void setFieldsDesc(String[] fieldsDesc)
	{
		BlastPlainTableOutputRecord.fields = fieldsDesc;
	}

	public static String[] getFieldsDesc()
	{
		return fields;
	}

	/**
	 * Counts two bytes per character of the three strings plus 160 bytes per row, e.g. strings of
	 * 6, 10 and 4 characters with 3 rows give 12 + 20 + 8 + 480 = 520; all three strings and the
	 * rows must be set first.
	 */
	public int getEstimatedSizeInBytes()
	{
		return 	blastProgram.length() * 2 +
			querySequenceDesc.length() * 2 +
			blastTargetDb.length() * 2 +
			lines.size() * 2 * 5 * 16; // Assuming 5 columns on average, each with, on average a 8 character String.
	}

}
