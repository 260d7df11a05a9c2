package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.session.UserContext;
import com.zalvevio.api.clc.print.PageSetupModel;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.util.Date;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.ExceptionUtil;
import org.apache.commons.io.IOUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFSerializer;
import org.apache.fop.render.intermediate.IFUtil;
import org.apache.fop.render.intermediate.util.IFConcatenator;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base class for printing. It converts XML to XSL-FO and from XSL-FO to PDF
 * and generates the headers and footers of the pages.
 */
public abstract class AbstractPrinter {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,
			AbstractPrinter.class);

	/**
	 * Tag for page title.
	 */
	public static final String VIEW_TITLE_TAG = "<VIEWNAME>";
	/**
	 * Tag for date.
	 */
	public static final String DATE_TAG = "<DATE>";
	/**
	 * Tag for user name.
	 */
	public static final String USERNAME_TAG = "<USERNAME>";

	/**
	 * Status string for when XML is being created.
	 */
	public static final String CREATING_XML = "Creating XML...";
	/**
	 * Status string for when the formatting is being applied.
	 */
	public static final String APPLYING_XSLT = "Applying formatting...";
	/**
	 * Status string for when the XSL-FO is being converted to PDF.
	 */
	public static final String CREATING_PDF = "Creating PDF...";

	private final UserContext userContext;
	private String title;
	private ClcObject object;

	/**
	 * The page setup.
	 */
	protected PageSetupModel model;

	/**
	 * Printing height of the graphics.
	 */
	protected double graphicsHeight;
	/**
	 * Printing width of the graphics.
	 */
	protected double graphicsWidth;
	/**
	 * Height of the paper (exact).
	 */
	protected double paperHeight;
	/**
	 * Width of the paper (exact).
	 */
	protected double paperWidth;

	/**
	 * Constructor.
	 * 
	 * @param userContext
	 * @param object
	 */
	public AbstractPrinter(UserContext userContext, ClcObject object) {
		this.object = object;
		this.userContext = userContext;
		this.title = object.getName();
	}

	/**
	 * Constructor with no object.
	 * 
	 * @param userContext
	 */
	public AbstractPrinter(UserContext userContext) {
		// Leaves object and title null, so getObject returns null.
		this.userContext = userContext;
	}

	/**
	 * @return The ClcObject to export.
	 */
	public ClcObject getObject() {
		return object;
	}

	/**
	 * @param text
	 * @return The current text after decoding the tags.
	 */
	protected String getModifiedText(String text) {
		// $ is escaped so that replaceAll takes it literally in the
		// replacement
		return text.replaceAll(VIEW_TITLE_TAG, title.replaceAll("\\$", "\\\\\\$"))
				.replaceAll(DATE_TAG, "" + new Date()).replaceAll(
						USERNAME_TAG,
						userContext.getUsername().replaceAll("\\$", "\\\\\\$"));
	}

	/**
	 * Add header and footers.
	 * 
	 * @param document
	 * @param root
	 */
	protected void addHeaderFooter(Document document, Element root) {
		// setupPage must have been called first, since model is read here. A header element is
		// added only when the header text is non-empty.
		if (!model.getHeaderText().equals("")) {
			Element header = document.createElement("header");
			root.appendChild(header);

			Element headerText = document.createElement("headertext");
			header.appendChild(headerText);
			headerText.appendChild(document.createTextNode(
					getModifiedText(model.getHeaderText())));
		}

		// The footer is written when there is footer text or a page number to show. The page
		// number appears only as an empty pagenumber element.
		if (!model.getFooterText().equals("") || model.isShowPageNumber()) {
			Element footer = document.createElement("footer");
			root.appendChild(footer);
			if (!model.getFooterText().equals("")) {
				Element footerText = document.createElement("footertext");
				footer.appendChild(footerText);
				footerText.appendChild(document.createTextNode(
						getModifiedText(model.getFooterText())));
			}
			if (model.isShowPageNumber()) {
				Element pageNumber = document.createElement("pagenumber");
				footer.appendChild(pageNumber);
			}
		}
	}

	/**
	 * Sets up the page from the given page setup model.
	 * 
	 * @param sdmodel
	 */

	protected void setupPage(PageSetupModel sdmodel) {
		this.model = sdmodel;

		paperWidth = sdmodel.getPaperWidth();
		paperHeight = sdmodel.getPaperHeight();
		graphicsHeight = sdmodel.getGraphicsHeight();
		graphicsWidth = sdmodel.getGraphicsWidth();
	}

	/**
	 * Creates an XML document, designed to be later converted to PDF.
	 * 
	 * @param document
	 * @return The root element, appended already to the document.
	 */
	public Element getRoot(Document document) {
		Element root = document.createElement("print");
		document.appendChild(root);

		// Sizes are written with an mm unit, so a paper width of 210.0 becomes "210.0mm".
		root.setAttribute("pageheight", paperHeight + "mm");
		root.setAttribute("pagewidth", paperWidth + "mm");
		root.setAttribute("margintop", model.getMarginTopMM() + "mm");
		root.setAttribute("marginbottom", model.getMarginBottomMM() + "mm");
		root.setAttribute("marginleft", model.getMarginLeftMM() + "mm");
		root.setAttribute("marginright", model.getMarginRightMM() + "mm");

		root.setAttribute("fontname", "Helvetica");

		addHeaderFooter(document, root);
		root.appendChild(document.createComment(
				"This document contains a print created by software from QIAGEN Aarhus"));
		return root;
	}

	/**
	 * Converts an XSL-FO document to PDF.
	 * 
	 * @param xslfo
	 * @param out
	 */

	protected void createPDF(InputStream xslfo, OutputStream out) {

		// Create PDF
		OutputStream outstream = null;

		try {

			// Failures are logged rather than thrown, so a caller may receive an empty or partial
			// PDF.
			FopFactory fopFactory = createConfiguredFOP();
			outstream = new BufferedOutputStream(out);
			Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, outstream);
			Transformer transformer =
					TransformerFactory.newInstance().newTransformer();

			Source src = new StreamSource(xslfo);
			transformer.transform(src, new SAXResult(fop.getDefaultHandler()));
		} catch (Exception e) {
			LOGGER.error("", e);
		} finally {
			try {
				// Closing the buffer flushes it and also closes the caller's stream.
				outstream.close();
			} catch (IOException e) {
				LOGGER.error("", e);
			}
		}
	}

	/**
	 * Converts XSL-FO documents to a single PDF.
	 */
	protected void createPDFFromMultiple(OutputStream out, InputStream... xmls) {
		// Every input is rendered to the intermediate format and appended in argument order,
		// giving a single PDF. Failures are rethrown unchecked, and the caller's stream is closed
		// in every case.
		BufferedOutputStream outputStream = new BufferedOutputStream(out);

		try {

			FopFactory fopFactory = createConfiguredFOP();

			FOUserAgent userAgent = fopFactory.newFOUserAgent();
			IFDocumentHandler pdfDocumentHandler =
					// Create FO-Event handler for PDF generation
					fopFactory.getRendererFactory().createDocumentHandler(
							userAgent, MimeConstants.MIME_PDF);

			IFUtil.setupFonts(pdfDocumentHandler);
			// Set result stream
			pdfDocumentHandler.setResult(new StreamResult(outputStream));

			// Prepare concatenator
			IFConcatenator concatenator = new IFConcatenator(
					pdfDocumentHandler, null);

			for (InputStream xml : xmls) {
				// first convert FO to Intermediate Format
				xml = convertToIntermediate(xml);
				concatenator.appendDocument(new StreamSource(xml));
			}
			concatenator.finish();
		} catch (Exception e) {
			throw new RuntimeException("Error creating PDF", e);
		} finally {
			IOUtils.closeQuietly(outputStream);
		}

	}

	/**
	 * Converts an XSL-FO to Intermediate format.
	 * 
	 * @param xslfo
	 * @return an InputStream to the Intermediate format
	 * @throws SAXException
	 * @throws IOException
	 * @throws TransformerException
	 */
	private InputStream convertToIntermediate(InputStream xslfo)
			throws SAXException, IOException, TransformerException {
		FopFactory fopFactory = createConfiguredFOP();
		FOUserAgent userAgent = fopFactory.newFOUserAgent();
		IFDocumentHandler documentHandler =
				userAgent.getRendererFactory().createDocumentHandler(userAgent,
						MimeConstants.MIME_PDF);
		// The serializer copies the PDF handler's settings, so the intermediate output is laid out
		// the way the final PDF will be.
		IFSerializer serializer = new IFSerializer(new IFContext(userAgent));
		// Now mimick the real document handler for PDF...

		serializer.mimicDocumentHandler(documentHandler);
		// Specify serializer as the document handler to be used
		userAgent.setDocumentHandlerOverride(serializer);
		PipedInputStream isDone = new PipedInputStream();
		final OutputStream out = new PipedOutputStream(isDone);
		// No output format is named, because the handler override set above decides the output.
		Fop fop = fopFactory.newFop(null, userAgent, out);

		final Transformer transformer =
				TransformerFactory.newInstance().newTransformer();
		final SAXResult res = new SAXResult(fop.getDefaultHandler());
		final StreamSource src = new StreamSource(xslfo);
		// The transform must run on its own thread. A piped stream blocks once its buffer is full,
		// so writing and reading on one thread would deadlock. The caller reads from the returned
		// stream.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {

					transformer.transform(src, res);

				} catch (TransformerException e) {
					LOGGER.warn("Failed to transform to intermediate format", e);
				} finally {
					// Closing the pipe on every path lets the reader see end of stream instead of
					// blocking. After a failure the reader sees truncated output.
					IOUtils.closeQuietly(out);
				}
			}
		};
		new Thread(r, "convert-to-if").start();
		return isDone;
	}

	protected FopFactory createConfiguredFOP()
			throws SAXException, IOException {

		String fopConfigPath = null;

		try {
			fopConfigPath = PersistenceFactory.getLocalSettingsManager()
					.getFopConfigFile();
		} catch (PersistenceException ex) {
			LOGGER.error("", ex);
		}

		File fopUserConfigFile = new File(fopConfigPath);

		FopFactory fopFactory = null;
		// Fall back to the default configuration if there is no config file
		if (!fopUserConfigFile.exists()) {
			// Without a configuration file, FOP resolves relative resources against the working
			// directory.
			fopFactory = FopFactory.newInstance(new File(".").toURI());
		} else {
			fopFactory = FopFactory.newInstance(fopUserConfigFile);
		}
		return fopFactory;
	}

	/**
	 * Transforms the input with the given style sheet into XSL-FO in a
	 * background thread.
	 * 
	 * @param styleSheetPath
	 * @param pipedInputStream
	 * @return A stream to the XSL-FO
	 */

	protected PipedInputStream createFO(final String styleSheetPath,
			PipedInputStream pipedInputStream) {

		// The caller reads XSL-FO from the returned stream while a background thread writes it, so
		// the two pipe ends must be connected before the thread starts.
		PipedInputStream pipedOutputStream = null;
		final PipedOutputStream out = new PipedOutputStream();
		pipedOutputStream = new PipedInputStream();
		try {
			pipedOutputStream.connect(out);
		} catch (IOException ex) {
			LOGGER.error("Connecting piped streams: ", ex);
			// Connecting two fresh pipe ends is not expected to fail. The assertion only trips
			// when assertions are enabled.
			assert false;
		}

		try {
			final PipedInputStream in = pipedInputStream;

			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {

						// Load the style sheet
						URL url = PluginManager.getClassLoader().getResource(
								styleSheetPath);
						InputStream bufIn = null;
						// If the style sheet cannot be found or opened, nothing is written and the
						// reader sees an empty stream.
						if (url != null) {
							try {
								bufIn = new BufferedInputStream(url.openStream());
							} catch (IOException e) {
								LOGGER.error("Creating bufIn: ", e);
							}
						} else {
							LOGGER.error("Failed to open resource "
									+ styleSheetPath);
						}

						if (bufIn != null) {

							// Create XSL-FO
							Transformer transformer =

							// Setup XSLT
							TransformerFactory.newInstance()
									.newTransformer(new StreamSource(bufIn));

							transformer.transform(new StreamSource(in),
									new StreamResult(out));
							bufIn.close();
						}

					} catch (TransformerException e) {
						// Thrown on the worker thread, this ends only that thread, and the finally
						// block still closes the pipe.
						throw new RuntimeException(
								"Failed to transform org.w3c.dom.Document to PipedOutputStream",
								e);
					} catch (IOException e) {
						LOGGER.error("Transforming: ", e);
					} finally {
						try {
							out.close();
						} catch (IOException ex) {
							LOGGER.error("Closing out: ", ex);
						}
					}

				}
			});

			// The thread name carries the concrete printer class, for example
			// print-FOReportProvider.
			t.setName("print-" + getClass().getSimpleName());
			t.start();
		} catch (Exception ex) {
			LOGGER.error(ExceptionUtil.printStackTrace(ex));
		}
		return pipedOutputStream;
	}

	/**
	 * Lets each printer report memory exhaustion during export in its own way.
	 */
	public abstract void handleOutOfMemory(OutOfMemoryError err);
}
