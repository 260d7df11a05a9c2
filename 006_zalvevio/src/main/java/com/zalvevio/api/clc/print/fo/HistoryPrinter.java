/*
 * Builds an XML document describing an object's change history and streams it to the inherited
 * createFO step, which formats it with the history2FO stylesheet. Each PrintableHistoryEntry pairs
 * a HistoryEntry with its referred objects, resolved once at construction, and a flag choosing
 * whether the entry's details are written. createDOM writes a header for the printed object, then
 * one entry element per array item in array order. It returns the read end of a pipe that a
 * background thread fills. Collapsed entries contribute only their caption; open ones add date,
 * version, user, parameters, comment and a table of originating objects.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.Edt;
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
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public abstract class HistoryPrinter extends AbstractPrinter {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "HistoryPrinter");
	/**
	 * Created lazily on first use by formatDate and then shared by all instances.
	 */
	private static DateFormat dateFormat;

	/**
	 * Resolves each referred object id once, in the constructor, so append later reads a ready
	 * list of objects instead of querying persistence while printing.
	 */
	public static class PrintableHistoryEntry {
		private boolean isOpen = false;
		private HistoryEntry entry = null;
		private List<Object> referredObjects = new LinkedList<>();

		/**
		 * Each id in the entry's referred list yields exactly one list element, in the same order.
		 * That element is the object fetched from the printed object's persistence model. If the
		 * fetch returns null or throws PersistenceException, it is instead a ClcString holding the
		 * name recorded in the entry, or the text "Element deleted" when no name was recorded.
		 */
		public PrintableHistoryEntry(ClcObject object, HistoryEntry entry, boolean isOpen) {
			this.entry = entry;
			List<String> objs = entry.getReferredObjects();
			for (Iterator<String> iterator = objs.iterator(); iterator.hasNext();) {
				boolean objFound = false;
				ClcObject obj = null;
				String id = iterator.next();
				try {
					PersistenceStructure pe = PersistenceModelManager.getInstance().fetch(id, object.getPersistenceModel());
					if (pe != null)
						obj = pe.getObject();
					objFound = obj != null;
				} catch (PersistenceException e) {
				}
				if (!objFound) {
					String objName = (String) entry.getReferredObjectsNameMap().get(id);
					if (objName != null)
						obj = new ClcString(objName);
					else
						obj = new ClcString("Element deleted");
				}
				referredObjects.add(obj);
			}
			this.isOpen = isOpen;
		}

		public boolean isOpen() {
			return isOpen;
		}

		public HistoryEntry getEntry() {
			return entry;
		}

		public void addReferredObject(PrintableHistoryEntry entry) {
			referredObjects.add(entry);
		}

		public List<?> getReferredObjects() {
			return referredObjects;
		}
	}

	/**
	 * Printed in array order by createDOM.
	 */
	private PrintableHistoryEntry[] entries;

	public HistoryPrinter(UserContext userContext, ClcObject object, PrintableHistoryEntry[] entries) {
		super(userContext, object);
		this.entries = entries;
	}

	@Override
	public void handleOutOfMemory(OutOfMemoryError e) {
		// Only logs the message; nothing is rethrown to the caller.
		LOGGER.error("History printer unfortunately ran out of memory. Sorry for the inconvenience: " + e.getMessage());
	}

	/**
	 * The caller must read the returned stream: the serializer thread blocks once the pipe buffer
	 * fills, and it ends the stream by closing the output side. Returns null when no
	 * DocumentBuilder can be configured or the pipe cannot be connected. A TransformerException is
	 * thrown on the worker thread, not to the caller.
	 */
	protected PipedInputStream createDOM() {
		try {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder;
			docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();

			// getRoot from the base class supplies the top element; the body and everything below
			// it hang under that element.
			Element root = getRoot(doc);

			Element body = doc.createElement("body");
			root.appendChild(body);
			addHeader(doc, body);
			for (int i = 0; i < entries.length; i++) {
				append(body, doc, entries[i]);
			}
			// The pipe is connected before the thread starts, so the serializer's writes always
			// have a reader attached.
			final PipedOutputStream out = new PipedOutputStream();
			PipedInputStream in = new PipedInputStream(out);
			// Serialize the document on a separate thread so the caller can read from the pipe
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						TransformerFactory transfac = TransformerFactory.newInstance();
						Transformer trans;
						trans = transfac.newTransformer();
						trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
						trans.setOutputProperty(OutputKeys.INDENT, "no");
						StreamResult result = new StreamResult(out);
						DOMSource source = new DOMSource(doc);
						trans.transform(source, result);
					} catch (TransformerException ex) {
						throw new RuntimeException("Failed to transform org.w3c.dom.Document to PipedOutputStream", ex);
					} finally {
						// Closing in finally lets the reader see end of stream even after a
						// transform failure.
						try {
							out.close();
						} catch (IOException e1) {
						}
					}
				}
			}).start();
			return in;
		} catch (ParserConfigurationException | IOException e) {
			LOGGER.error("", e);
		}
		return null;
	}

	protected PipedInputStream createFO(PipedInputStream in) {
		// Convenience overload that fixes the history stylesheet.
		return createFO("print/history2FO.xsl", in);
	}

	/**
	 * Writes the bodyheader block: a fixed label, the object's icon as a base64 PNG data URI in
	 * the image attribute, and the object's name. With no object, the name is empty and a help
	 * icon stands in.
	 */
	private void addHeader(Document doc, Element parent) {
		Element headerElement = doc.createElement("bodyheader");
		parent.appendChild(headerElement);
		Element headerTextElement = doc.createElement("bodyheadertext");
		headerElement.appendChild(headerTextElement);
		Text headerText = doc.createTextNode("History for:");
		headerTextElement.appendChild(headerText);

		ClcObject object = getObject();
		String objName;
		Icon icon;
		if (object != null) {
			objName = object.getName();
			icon = object.getIcon();
		} else {
			objName = "";
			icon = IconLoader.loadIcon("actions/help_blue_16_n_p.png");
		}
		String value = PrinterHelper.binaryToBase64(icon);
		Element iconElement = doc.createElement("bodyheadericon");
		headerElement.appendChild(iconElement);
		iconElement.setAttribute("image", "data:image/png;base64," + value);

		Element nameElement = doc.createElement("bodyheadername");
		headerElement.appendChild(nameElement);
		Text nameText = doc.createTextNode(objName);
		nameElement.appendChild(nameText);
		if (object != null) {
			Object workflowName = object.getAnnotation("workflow-name");
			Object workflowVersion = object.getAnnotation("workflow-version");
			// Workflow details are added only when the name annotation is a String and the version
			// annotation a Double; the build id is optional. For name W, version V and build 7,
			// the text is "W " + formatVersion(V) + ", Build: 7".
			if (workflowName instanceof String workflowNameString
					&& workflowVersion instanceof Double workflowVersionDouble) {
				Element workflowDetailsElement = doc.createElement("workflowdetails");
				headerElement.appendChild(workflowDetailsElement);
				StringBuffer workflowDetailsText = new StringBuffer(workflowNameString);
				workflowDetailsText.append(' ');
				workflowDetailsText.append(AlgoHistoryTools.formatVersion(workflowVersionDouble));
				Object workflowBuildId = object.getAnnotation("workflow-buildid");
				if (workflowBuildId instanceof String workflowBuildIdString) {
					workflowDetailsText.append(", Build: ");
					workflowDetailsText.append(workflowBuildIdString);
				}
				workflowDetailsElement.appendChild(doc.createTextNode(workflowDetailsText.toString()));
			}
		}
	}

	private void addTextElement(Document doc, Element parent, String name, String content) {
		Element contentElement = doc.createElement(name);
		parent.appendChild(contentElement);
		Text text = doc.createTextNode(content);
		contentElement.appendChild(text);
	}

	/**
	 * The pattern gives an unpadded day, an abbreviated month name, a four-digit year and 24-hour
	 * time with seconds.
	 */
	private String formatDate(Date date) {
		if (dateFormat == null)
			dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
		return dateFormat.format(date);
	}

	/**
	 * Emits a field element holding name and value children. A null value becomes an empty value
	 * element, so addWordWrapChars never receives null from here.
	 */
	private void addFieldElement(Document doc, Element parent, String name, String value) {
		Element fieldElement = doc.createElement("field");
		parent.appendChild(fieldElement);
		Element nameElement = doc.createElement("name");
		fieldElement.appendChild(nameElement);
		Text text = doc.createTextNode(name);
		nameElement.appendChild(text);
		Element valueElement = doc.createElement("value");
		fieldElement.appendChild(valueElement);
		if (value == null)
			value = "";
		text = doc.createTextNode(addWordWrapChars(value));
		valueElement.appendChild(text);

	}

	// Inserts break opportunities after commas when a single word is too long to wrap
	static String addWordWrapChars(String string) {
		// Splits on whitespace and takes the longest token; an empty string yields no tokens and a
		// max of 0. Example: a 70-character token such as "a,b,c,..." exceeds 65, so every comma
		// in the whole string, not only in that token, gets a trailing space. A 65-character token
		// leaves the string unchanged.
		if (Arrays.stream(StringUtils.split(string)).mapToInt(String::length).max().orElse(0) > 65)
			return StringUtils.replace(string, ",", ", ");
		else
			return string;
	}

	/**
	 * Writes one entry element whose caption is the history description. Only for open entries
	 * does it add a fields block and, placed after it inside entry as a sibling, a date element.
	 */
	public void append(Element parent, Document doc, PrintableHistoryEntry printableEntry) {

		Element elem = doc.createElement("entry");
		parent.appendChild(elem);
		Element captionElement = doc.createElement("caption");
		elem.appendChild(captionElement);
		String caption = printableEntry.getEntry().getDescription();
		Text text = doc.createTextNode(caption);
		captionElement.appendChild(text);

		if (printableEntry.isOpen()) {
			Element fields = doc.createElement("fields");
			elem.appendChild(fields);
			addTextElement(doc, elem, "date", formatDate(printableEntry.getEntry().getDate()));
			addFieldElement(doc, fields, "Version: ", printableEntry.getEntry().getVersionInfo());
			addFieldElement(doc, fields, "Modified by: ", printableEntry.getEntry().getUserName());
			List<ParameterEntry> params = printableEntry.getEntry().getParameterList();
			// An empty parameter list still yields a blank "Parameters: " row; otherwise each
			// parameter becomes its own field under its own name.
			if (Null.isEmpty(params)) {
				addFieldElement(doc, fields, "Parameters: ", "");
			}
			for (Iterator<ParameterEntry> iterator = params.iterator(); iterator.hasNext();) {
				ParameterEntry parameterEntry = iterator.next();
				addFieldElement(doc, fields, parameterEntry.getParameterName(), parameterEntry.getParameterValue());
			}
			String comment = printableEntry.getEntry().getComment();
			addFieldElement(doc, fields, "Comments: ", comment == null ? "" : comment);
			// The originating-objects table has two columns, icon and object. ClcString
			// placeholders for unresolved ids get the missing-element icon, null objects get the
			// help icon, and real objects get their own icon.
			Iterator<?> iter = printableEntry.getReferredObjects().iterator();
			if (iter.hasNext()) {
				addFieldElement(doc, fields, "Originates from: ", "");
				DefaultTableModel tableModel = new DefaultTableModel();
				tableModel.setColumnCount(2);
				while (iter.hasNext()) {
					ClcObject obj = (ClcObject) iter.next();
					Icon icon;
					if (obj != null) {
						if (!(obj instanceof ClcString))
							icon = obj.getIcon();
						else
							icon = IconLoader.loadIcon("editors/missing_element_16_n_p.png");
					} else
						icon = IconLoader.loadIcon("actions/help_blue_16_n_p.png");
					tableModel.addRow(new Object[] { icon, obj });
				}
				Element fieldElement = doc.createElement("field");
				fields.appendChild(fieldElement);
				try {
					// Table rendering into the field element goes through Edt.executeAndWait and
					// blocks until done, using the inherited model's graphics width. An interrupt
					// is rethrown as a RuntimeException.
					Edt.executeAndWait(() -> PrinterHelper.append(fieldElement, doc, tableModel, model.getGraphicsWidth()));
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Static factory equivalent to calling the constructor.
	 */
	public static PrintableHistoryEntry createPrintableHistoryEntry(ClcObject object, HistoryEntry entry,
			boolean isOpen) {
		return new PrintableHistoryEntry(object, entry, isOpen);
	}
}
