/*
 * Builds an XML description of a report and turns it into XSL-FO through a chain of piped streams.
 * The constructor stores the page setup, whose paper size, margins and header and footer texts
 * createDOM writes onto a CLCReport root. Beside them it places a front page holding an SVG logo
 * and a body that a FOExportReportVisitor fills from the report. createDOM serializes that
 * document into a pipe on a background thread, and createFO hands the pipe to the inherited
 * stylesheet step, which runs print/report2FO.xsl on a second thread and returns another pipe
 * holding the XSL-FO.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.report.ReportGraphicsContext;
import com.zalvevio.api.clc.print.PageSetupModel;
import com.zalvevio.api.free.datatypes.report.Report;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class FOReportProvider extends AbstractPrinter{

	private static final Logger LOGGER
		= ClcLogger.getLogger(ClcLogger.Core, "FOReportProvider");

	private final Report report;

	private final ReportGraphicsContext graphicsContext;

	/**
	 * Creates FOReportProvider for report
	 * 
	 * @param context
	 * @param dmodel
	 * @param report
	 * @param graphicsContext
	 *            Report graphics context
	 */
	public FOReportProvider(ApplicationContext context,
			PageSetupModel dmodel,
			Report report,
			ReportGraphicsContext graphicsContext) {
		// Passing the report as the printed object makes its name the title that replaces the
		// view-name tag in header and footer text.
		super(context.getUserContext(), report);
		this.report = report;
		// Must run before createDOM, which reads model, paperHeight, paperWidth and graphicsWidth
		// as set here.
		setupPage(dmodel);
		this.graphicsContext = graphicsContext;
	}

	/**
	 * @return FO document stream
	 * @throws FOProviderException
	 *             if fails
	 */
	public PipedInputStream createFO()
		throws FOProviderException{

		// Neither call blocks: the DOM is serialized and then transformed on two background
		// threads, and the caller drains the last pipe.
		return createFO(createDOM());
	}

	/**
	 * @return FO document stream
	 */
	public PipedInputStream createFO(PipedInputStream pipedInputStream){
		return createFO("print/report2FO.xsl", pipedInputStream);
	}

	/**
	 * @return Creates DOM Node of a report
	 * 
	 * @throws FOProviderException
	 *             if fails
	 */
	public PipedInputStream createDOM()
		throws FOProviderException{

		try {

			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.newDocument();

			Element root = doc.createElement("CLCReport");
			doc.appendChild(root);

			// Sizes are written as bare numbers, without the "mm" suffix that getRoot adds.
			root.setAttribute("pageheight", String.valueOf(paperHeight));
			root.setAttribute("pagewidth", String.valueOf(paperWidth));
			root.setAttribute("margintop", String.valueOf(model.getMarginTopMM()));
			root.setAttribute("marginbottom", String.valueOf(model.getMarginBottomMM()));
			root.setAttribute("marginleft", String.valueOf(model.getMarginLeftMM()));
			root.setAttribute("marginright", String.valueOf(model.getMarginRightMM()));

			Font f = new Font("Helvetica", Font.PLAIN, 12);
			root.setAttribute("fontname", f.getName());
			addHeaderFooter(doc, root);

			root.appendChild(doc.createComment(
				"This document contains a report created by software from QIAGEN Aarhus"));

			Element frontpage = doc.createElement("frontpage");
			root.appendChild(frontpage);
			Element logo = doc.createElement("logo");
			frontpage.appendChild(logo);
			// A node parsed into another Document must be imported, deeply, before it can be
			// appended to this one.
			Element logoel = (Element)doc.importNode(getLogo(builder).getDocumentElement(), true);
			logoel.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");

			logo.appendChild(logoel);

			Element body = doc.createElement("body");
			root.appendChild(body);

			// Report body

			FOExportReportVisitor visitor = new FOExportReportVisitor(
				doc, frontpage, body, graphicsContext, graphicsWidth, model);

			// The visitor appends to frontpage and body; it finishes before serialization starts,
			// because the writer thread reads doc directly.
			report.accept(visitor);

			final PipedOutputStream out = new PipedOutputStream();
			// A piped writer blocks once the pipe's buffer fills, so the DOM is written on its own
			// thread while the returned end is read elsewhere.
			PipedInputStream ret = new PipedInputStream(out);
			new Thread(new Runnable(){

				@Override
				public void run(){
					try {
						Transformer transformer = TransformerFactory.newInstance().newTransformer();
						transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
						transformer.setOutputProperty(OutputKeys.INDENT, "yes");
						StreamResult result = new StreamResult(out);
						transformer.transform(new DOMSource(doc), result);
					} catch (TransformerException e) {
						// This exception ends only the writer thread, since createDOM has already
						// returned; the finally block closes the pipe so the reader reaches end of
						// stream.
						throw new RuntimeException(
							"Failed to transform org.w3c.dom.Document to PipedOutputStream",
							e);
					} finally {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
				}
			}).start();

			return ret;
		} catch (ParserConfigurationException e) {
			throw new FOProviderException(e);
		} catch (IOException ex) {
			// Raised when connecting the pipe's two ends fails.
			throw new FOProviderException(ex);
		}
	}

	@Override
	public void handleOutOfMemory(OutOfMemoryError err) {
		// Only logs; the error is not rethrown.
		LOGGER.error("Out of memory exporting " + getObject(), err);
	}

	private Document getLogo(DocumentBuilder builder){
		URL logoUrl = PluginManager.getClassLoader().getResource("report/qiagenlogo.svg");
		InputStream in = null;
		try {
			in = logoUrl.openStream();
			// Parse and read failures surface as FOProviderException, the same unchecked type that
			// createDOM throws.
			return builder.parse(in);
		} catch (SAXException e) {
			throw new FOProviderException(e);
		} catch (IOException e) {
			throw new FOProviderException(e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
