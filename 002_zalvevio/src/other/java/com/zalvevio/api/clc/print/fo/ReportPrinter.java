/*
 * Turns a report into an XML document of page settings, header and footer, a front page with a
 * logo and a body, then streams that document out for formatting. createDOM builds the DOM on the
 * calling thread and starts a thread that serialises it into a pipe. The input end of the pipe is
 * fed to createFO with the report2FO.xsl stylesheet, and the result goes either to a preview
 * dialog or to createPDF. Page size, margins, graphics width, the workbench manager and the layout
 * model come from inherited fields.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.ReportGraphicsEnvironment;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportFrontPageStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.editors.report.ReportEditor;
import com.zalvevio.api.clc.editors.report.ReportGraphicsEngine;
import com.zalvevio.api.clc.print.fo.viewer.PreviewDialog;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Renders a report to a print preview or to PDF.
 */
public class ReportPrinter extends AbstractPrinterGraphical {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface,
			"ReportPrinter");

	/**
	 * Kept so the report's elements can be read and the report can be matched against the one open
	 * in the current editor.
	 */
	private Report report;
	
	public ReportPrinter(Report report) {
		super(report, WorkbenchManager.getSharedInstance());
		this.report = report;
		
	}
	
	private Document getLogo(DocumentBuilder builder) {
		// Loads the bundled SVG logo through the plugin class loader and parses it with the
		// caller's builder; on a parse or read error it logs the error and returns null.
		URL url = PluginManager.getClassLoader().getResource("report/clcbiologo.svg");
		
		Document doc = null;
		InputStream in = null;
		try {
			in = url.openStream();
			doc = builder.parse(in);
		} catch (SAXException e) {
			LOGGER.error("", e);
		} catch (IOException e1) {
			LOGGER.error("", e1);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		
		return doc;
		
				
	}
	
	private PipedInputStream createDOM() {

		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			final Document doc = builder.newDocument();

			Element rootE = doc.createElement("CLCReport");
			doc.appendChild(rootE);
			
			// The root attributes carry the paper size and the margins, with the margins given in
			// millimetres.
			rootE.setAttribute("pageheight", String.valueOf(paperHeight));
			rootE.setAttribute("pagewidth", String.valueOf(paperWidth));
			rootE.setAttribute("margintop", String.valueOf(model.getMarginTopMM()));
			rootE.setAttribute("marginbottom", String.valueOf(model.getMarginBottomMM()));
			rootE.setAttribute("marginleft", String.valueOf(model.getMarginLeftMM()));
			rootE.setAttribute("marginright", String.valueOf(model.getMarginRightMM()));
			
			// Helvetica 12 is the default; the font of the current ReportEditor is used only when
			// that editor shows this same report object, compared by identity.
			Font f = new Font("Helvetica", Font.PLAIN, 12);
			CurrentObjectsContainer cob = manager.getWorkspaceManager().getCurrentObjectsContainer(); 
			if (cob instanceof ReportEditor && ((ReportEditor) cob).getReport() == report) {
				f = ((ReportEditor)cob).getTextLayoutModel().getFont();
			} 
			
			rootE.setAttribute("fontname", f.getName());
			
			addHeaderFooter(doc, rootE);
			
			Comment comment = doc.createComment("This document contains a report created by software from Example Bio Software");
			rootE.appendChild(comment);
			Element frontPageE = doc.createElement("frontpage");
			rootE.appendChild(frontPageE);
			Element logo = doc.createElement("logo");
			frontPageE.appendChild(logo);
			// The logo's root is imported deep into this document and given an xlink namespace
			// declaration, so its xlink-prefixed attributes have a declared namespace when
			// serialised.
			Element logoImgE = (Element) doc.importNode(
					getLogo(builder).getDocumentElement(), true);
			logoImgE.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
			logo.appendChild(logoImgE);
			Element pageE = doc.createElement("body");
			rootE.appendChild(pageE);


			// Passed to body elements for drawing nested graphics; only ReportGraphicsElement is
			// supported, and any other element raises an AssertionError.
			ReportGraphicsEnvironment env = new ReportGraphicsEnvironment() {
				@Override
				public void append(
						ReportElement reportElement,
						Element parent,
						Document doc,
						double pageWidth) {
					if (reportElement instanceof ReportGraphicsElement) {
						ReportGraphicsEngine.append(manager, (ReportGraphicsElement) reportElement, parent, doc, pageWidth);
					} else {
						throw new AssertionError("unsupported report element: " + reportElement);
					}
				}
			};
			
			// Front-page string elements go to the front page and every other element goes to the
			// body; composite elements first receive the chosen font family.
			for (ReportElement reportElement : (List<ReportElement>) (List) report.getReportElements()) {
				if (reportElement instanceof ReportFrontPageStringElement) {
					((ReportFrontPageStringElement)reportElement).append(
							frontPageE,
							doc,
							0,
							graphicsWidth,
							null);
				} else {
					if (reportElement instanceof ReportCompositeElement) {
						((ReportCompositeElement)reportElement).setFontName(f.getFamily());
					}

					reportElement.append(
							pageE,
							doc,
							0,
							graphicsWidth,
							env);
				}
			}

			// The DOM is serialised on a separate thread because the pipe's reader, createFO,
			// consumes it concurrently; writing and reading on one thread would block once the
			// pipe buffer filled.
			final PipedOutputStream pipeOut = new PipedOutputStream();
			final PipedInputStream pipeIn = new PipedInputStream(pipeOut);

			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						Transformer transFormer = TransformerFactory.newInstance().newTransformer();
						transFormer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
						transFormer.setOutputProperty(OutputKeys.INDENT, "yes");
						Result result = new StreamResult(pipeOut);

						Source data = new DOMSource(doc);
						transFormer.transform(data, result);
					} catch (TransformerException e) {
						// A transform failure is thrown on the worker thread, not to the caller;
						// closing pipeOut in finally still ends the stream for the reader.
						throw new RuntimeException("Failed to transform org.w3c.dom.Document to PipedOutputStream", e);
					} finally {
						try {
							pipeOut.close();
						} catch (IOException e) {
						}
					}
				}

			});
			t.start();
			return pipeIn;
		} catch (ParserConfigurationException e) {
			LOGGER.error("", e);
		} catch (IOException e) {
			LOGGER.error("", e);
		}
		// Null is returned when the parser cannot be configured or the pipe cannot be connected.
		return null;
	}

	@Override
	public PreviewDialog renderPreview() {
		PipedInputStream in = createFO("print/report2FO.xsl", createDOM());
		return createPreview(in);
	}

	@Override
	public void renderPDF(OutputStream out, TextObservable to, Activity activity) {
		// The activity is checked before each stage, and a stop request returns without writing
		// anything more to out; the status text is updated as each stage begins.
		if (activity.shouldStop()) {
			return;
		}
		to.setText("Creating XML...");
		PipedInputStream in1 = createDOM();
		if (activity.shouldStop()) {
			return;
		}
		to.setText("Applying formatting...");
		PipedInputStream in = createFO("print/report2FO.xsl", in1);
		if (activity.shouldStop()) {
			return;
		}
		to.setText("Creating PDF...");
		createPDF(in, out);
	}
}
