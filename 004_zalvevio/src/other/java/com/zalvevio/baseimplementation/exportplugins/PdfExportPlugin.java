/*
 * Exports reports as PDF through ReportPdfPrinter. getParameters builds PdfExportAlgoParameters
 * and keeps them in an instance field. writeReport, reached through AbstractReportExportPlugin,
 * passes that field to the printer. getParameters must therefore run on the same instance before
 * writeReport, or the printer receives null.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algo.export.pdf.ClcExportContext;
import com.zalvevio.api.base.algo.export.pdf.PdfExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.baseimplementation.exportplugins.report.AbstractReportExportPlugin;

import java.io.BufferedOutputStream;
import java.io.IOException;

public class PdfExportPlugin extends AbstractReportExportPlugin {

	public static final String PDF_EXPORT_KEY = "export_pdf";
	public static final double VERSION = 1.0;
	
	/**
	 * Set only by getParameters and replaced on each call; writeReport reads the latest value.
	 */
	private PdfExportAlgoParameters parameters;
	
	@Override
	public String getName() {
		return "PDF";
	}

	@Override
	public double getVersion() {
		return VERSION;
	}

	public String getClassKey() {
		return PDF_EXPORT_KEY;
	}

	public String getDescription() {
		return "Export reports in Portable Document Format";
	}

	protected ClcFileFilter createFileFilter() {
		return new ClcFileFilter(new String[]{"pdf"}, "Portable Document Format (.pdf)");
	}
	
	@Override
	public ExportAlgoParameters getParameters(AlgoParameters p) {
		parameters = new PdfExportAlgoParameters(p);
		return parameters;
	}

	@Override
	protected void writeReport(Report report, BufferedOutputStream os,
			ClcExportContext context, Activity activity) throws IOException,
			InterruptedException, ExportException {
		ApplicationContext ctx = getApplicationContext();
		// The printer gets the application context and the stored parameters and writes straight
		// to os, within the given activity.
		new ReportPdfPrinter(ctx, report, parameters).exportToStream(os, activity);	
	}
}
