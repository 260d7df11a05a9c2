/*
 * Exports the metadata table of each selected sample report as CSV into one output stream. For
 * each report, doExport builds a ReportMetadataTableModel and writes it with BaseCSVWriter, so the
 * columns are the sample id followed by one column per metadata axis. Progress and the stop check
 * are updated before each report is written. The stream is closed after the last report.
 */
package com.zalvevio.api.clc.editors.samplereport;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.exportplugins.BaseCSVWriter;
import com.zalvevio.api.clc.exportplugins.CsvFileFilter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;

public class SampleReportMetadataExportPlugin extends ExportPlugin
{

	public static final String PLUGIN_GROUP = "free";
	/**
	 * Returned as the class key, which identifies this exporter.
	 */
	private static final String ID = "sample_report_metadata_csv_export";

	@Override
	public double getVersion()
	{
		return 1.0;
	}

	@Override
	public String getClassKey()
	{
		return ID;
	}

	@Override
	public String getName()
	{
		return "Sample Report Metadata CSV";
	}

	@Override
	public String getDescription()
	{
		return "Export the sample report metadata in CSV format";
	}

	/*
	 * @see com.zalvevio.api.base.io.ExportPlugin#canExport()
	 */
	@Override
	public ChannelDescription<?> canExport()
	{
		// Declares a single SampleReport input channel for this exporter.
		return ChannelDescription.create("Sample Report", SampleReport.class, "sample-report-in");
	}

	/*
	 * @see com.zalvevio.api.base.io.ExportPlugin#canExport(java.lang.Class[])
	 */
	@Override
	public boolean canExport(Class<?>[] clazzArray)
	{
		// A null or empty array is rejected, and every class in it must be SampleReport or a
		// subtype.
		if (Null.isEmpty(clazzArray)) return false;
		for (Class<?> c : clazzArray)
		{
			if (!SampleReport.class.isAssignableFrom(c)) return false;
		}
		return true;
	}

	protected ClcFileFilter createFileFilter()
	{
		return new CsvFileFilter();
	}

	/*
	 * @see com.zalvevio.api.base.io.ExportPlugin#doExport(com.zalvevio.api.free.datatypes.ClcObject[], java.io.BufferedOutputStream, java.util.Map, com.zalvevio.api.base.process.Activity)
	 */
	@Override
	public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Map<String, Object> options, Activity activity) throws IOException, PersistenceException, InterruptedException
	{
		int i = 0;
		for (ClcObject o : objects)
		{
			// Progress is the fraction of reports already done; with three reports it goes 0,
			// 0.33, 0.67 and is never set to 1 here.
			activity.setProgress((double) i / objects.length);
			// Called before each report, so any stop request it acts on takes effect between
			// reports and not in the middle of writing one.
			activity.checkStop();
			BaseCSVWriter basCSVWriter = new BaseCSVWriter();
			// All reports are written back to back into the same stream; the inner writer gets
			// NullActivity, so progress within a report is not reported.
			basCSVWriter.writeCsv(new ReportMetadataTableModel((SampleReport) o), stream, NullActivity.INSTANCE);
			i++;
		}
		// The stream is closed here, so the caller must not write to it after this method returns.
		stream.close();
		return true;
	}


}
