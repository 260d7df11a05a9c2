/*
 * Produces report output in two streamed stages. createDOM builds an XML document holding page
 * size, margins, header and footer, a front page with a logo and a body filled by
 * FOExportReportVisitor, then serialises it on a new thread into a pipe. createFO feeds that pipe
 * through the print/report2FO.xsl stylesheet. The whole DOM is built on the calling thread before
 * the writer thread starts, so only serialisation runs alongside the reader. The constructor
 * passes the page model to setupPage before any output method reads the inherited page fields.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.report.ReportGraphicsContext;
import com.zalvevio.api.clc.print.PageSetupModel;
import com.zalvevio.api.free.datatypes.report.Report;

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
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class FOReportProvider extends AbstractPrinter {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "FOReportProvider");
	private final Report report;
	private final ReportGraphicsContext graphicsContext;

	public FOReportProvider(ApplicationContext applicationContext, PageSetupModel model, Report report, ReportGraphicsContext graphicsContext) {
		super(applicationContext.getUserContext(), report);
		this.report = report;
		// setupPage is given the model here, before any output method can run.
		setupPage(model);
		this.graphicsContext = graphicsContext;
	}
	
	/**
	 * Create FO as a PipedInputStream.
	 * 
	 * @return the PipedInputStream with FO content from the 
	 * report element stored in this provider
	 * @throws FOProviderException
	 */
	public PipedInputStream createFO() throws FOProviderException {	
		// The DOM stream is handed straight to the stylesheet stage with nothing buffered in
		// between.
		PipedInputStream domDoc = createDOM();
		return createFO(domDoc);
	}
	
	public PipedInputStream createFO(PipedInputStream in){
		// Every report uses the same fixed stylesheet resource.
		PipedInputStream foDoc = createFO("print/report2FO.xsl", in); 
		return foDoc;
    }
	
	/**
	 * Create DOM (XML) for printing 
	 * 
	 * @return the page setup and the report converted into a 
	 * DOM Document. The content of the DOM is stored in 
	 * a PipedInputStream.
	 * @throws FOProviderException
	 */
    public PipedInputStream createDOM() throws FOProviderException {
		// Create a new report document
		try{
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			final Document doc = docBuilder.newDocument();
			
			//The element can have the attributes:
			//pageheight
			//pagewidth 
			//margintop 
			//marginbottom 
			//marginleft
			//marginright
			Element root = doc.createElement("CLCReport");
			// Page size and margins are written as root attributes for the stylesheet to read; the
			// margins come from the model's millimetre getters.
			doc.appendChild(root);
			
			//get the page size
			root.setAttribute("pageheight", String.valueOf(paperHeight));
			root.setAttribute("pagewidth", String.valueOf(paperWidth));
			
			//get the margins 
			root.setAttribute("margintop", String.valueOf(model.getMarginTopMM()));
			root.setAttribute("marginbottom", String.valueOf(model.getMarginBottomMM()));
			root.setAttribute("marginleft", String.valueOf(model.getMarginLeftMM()));
			root.setAttribute("marginright", String.valueOf(model.getMarginRightMM()));
			root.setAttribute("fontname", "Roboto");
			
			// addHeaderFooter runs before the front page and body are appended to the root.
			addHeaderFooter(doc, root);

			Comment comment = doc.createComment("This document contains a report created by software from Example Software Labs");
			root.appendChild(comment);
			
			Element frontPage = doc.createElement("frontpage");
			root.appendChild(frontPage);
			
			Element logo = doc.createElement("logo");
			frontPage.appendChild(logo);
			Document svgLogo = getLogo(docBuilder);
			// The logo is parsed into its own document, so it is deep-copied with importNode
			// before appending, since DOM nodes cannot be appended across documents. The xlink
			// namespace is declared on the copied svg root.
			Element svg = (Element)doc.importNode(svgLogo.getDocumentElement(), true);
			svg.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
			logo.appendChild(svg);
			
			Element body = doc.createElement("body");
			root.appendChild(body);
			// The visitor writes front-page items into frontPage and all other content into body,
			// using the inherited graphics width and page model.
			final FOExportReportVisitor visitor = new FOExportReportVisitor(doc, frontPage, body, graphicsContext, graphicsWidth, model);
			report.accept(visitor);

			final PipedOutputStream out = new PipedOutputStream();
			// The pipe is connected before the writer thread starts. The caller must read from it
			// while the thread writes, since a pipe's writer blocks when its buffer is full.
			final PipedInputStream in = new PipedInputStream(out);
			
			//create runnable to write to outputstream
			final Runnable runnable= new Runnable() {
				@Override
				public void run() {
					try {
						TransformerFactory transfac = TransformerFactory.newInstance();
					    Transformer trans = transfac.newTransformer();
					    trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					    trans.setOutputProperty(OutputKeys.INDENT, "yes");
					    
					    StreamResult result = new StreamResult(out);
					    DOMSource source = new DOMSource(doc);
					    // The DOM is written without an XML declaration and with indentation.
					    trans.transform(source, result);
					} catch (TransformerException ex) {
						// A transform failure ends only the writer thread, as createDOM has
						// already returned; the finally block still closes the pipe, so the reader
						// reaches end of stream.
						throw new RuntimeException("Failed to transform org.w3c.dom.Document to PipedOutputStream", ex);
					} finally {
						try {
							// Closing the output end signals end of stream to the reader; close
							// errors are ignored.
							out.close();
						} catch (IOException e) {}
					}
				}
			};

			(new Thread(runnable)).start();
			return in;
		} catch(ParserConfigurationException e) {
			// Builder setup and pipe connection failures are wrapped as FOProviderException.
			throw new FOProviderException(e);
		} catch (IOException e) {
			throw new FOProviderException(e);
		}
	}

	@Override
	public void handleOutOfMemory(OutOfMemoryError e) {
		// Logs the error along with the value of the inherited getObject().
		LOGGER.error("Out of memory exporting " + getObject(), e);
	}

	private Document getLogo(DocumentBuilder docBuilder) {
		// The logo comes from a fixed SVG resource on the plugin class loader and is parsed with
		// the same builder used for the report document.
		URL url = PluginManager.getClassLoader().getResource("report/qiagenlogo.svg");
		Document doc = null;
		InputStream in = null;
		try {
			in = url.openStream();
			doc = docBuilder.parse(in);
		} catch (SAXException e) {
			// Parse and read failures become FOProviderException, and the stream is closed in
			// finally either way.
			throw new FOProviderException(e);
		} catch (IOException e) {
			throw new FOProviderException(e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {}
		}
		return doc;
	}
	
}
