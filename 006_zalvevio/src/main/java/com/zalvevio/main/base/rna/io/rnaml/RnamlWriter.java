/*
 * Builds an RNAML document in memory with the DOM API and serializes it to a stream. writeRNAML
 * creates the rnaml root and attaches a sequence element carrying the bases. When the sequence has
 * stored structures, it also adds the first one as a structure model holding its free energy and a
 * list of helices. createStructureAnnotationData derives those helices by scanning the pairing
 * array, and the other helpers each build one small element subtree.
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

public final class RnamlWriter {

    private RnamlWriter() {
    }

    public static void writeRNAML(Sequence seq, BufferedOutputStream stream, String alphabetType) throws ParserConfigurationException, TransformerException, PersistenceException {

        // The serializer writes through this PrintWriter over the caller's stream; closing the
        // stream is left to the caller.
        PrintWriter out = new PrintWriter(stream);

        Document xmldoc = null;
        // create a document to operate on
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        builder = factory.newDocumentBuilder();
        DOMImplementation impl = builder.getDOMImplementation();
        // The document is created with no namespace and no doctype; the doctype system id is set
        // on the serializer instead.
        xmldoc = impl.createDocument(null, "rnaml", null);
        // get the root element
        Element root = xmldoc.getDocumentElement();

        // Only the first structure is written
        RnaStructures structures = RnaStructures.getStructures(seq);
        boolean hasStructures = (structures != null && structures.getStructureCount() > 0);
        // Runs exactly once, and the element built in it becomes the single child of the root.
        for (int i = 0; i < 1; i++) {
            // createMoleculeId returns the inner sequence element. That element receives the
            // sequence data, is appended to the root and later receives the structure.
            Element mol = createMoleculeId(seq, xmldoc, alphabetType, new Date());
            // Create sequence data
            createSequenceData(seq, xmldoc, mol);
            // append the parts of the molecule in the correct order
            root.appendChild(mol);

            if (hasStructures) {
                RnaStructure structure = structures.getStructure(0);
                // Pairing array indexed by 0-based position. The scan below reads -1 as unpaired
                // and any other value as the partner's position.
                int[] foldingArray = structure.getPairing();
                int energy = structure.getEnergy();

                Element strAnalysis = xmldoc.createElementNS(null, "structure");
                strAnalysis.setAttributeNS(null, "analysis-ids", "CLC bio");
                mol.appendChild(strAnalysis);
                Element model = xmldoc.createElementNS(null, "model");
                model.setAttributeNS(null, "id", "Secondary Structure Prediction");
                strAnalysis.appendChild(model);

                createEnergyData(seq, xmldoc, model, energy);
                createStructureAnnotationData(seq, xmldoc, model, foldingArray);
            }
        }
        DOMSource domSource = new DOMSource(xmldoc);
        StreamResult streamResult = new StreamResult(out);
        // we use the identity transformer (null transformer).
        TransformerFactory tf = TransformerFactory.newInstance();
        // The identity transformer copies the DOM unchanged and only applies the output properties
        // set below: declared encoding, doctype system id and indentation.
        javax.xml.transform.Transformer serializer = tf.newTransformer();
        serializer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
        serializer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://www-lbit.iro.umontreal.ca/rnaml/current/rnaml.dtd");
        serializer.setOutputProperty(OutputKeys.INDENT, "yes");
        serializer.transform(domSource, streamResult);
    }

    /**
     * Scans the pairing array from left to right. At a position i paired with a later position, it
     * walks inward from i, checking each 5' position and its mirror on the 3' side, until either
     * one is unpaired; the count so far is the helix length. For example, pairing
     * [9,8,-1,-1,-1,-1,-1,-1,1,0] gives one helix from 0 to 9 of length 2, and scanning resumes at
     * 2. Positions are written 0-based.
     */
    private static void createStructureAnnotationData(Sequence seq, Document xmldoc, Element model, int[] foldingArray) {
        Element strAnn = xmldoc.createElementNS(null, "str-annotation");
        model.appendChild(strAnn);

        int startPair5 = -1, startPair3 = -1, length = 0;

        int i = 0;
        while (i < seq.getLength()) {

            if ((foldingArray[i] > i)) {
                startPair5 = i;
                startPair3 = foldingArray[i];

                for (int j = i + 1; j < startPair3; j++) {

                    int iPair5 = foldingArray[j];
                    // Mirror of j within the span, so j = i+1 checks the base just inside the 3'
                    // end.
                    int iPair3 = foldingArray[startPair5 + startPair3 - j];

                    if (iPair5 == -1 || iPair3 == -1) {
                        length = j - startPair5;
                        strAnn.appendChild(createHelixPart(startPair5, startPair3, length, strAnn, xmldoc));
                        // Scanning resumes at the unpaired position rather than after the closing
                        // base, so helices nested inside the loop are still examined.
                        i = j;
                        break;
                    }
                }
                // re-examine the position where the helix ended
                continue;
            }
            // Unpaired positions and the 3' ends of pairs, whose partner lies below i, are
            // skipped.
            i++;
        }
    }

    /**
     * Builds a helix element with base-id-5p, base-id-3p and length children in that order. The
     * caller appends the result to the annotation.
     */
    private static Element createHelixPart(int helixStart, int helixEnd, int helixLength, Element strAnn, Document xmldoc) {
        Element helix = xmldoc.createElementNS(null, "helix");
        Element baseID5p = addPositionInfo(helixStart, xmldoc, "base-id-5p");
        helix.appendChild(baseID5p);
        Element baseID3p = addPositionInfo(helixEnd, xmldoc, "base-id-3p");
        helix.appendChild(baseID3p);
        Element length = xmldoc.createElementNS(null, "length");
        Node len = xmldoc.createTextNode(null);
        len.setNodeValue(String.valueOf(helixLength));
        length.appendChild(len);
        helix.appendChild(length);

        return helix;
    }

    /**
     * Wraps a position as type > base-id > position text, for example a base-id-5p element
     * containing position 0.
     */
    private static Element addPositionInfo(int helixStartOrEnd, Document xmldoc, String type) {
        Element baseIDType = xmldoc.createElementNS(null, type);

        Element baseID = xmldoc.createElementNS(null, "base-id");
        Element positionStart = xmldoc.createElementNS(null, "position");
        Node data = xmldoc.createTextNode(null);
        data.setNodeValue(String.valueOf(helixStartOrEnd));
        positionStart.appendChild(data);
        baseID.appendChild(positionStart);
        baseIDType.appendChild(baseID);
        return baseIDType;
    }

    private static void createSequenceData(Sequence seq, Document xmldoc, Element mol) throws PersistenceException {
        Element seqData = xmldoc.createElementNS(null, "seq-data");
        Node data = xmldoc.createTextNode(null);
        // Stores the whole sequence as a single text node.
        data.setNodeValue(seq.getString());
        seqData.appendChild(data);
        mol.appendChild(seqData);
    }

    private static void createEnergyData(Sequence seq, Document xmldoc, Element model, double energy) throws PersistenceException {
        Element modInfo = xmldoc.createElementNS(null, "model-info");
        Element freeEnergy = xmldoc.createElementNS(null, "free-energy");
        Node energyPart = xmldoc.createTextNode(null);
        // Divides the energy by ten with plain Double formatting, so -123 becomes -12.3, unlike
        // the two-decimal CT output.
        energyPart.setNodeValue(String.valueOf(energy / 10.));
        freeEnergy.appendChild(energyPart);
        modInfo.appendChild(freeEnergy);
        model.appendChild(modInfo);
    }

    private static Element createMoleculeId(Sequence seq, Document xmldoc, String type, Date date) throws PersistenceException {
        Element e = xmldoc.createElementNS(null, "molecule");
        // The id attribute is the Date's toString, so it differs between exports made at different
        // times.
        e.setAttributeNS(null, "id", date.toString());

        e.setAttributeNS(null, "TYPE", type);
        // Non-linear sequences are marked circular.
        String isCirc = seq.isLinear() ? "false" : "true";
        Element seqHeader = xmldoc.createElementNS(null, "sequence");
        seqHeader.setAttributeNS(null, "circular", isCirc);
        seqHeader.setAttributeNS(null, "strand", "1");
        e.appendChild(seqHeader);

        // Returns the sequence element, not the molecule element it was appended to.
        return seqHeader;
    }
}
