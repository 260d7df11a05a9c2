/*
 * Builds an XML document describing an object's change history and hands it out as a readable
 * stream. createDOM puts a body under the root from getRoot, adds a header with the object's name
 * and icon, then adds one entry element per PrintableHistoryEntry in array order through append. A
 * second thread serializes the finished DOM into a PipedOutputStream while the caller reads the
 * connected PipedInputStream. PrintableHistoryEntry pairs a HistoryEntry with an open flag and
 * resolves the entry's referred object ids to displayable objects when it is constructed.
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
	private static final Logger LOGGER = (ClcLogger.getLogger(ClcLogger.Core, "HistoryPrinter"));
	private PrintableHistoryEntry[] entries;
	/**
	 * Shared by every HistoryPrinter instance; formatDate creates it on first use and reuses it
	 * after that.
	 */
	private static DateFormat dateFormat;
	
	public HistoryPrinter(UserContext userContext, ClcObject object, PrintableHistoryEntry[] entries){
		super(userContext, object);
		this.entries = entries;
	}
	
	@Override
	public void handleOutOfMemory(OutOfMemoryError err){
		ClcLogger.getLogger(ClcLogger.Core, "History printer unfortunately ran out of memory. Sorry for the inconvenience: " + err.getMessage());
	}
	
	/**
	 * Returns the read end of a pipe whose writer thread is already running, so the caller must
	 * consume the stream for serialization to finish. Returns null if no DocumentBuilder can be
	 * configured or the pipe cannot be connected.
	 */
	protected PipedInputStream createDOM() {
		try {
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		    DocumentBuilder docBuilder = factory.newDocumentBuilder();
		    Document doc = docBuilder.newDocument();
		    Element root = getRoot(doc);
		    
		    //create body element
		    Element body = doc.createElement("body");
		    root.appendChild(body);
		    
		    addHeader(doc, body);
		    
		    // Each entry is appended in array order, so the printed history follows the order the
		    // caller supplied.
		    for (int j = 0; j < entries.length; j++) {
				this.append(body, doc, entries[j]);
	        }
		    
		    final PipedOutputStream out = new PipedOutputStream();
		    final PipedInputStream pipedInput = new PipedInputStream(out);
		    // The anonymous Runnable needs a final reference to the completed document.
		    final Document doc2 = doc;

		    // serialize the document into the pipe on a separate thread
		    Thread thread=new Thread(new Runnable(){
		    	public void run(){
		    	    try {
		    	      Transformer transformer = TransformerFactory.newInstance().newTransformer();
		    	      // Leaves out the XML declaration and indents the output before it is written
		    	      // to the pipe.
		    	      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); 
		    	      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		    	      StreamResult result = new StreamResult(out);
		    	      DOMSource source = new DOMSource(doc2);
		    	      transformer.transform(source, result);
		    	    } catch (TransformerException e) {
		    	    	// The exception is thrown on the writer thread, so it never reaches
		    	    	// createDOM's caller. That caller sees the stream end when the finally
		    	    	// block closes the pipe.
		    	    	throw new RuntimeException("Failed to transform org.w3c.dom.Document to PipedOutputStream", e);
		    	    } finally {
		    	      try {
						// Closing the write end gives the reader end-of-stream, on success or
						// failure alike.
						out.close();
					} catch (IOException e) {
					}
		    	    }	
		    	}
		    });
		  thread.start();
		  return pipedInput;
		} catch (ParserConfigurationException pce) {
		    LOGGER.error("",pce);		    
	    } catch (final IOException e) {
			LOGGER.error("",e);		    
		}
		return null;
	}
	
	/**
	 * Without an object, the header gets an empty name and the help icon. Otherwise the object's
	 * icon is cast to ImageIcon, so an object with any other Icon type fails here with a
	 * ClassCastException.
	 */
	private void addHeader(Document doc, Element body){
		Element header = doc.createElement("bodyheader");
		body.appendChild(header);
		
		Element tableText = doc.createElement("bodyheadertext");
		header.appendChild(tableText);
		tableText.appendChild(doc.createTextNode("History for:"));
		
		ClcObject object = this.getObject();
		
        String name;
        ImageIcon icon;
        String iconBase64data;

        if (object != null) {
            name = object.getName();

            icon = (ImageIcon) object.getIcon();
        } else {
            name = "";

            icon = IconLoader.loadIcon("actions/help_blue_16_n_p.png");
        }

        iconBase64data = PrinterHelper.binaryToBase64(icon);
        
		Element tableIcon = doc.createElement("bodyheadericon");
		header.appendChild(tableIcon);
		// The icon is embedded inline as a base64 PNG data URI, so the output needs no external
		// image files.
		tableIcon.setAttribute("image", "data:image/png;base64," + iconBase64data);
		
		Element tableSummary = doc.createElement("bodyheadername");
		header.appendChild(tableSummary);
		tableSummary.appendChild(doc.createTextNode(name));
	}

  private void addTextElement(Document doc, Element parent, String tagName,
      String innerText) {
    Element data;
    data = doc.createElement(tagName);
    parent.appendChild(data);
    data.appendChild(doc.createTextNode(innerText));
  }

  /**
   * Month abbreviations come from the default locale, because the SimpleDateFormat is created
   * without an explicit Locale.
   */
  private String formatDate(Date d) {
	  if(dateFormat==null)
		  dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
      return dateFormat.format(d);
  }
  
  private void addFieldElement(Document doc, Element parent, String name,String value){
	  Element field = doc.createElement("field");
	  parent.appendChild(field);

	  Element name1 = doc.createElement("name");
	  field.appendChild(name1);
	  name1.appendChild(doc.createTextNode(name));
	  
	  Element value1 = doc.createElement("value");
	  field.appendChild(value1);
	  // A null value becomes an empty text node, so every field still has a name and a value
	  // child.
	  if(value==null){
		  value="";
	  }
	  value1.appendChild(doc.createTextNode(value));
  }

  /**
   * Appends the history entry information to the passed element.
   *
   * @param body the parent element to which to append the entries to
   * @param doc the Document used to create the elements
   */
  public void append(Element body, Document doc, PrintableHistoryEntry pentry) {
	//create entry element
	Element entry = doc.createElement("entry");
	body.appendChild(entry);
	
	// A closed entry gets only this caption; the date and field details below are added only when
	// the entry is open.
	Element caption = doc.createElement("caption");
	entry.appendChild(caption);
	caption.appendChild(doc.createTextNode(pentry.getEntry().getDescription()));
	
	if(pentry.isOpen()){
		//create name/value paired elements
		Element fields = doc.createElement("fields");
		entry.appendChild(fields);
		
		// The date is placed directly under entry, as a sibling of fields, not as one of the
		// name/value rows.
		this.addTextElement(doc, entry, "date", this.formatDate(pentry.getEntry().getDate()));
		
		this.addFieldElement(doc, fields, "Version: ", pentry.getEntry().getVersionInfo());
		
		this.addFieldElement(doc, fields, "Modified by: ", pentry.getEntry().getUserName());
		
		List parameterList = pentry.getEntry().getParameterList();
	    // An empty parameter list produces a single blank "Parameters: " row. Otherwise each
	    // parameter becomes its own row, labelled with the parameter name.
	    if(Null.isEmpty(parameterList)){
	    	this.addFieldElement(doc, fields, "Parameters: ", "");
	    }
        Iterator iterator = parameterList.iterator();

        while (iterator.hasNext()) {
            ParameterEntry parameterEntry = (ParameterEntry) iterator.next();
            
        	this.addFieldElement(doc, fields, parameterEntry.getParameterName(), parameterEntry.getParameterValue());
            
        }
        
        //Comments
        String comment = pentry.getEntry().getComment();
        if(comment==null){
        	comment = "";
        }
        this.addFieldElement(doc, fields, "Comments: ", comment);
        
	    
        //Originates from
        Iterator iterator2 = pentry.getReferredObjects().iterator();

        // A label row is followed by a two-column table of icon and object, nested in its own
        // field and sized to the model's graphics width. Placeholder ClcStrings for unresolved
        // objects get the missing-element icon, and null entries get the help icon.
        if (iterator2.hasNext()) {
            this.addFieldElement(doc, fields, "Originates from: ", "");
            DefaultTableModel tableModel = new DefaultTableModel();

            tableModel.setColumnCount(2);

            while (iterator2.hasNext()) {
                ClcObject clcObject = (ClcObject) iterator2.next();
                Icon icon;

                if (clcObject != null) {
                    if (!(clcObject instanceof ClcString)) {
                        icon = clcObject.getIcon();
                    } else {
                        icon = IconLoader.loadIcon("editors/missing_element_16_n_p.png");
                    }
                } else {
                    icon = IconLoader.loadIcon("actions/help_blue_16_n_p.png");
                }

                tableModel.addRow(new Object[] {
                                      icon, clcObject
                                  });
            }
            Element field = doc.createElement("field");
      	  	fields.appendChild(field);
            PrinterHelper.append(field, doc, tableModel, this.model.getGraphicsWidth());
        }
	}
	
  }
  
  /**
   * The factory simply forwards to the constructor. The constructor does the persistence lookups,
   * so creating an entry can be costly.
   */
  public static HistoryPrinter.PrintableHistoryEntry createPrintableHistoryEntry(HistoryEntry entry, boolean open){
	  return new PrintableHistoryEntry(entry, open);
  }
  
  /**
   * Ties a HistoryEntry to whether its details are shown, plus the list of objects it refers to,
   * resolved once and kept in the id order of the entry.
   */
  public static class PrintableHistoryEntry
  {
    private boolean isOpen = false;
    private HistoryEntry entry = null;
    private List<Object> referredObjects = new LinkedList<Object>();

    public PrintableHistoryEntry(HistoryEntry entry, boolean isOpen)
    {

        this.entry = entry;
        // Each id is fetched from the PersistenceModelManager, and one object is added per id. If
        // the fetch throws, returns no structure or yields no object, a ClcString stands in: the
        // recorded name if one exists, else "Element deleted". For example, with ids A, B, C where
        // only B is gone and has recorded name "X", the list becomes [objA, ClcString("X"), objC].
        Iterator iterator = entry.getReferredObjects().iterator();

        while (iterator.hasNext())
        {
            boolean foundObj = false;
            ClcObject object = null;
            String nextId = (String) iterator.next();
            try
            {
                PersistenceStructure structure = PersistenceModelManager.getInstance().fetch(nextId);
                if (structure != null)
                    object = structure.getObject();
                foundObj = object != null;
            }
            catch (PersistenceException ioe1)
            {
                // unavailable objects are replaced by their recorded name below
            }
            if (!foundObj)
            {
                String name = (String) entry.getReferredObjectsNameMap().get(nextId);
                if (name != null)
                    object = new ClcString(name);
                else
                    object = new ClcString("Element deleted");
            }
            referredObjects.add(object);
        }
        this.isOpen = isOpen;
    }


    public boolean isOpen()
    {
    	return isOpen;
    }

    public HistoryEntry getEntry()
    {
      return entry;
    }
    
    /**
     * The given entry is added after the resolved objects, in the same list that append iterates.
     */
    public void addReferredObject(PrintableHistoryEntry ro)
    {
      referredObjects.add(ro);
    }

    /**
     * Returns the internal list itself, so changes made by callers affect what append prints.
     */
    public List<?> getReferredObjects()
    {
      return referredObjects;
    }
  }
}
