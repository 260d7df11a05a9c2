/*
 * Builds an RNAML document in memory with the DOM API and serializes it to a stream. writeRnaml
 * creates the root and adds one sequence entry holding the residue string. When the sequence has
 * RNA structures, it also adds a structure entry for the first one, holding the free energy and
 * the helices found by scanning the pairing array. A Transformer then writes the finished tree
 * with encoding, doctype and indentation set.
 */
package com.zalvevio.main.base.rna.io.rnaml;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructures;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.io.BufferedOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class RnamlWriter 
{		
	private RnamlWriter()
	{		
	}
	
	public static void writeRnaml(Sequence sequence, BufferedOutputStream bufferedoutputstream, String moleculeType)
	throws ParserConfigurationException, TransformerException, PersistenceException
	{						
		//Stream used in saving XML document
		PrintWriter pw = new PrintWriter(bufferedoutputstream);
				
		//Create DOM document
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		DOMImplementation impl = builder.getDOMImplementation();
		Document doc = null;
		
		// Create the document
   		doc = impl.createDocument(null, "rnaml", null);
   		// Every element below this root is created without a namespace.
   		Element root = doc.getDocumentElement();   
		
		// Gather data from RnaStructures
		RnaStructures structures = RnaStructures.getStructures(sequence);
		
		// Null structures and an empty structure set both lead to writing only the sequence data.
		boolean isStructured = structures != null ? structures.getStructureCount()>0 : false;
		
		//Per Molecule -Element
		for (int i = 0; i < 1; i++)
		{			
			// The loop body runs once. createMolecule returns its sequence element, so seq-data
			// and structure become children of that element, and that element is what the root
			// receives.
			Element molecule = createMolecule(sequence, doc, moleculeType, new Date());
			
			// Append data to the molecule element					
			appendSeqData(sequence, doc, molecule);				
			root.appendChild(molecule);
	
			// Insert structure and model information.
			if(isStructured)
			{
				// Only the first structure is exported; any others are skipped.
				RnaStructure structure = structures.getStructure(0);
						
				// appendHelices reads this array by base index, treating -1 as unpaired, so it
				// needs at least one entry per base.
				int[] pairs = structure.getPairing();
				int energy = structure.getEnergy();
			
				//Create RNAML-specific elements
				Element structureEl = doc.createElementNS(null,"structure");
				structureEl.setAttributeNS(null,"analysis-ids","Example Software");
				molecule.appendChild(structureEl);
				Element model = doc.createElementNS(null,"model");
        		model.setAttributeNS(null,"id","Secondary Structure Prediction");
         		structureEl.appendChild(model);
				
		 		// Add model information to model
				appendModelInfo(sequence, doc, model, energy);		
				appendHelices(sequence, doc, model, pairs);
			}				
		}
		
		// Use transform to output the DOMSource object model to the Writer
		DOMSource domSource = new DOMSource(doc);
		StreamResult streamResult = new StreamResult(pw);
		Transformer tf = TransformerFactory.newInstance().newTransformer();
		// Sets the declared encoding, the DTD system id and indented output for the serialized
		// XML.
		tf.setOutputProperty(OutputKeys.ENCODING,"ISO-8859-1");
		tf.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,"http://www-lbit.iro.umontreal.ca/rnaml/current/rnaml.dtd");
		tf.setOutputProperty(OutputKeys.INDENT,"yes");
		tf.transform(domSource, streamResult);	
	}

	/**
	 * Scans the pairing array from the 5' end. At a base paired with a later partner, it walks
	 * inward and ends the helix at the first position where either the inner 5' base or its mirror
	 * on the 3' side is unpaired. It records the 0-based start, end and length, then resumes from
	 * that position. For pairs [7,6,-1,-1,-1,-1,1,0], base 0 pairs with 7 and fiveIn 1 passes.
	 * fiveIn 2 is unpaired, giving a helix 0–7 of length 2, and the scan resumes at 2.
	 */
	private static void appendHelices(Sequence sequence, Document doc, Element parent, int[] pairs)
	{		
		Element strAnnot = doc.createElementNS(null, "str-annotation");
    	parent.appendChild(strAnnot);
    	
    	//Helix variables.
    	int lastPair5P = -1;
    	int lastPair3P = -1;
		int length = 0;
		
		for (int five = 0; (five < sequence.getLength()); )
    	{			
			//ith base is paired with jth base, where j>i
			if (pairs[five] > five)
			{
				int lastPairBase = five;
				int three = pairs[five];
				
				//Walk inwards from both ends of the pair
				int fiveIn = five+1;
				
				while (fiveIn < three)
				{
					//The helix ends at the first unpaired base on either side.
					if ((pairs[fiveIn] == -1) || (pairs[three+five-fiveIn] == -1) )
					{
						Element e = createHelix(five, three, fiveIn - five, strAnnot, doc);										
						strAnnot.appendChild(e);
						five = fiveIn;
						break;
					}
					fiveIn++;
				}
				continue;
			}
			five++;
		}			
	}
	
	/**
	 * Wraps the 5' position, 3' position and helix length in a helix element; positions are
	 * written as passed in, 0-based.
	 */
	private static Element createHelix(int five, int three, int length, Element strAnnot, Document doc)
	{		
		//Set up base pair
		Element helix = doc.createElementNS(null, "helix");
						
    	Element e_five = createBaseId(five, doc, "base-id-5p");
		helix.appendChild(e_five);
						
		Element e_three = createBaseId(three, doc, "base-id-3p");
		helix.appendChild(e_three);
											
		//Length
		Element e_length = doc.createElementNS(null, "length");
		Node length_element = doc.createTextNode(null);	
		length_element.setNodeValue(String.valueOf(length));
		
		e_length.appendChild(length_element);
		helix.appendChild(e_length);
		
		return helix;	
	}

	/**
	 * Nests the position text as tag, then base-id, then position, with tag naming the 5' or 3'
	 * end.
	 */
	private static Element createBaseId(int base, Document doc, String tag)
	{		
    	Element base_id_ptr = doc.createElementNS(null, tag);		
		Element base_id = doc.createElementNS(null, "base-id");
		Element position = doc.createElementNS(null, "position");			
		Node base_text = doc.createTextNode(null);	
		base_text.setNodeValue(String.valueOf(base));
		
		position.appendChild(base_text);
		base_id.appendChild(position);
		base_id_ptr.appendChild(base_id);
		return base_id_ptr;
	}
	
	private static void appendSeqData(Sequence sequence, Document doc, Element moleculeEl)
	throws PersistenceException
	{
		Element seqdata = doc.createElementNS(null,"seq-data");
			
		Node seqText = doc.createTextNode(null);						
		// The whole residue string goes into a single text node.
		seqText.setNodeValue(sequence.getString());
			
		seqdata.appendChild(seqText);
		moleculeEl.appendChild(seqdata);
	}

	private static void appendModelInfo(Sequence sequence, Document doc, Element modelEl, double energy)
	throws PersistenceException
	{
		Element modelinfo = doc.createElementNS(null, "model-info");
		Element free_energy = doc.createElementNS(null, "free-energy");
		Node en_text = doc.createTextNode(null);
		// The energy is divided by 10.0, so -123 is written as -12.3.
		en_text.setNodeValue(String.valueOf(energy / 10.0));
		free_energy.appendChild(en_text);
		
		modelinfo.appendChild(free_energy);
		modelEl.appendChild(modelinfo);
	}
	
	/**
	 * Puts the date text as id and the molecule type as TYPE on the molecule element. Then builds
	 * a sequence child with strand "1" and circular "true" only for a non-linear sequence. The
	 * caller receives that sequence element, not the molecule element.
	 */
	private static Element createMolecule(Sequence sequence, Document doc, String moleculeType, Date date)
	throws PersistenceException
	{		
		//Element for molecule
        Element molecule = doc.createElementNS(null,"molecule");
		String circular;
					
		try 
		{	
			molecule.setAttributeNS(null,"id",date.toString());						
			molecule.setAttributeNS(null,"TYPE",moleculeType);
		
			//Check if the sequence is circular, if so the string attribute 'circular' = true, else false
			circular = sequence.isLinear() ? "false" : "true";
		} 
		catch(PersistenceException e)
		{
			throw ioOf(e);
		}
		
		Element e_sequence = doc.createElementNS(null,"sequence");		
		e_sequence.setAttributeNS(null,"circular",circular);
		e_sequence.setAttributeNS(null,"strand","1");
		molecule.appendChild(e_sequence);
        return e_sequence;
	}

	/**
	 * Returns its argument unchanged, so throw ioOf(e) rethrows the caught exception itself.
	 */
	private static <T extends Exception> T ioOf(T exception) {
		return exception;
	}
}
