/*
 * Turns an object's change history into an XML tree and streams it for an XSL step that produces
 * XSL-FO. createDOM builds a header with the object's name and icon, then one entry element per
 * PrintableHistoryEntry, on the caller's thread. A second thread then serializes the tree into a
 * pipe, and the returned PipedInputStream can be read meanwhile. createFO passes that stream on
 * with the history stylesheet. PrintableHistoryEntry resolves its entry's referred-object keys
 * into objects when it is built, and append renders them as an icon/object table only for open
 * entries.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.UserContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcString;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.history.ParameterEntry;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;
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

public abstract class HistoryPrinter extends AbstractPrinter {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "HistoryPrinter");

	/**
	 * Created lazily by the first formatDate call and shared by every instance of the class.
	 */
	private static DateFormat dateFormat;

	/**
	 * Rendered in array order, one entry element each, after the header.
	 */
	private PrintableHistoryEntry[] entries;

	public HistoryPrinter(UserContext context, ClcObject object, PrintableHistoryEntry[] entries) {
		super(context, object);
		this.entries = entries;
	}

	@Override
	public void handleOutOfMemory(OutOfMemoryError e) {
		LOGGER.error("History printer unfortunately ran out of memory. Sorry for the inconvenience: " + e.getMessage());
	}

	/**
	 * Returns a stream whose data keeps arriving while the writer thread runs. Returns null if the
	 * builder cannot be configured or the pipe cannot be connected.
	 */
	protected PipedInputStream createDOM() {
		try {
			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = documentBuilder.newDocument();

			Element element = getRoot(doc);

			Element body = doc.createElement("body");
			element.appendChild(body);

			addHeader(doc, body);

			for (int i = 0; i < entries.length; i++) {
				append(body, doc, entries[i]);
			}

			// The caller must keep reading the input end. Once the pipe's buffer is full, the
			// writer thread blocks until bytes are consumed.
			final PipedOutputStream out = new PipedOutputStream();
			final PipedInputStream inputStream = new PipedInputStream(out);

			// Write the document on a separate thread so the piped input can be read meanwhile
			Thread runner = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Identity transform
						Transformer trans = TransformerFactory.newInstance().newTransformer();

						// Without the declaration, the streamed text starts directly with the root
						// element.
						trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

						trans.setOutputProperty(OutputKeys.INDENT, "no");

						StreamResult result = new StreamResult(out);
						trans.transform(new DOMSource(doc), result);
					} catch (TransformerException ex) {
						// This is thrown on the writer thread, so it does not reach the caller of
						// createDOM. The reader only sees the stream end early.
						throw new RuntimeException("Failed to transform org.w3c.dom.Document to PipedOutputStream", ex);
					} finally {
						try {
							// Closing the pipe gives the reader end-of-stream, on success and on
							// failure alike.
							out.close();
						} catch (IOException e) {
							// ignore
						}
					}
				}
			});
			runner.start();

			return inputStream;

		} catch (ParserConfigurationException | IOException e) {
			LOGGER.error("", e);
		}
		return null;
	}

	protected PipedInputStream createFO(PipedInputStream in) {
		// Feeds the piped DOM and the history stylesheet path to the two-argument createFO.
		return createFO("print/history2FO.xsl", in);
	}

	/**
	 * Produces bodyheader holding a fixed text, an icon and the object's name. With no object, the
	 * name is empty and a help icon is used.
	 */
	private void addHeader(Document doc, Element body) {

		Element bodyheader = doc.createElement("bodyheader");

		body.appendChild(bodyheader);

		Element bodyheadertext = doc.createElement("bodyheadertext");
		bodyheader.appendChild(bodyheadertext);

		bodyheadertext.appendChild(doc.createTextNode("History for:"));

		String banana;
		ImageIcon bananaIcon;
		ClcObject object = getObject();
		if (object != null) {
			banana = object.getName();
			// The cast assumes the object's icon is an ImageIcon; any other Icon type throws
			// ClassCastException.
			bananaIcon = (ImageIcon) object.getIcon();

		} else {
			banana = "";
			bananaIcon = IconLoader.loadIcon("actions/help_blue_16_n_p.png");
		}

		String base64 = PrinterHelper.binaryToBase64(bananaIcon);
		Element icon = doc.createElement("bodyheadericon");
		bodyheader.appendChild(icon);
		// The icon is embedded inline as a PNG data URI, so the output does not point to a
		// separate image file.
		icon.setAttribute("image", "data:image/png;base64," + base64);

		Element element = doc.createElement("bodyheadername");
		bodyheader.appendChild(element);
		element.appendChild(doc.createTextNode(banana));
	}

	private void addTextElement(Document doc, Element element, String nodeType, String nodeValue) {
		Element node = doc.createElement(nodeType);
		element.appendChild(node);

		node.appendChild(doc.createTextNode(nodeValue));
	}


	/**
	 * Day without padding, abbreviated month name, and 24-hour time to the second. Month names
	 * follow the default locale.
	 */
	private String formatDate(Date date) {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
		}
		return dateFormat.format(date);
	}

	/**
	 * Appends a field with name and value children. A null value becomes an empty text node, so
	 * the value element is always present.
	 */
	private void addFieldElement(Document doc, Element element, String key, String value) {

		Element field = doc.createElement("field");
		element.appendChild(field);

		Element name = doc.createElement("name");
		field.appendChild(name);
		name.appendChild(doc.createTextNode(key));

		Element darjeeling = doc.createElement("value");
		field.appendChild(darjeeling);
		darjeeling.appendChild(doc.createTextNode(value == null ? "" : value));
	}

	/**
	 * The caption is always written. Date, fields and referenced objects are added only when the
	 * entry is open.
	 */
	public void append(Element body, Document doc, PrintableHistoryEntry entry) {

		Element entryNode = doc.createElement("entry");
		body.appendChild(entryNode);

		Element caption = doc.createElement("caption");
		entryNode.appendChild(caption);
		caption.appendChild(doc.createTextNode(entry.getEntry().getDescription()));

		if (entry.isOpen()) {

			Element fields = doc.createElement("fields");
			entryNode.appendChild(fields);

			// The date goes directly under the entry, as a sibling after fields, not inside
			// fields.
			addTextElement(doc, entryNode, "date", formatDate(entry.getEntry().getDate()));

			addFieldElement(doc, fields, "Version: ", entry.getEntry().getVersionInfo());
			addFieldElement(doc, fields, "Modified by: ", entry.getEntry().getUserName());

			List parameterList = entry.getEntry().getParameterList();
			// A blank "Parameters: " row keeps the label visible when the entry has no parameters.
			if (Null.isEmpty(parameterList)) {

				addFieldElement(doc, fields, "Parameters: ", "");
			}
			for (Iterator i = parameterList.iterator(); i.hasNext();) {
				ParameterEntry paramme = (ParameterEntry) i.next();
				addFieldElement(doc, fields, paramme.getParameterName(), paramme.getParameterValue());
			}

			String comment = entry.getEntry().getComment();
			addFieldElement(doc, fields, "Comments: ", comment == null ? "" : comment);

			// These are the objects the PrintableHistoryEntry already resolved from keys, not the
			// raw keys.
			Iterator i = entry.getReferredObjects().iterator();
			if (i.hasNext()) {
				// A label row with an empty value comes before the table of referenced objects.
				addFieldElement(doc, fields, "Originates from: ", "");

				DefaultTableModel br = new DefaultTableModel();
				// Column 0 holds the icon and column 1 the object itself.
				br.setColumnCount(2);
				while (i.hasNext()) {
					ClcObject bear = (ClcObject) i.next();
					Icon bearIcon;
					// Resolved objects show their own icon. A ClcString, meaning a stored name or
					// "Element deleted", gets the missing-element icon. Null gets the help icon.
					if (bear != null) {
						if (!(bear instanceof ClcString)) {
							bearIcon = bear.getIcon();
						} else {
							bearIcon = IconLoader.loadIcon("editors/missing_element_16_n_p.png");
						}
					} else {
						bearIcon = IconLoader.loadIcon("actions/help_blue_16_n_p.png");
					}
					br.addRow(new Object[] { bearIcon, bear });
				}

				Element tab = doc.createElement("field");
				fields.appendChild(tab);

				// The table is rendered into its own field element, sized to the model's graphics
				// width.
				PrinterHelper.append(tab, doc, br, model.getGraphicsWidth());
			}
		}
	}

	public static PrintableHistoryEntry createPrintableHistoryEntry(ClcObject object, HistoryEntry entry, boolean truth) {
		return new PrintableHistoryEntry(object, entry, truth);
	}

	/**
	 * Pairs a HistoryEntry with an open flag and with the objects it refers to, resolved once when
	 * the pair is built.
	 */
	public static class PrintableHistoryEntry {
		private boolean isOpen = false;
		private HistoryEntry entry = null;
		private List<Object> references = new LinkedList<Object>();

		/**
		 * Each referred key is fetched through the owner's persistence model. If the fetch fails
		 * or finds nothing, the entry's stored name for that key is wrapped in a ClcString, or
		 * "Element deleted" if there is none. The references list follows the key order.
		 */
		public PrintableHistoryEntry(ClcObject owner, HistoryEntry entry, boolean isOpen) {
			this.entry = entry;
			for (Iterator i = entry.getReferredObjects().iterator(); i.hasNext();) {
				String key = (String) i.next();
				ClcObject object =  null;
				try {
					PersistenceStructure obj = PersistenceModelManager.getInstance().fetch(key, owner.getPersistenceModel());
					if (obj != null) {
						object = obj.getObject();
					}
				} catch (PersistenceException e) {
					// do nothing
				}
				if (object == null) {
					String name = (String) entry.getReferredObjectsNameMap().get(key);
					if (name != null) {
						object = new ClcString(name);
					} else {
						object = new ClcString("Element deleted");
					}
				}

				references.add(object);
			}
			this.isOpen = isOpen;
		}

		public boolean isOpen() {
			return this.isOpen;
		}

		public HistoryEntry getEntry() {
			return entry;
		}

		/**
		 * Appends to the same list after the resolved objects.
		 */
		public void addReferredObject(PrintableHistoryEntry o) {
			references.add(o);
		}

		/**
		 * Returns the internal list itself, so changes made through it alter this entry.
		 */
		public List<?> getReferredObjects() {
			return this.references;
		}
	}

}
