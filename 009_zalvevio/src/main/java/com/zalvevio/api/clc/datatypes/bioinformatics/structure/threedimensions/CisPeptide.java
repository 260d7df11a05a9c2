/*
 * Stores a cis-peptide link between two residues as a node of the structure tree, adding the model
 * name and angle to the link data kept by AbstractLinkage. The constructor gives the superclass
 * node type 8, and verify later demands that type and a shared chain. Children added through
 * addChild are also recorded as id and type pairs in childIds. writeReplace ships those pairs in a
 * CisPeptideValue instead of the child nodes, so after restoreState the node has an empty children
 * map but still knows its children's ids.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.macromolecule.CisPeptideValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *  This class contains data about a cis-peptide in a macromolecular structure: the model it belongs to
 *  and its angle.
 */
public class CisPeptide extends AbstractLinkage implements Replaceable {

    private String model;
    private float angle;
    /**
     * Each entry is an Object array holding a child's id and its type as an Integer, kept in the
     * order the children were added.
     */
    private ArrayList childIds = new ArrayList();
    /**
     * Texts for toString and the verify error messages, filled once by the static block below.
     */
    private static final String[] stringTable;

    static {
        String[] encoded = {"", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            // the first character is decoded before the length is checked
            do {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 109;
                        break;
                    case 1:
                        mask = 23;
                        break;
                    case 2:
                        mask = 14;
                        break;
                    case 3:
                        mask = 79;
                        break;
                    default:
                        mask = 58;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            } while (position < chars.length);
            decoded[index] = new String(chars).intern();
        }
        stringTable = decoded;
    }

    /**
     * Type 8 passed to the superclass is the value verify checks for; the children map and the
     * type index are built here because the no-argument constructor does not build them.
     */
    public CisPeptide(String fromResId, String fromResName, String fromResChain, String fromResIns, String toResId, String toResName, String toResChain, String model, float angle, String fromAtomId, String toAtomId) {
        super(fromResId, 8, fromResName, fromResChain, fromResIns, toResId, toResName, toResChain, fromAtomId, toAtomId);
        this.model = model;
        this.angle = angle;
        this.nodesWithAppearance = new ArrayList();
        this.children = new HashMap();
        this.childrenByType = initializeChildrenByType();
    }

    public CisPeptide() {
    }

    /**
     * Add a new child to this node/chain.
     * @param aChild the StructureNode that is to be added
     */
    public void addChild(StructureNode aChild) throws InvalidStructureTreeException {
        super.addChild(aChild);
        // Recorded only after super.addChild returns, so a child the superclass refuses with an
        // exception never appears in childIds.
        this.childIds.add(new Object[]{aChild.getId(), new Integer(aChild.getType())});

    }

    /**
     * Returns the node's own list, so changes made by a caller alter what writeReplace serializes.
     */
    public ArrayList getChildIds() {
        return this.childIds;
    }

    /**
     * The child nodes themselves are not copied; childIds alone carries them, which is why
     * restoreState starts from an empty children map.
     */
    public Object writeReplace() throws ObjectStreamException {
        CisPeptideValue value = new CisPeptideValue();
        value.type = this.type;
        value.id = this.id;
        value.description = this.description;
        value.app = this.app;
        value.childIds = this.childIds;
        value.fromRes = this.fromRes;
        value.fromChain = this.fromChain;
        value.fromIns = this.fromIns;
        value.toRes = this.toRes;
        value.toChain = this.toChain;
        value.toIns = this.toIns;
        value.fromAtomName = this.fromAtomName;
        value.toAtomName = this.toAtomName;
        value.fromAltLoc = this.fromAltLoc;
        value.toAltLoc = this.toAltLoc;
        value.fromResId = this.fromResId;
        value.toResId = this.toResId;
        value.model = this.model;
        value.angle = this.angle;
        return value;
    }

    /**
     * Restores the data of this object using the given state.
     */
    public void restoreState(Object state) throws ObjectStreamException {
        CisPeptideValue value = (CisPeptideValue) state;
        this.type = value.type;
        this.id = value.id;
        this.description = value.description;
        this.app = (NodeAppearance) value.app;
        this.childIds = value.childIds;
        this.fromRes = value.fromRes;
        this.fromChain = value.fromChain;
        this.fromIns = value.fromIns;
        this.toRes = value.toRes;
        this.toChain = value.toChain;
        this.toIns = value.toIns;
        this.fromAtomName = value.fromAtomName;
        this.toAtomName = value.toAtomName;
        this.fromAltLoc = value.fromAltLoc;
        this.toAltLoc = value.toAltLoc;
        this.fromResId = value.fromResId;
        this.toResId = value.toResId;
        this.model = value.model;
        this.angle = value.angle;

        // These containers are not part of the serialized value, so they are recreated here;
        // without this a restored node would hold null in their place.
        this.nodesWithAppearance = new ArrayList();
        this.children = new HashMap();
        this.childrenByType = initializeChildrenByType();
    }

    /**
     * Returns a text describing the residues, the model and the angle of the cis-peptide.
     */
    public String toString() {
        // Joins the from residue id, the to residue id, the model and the angle in that order,
        // separated by texts from stringTable.
        return stringTable[4] + fromResId + stringTable[3] + toResId + stringTable[2] + this.model + stringTable[5] + this.angle;
    }

    public String makeText(String indentString, boolean printLargeHeaders) {
        return indentString + this.toString();
    }

    public String getModel() {
        return model;
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Checks that both residues are on the same chain and that the node type is correct.
     */
    public void verify() throws StructureException {
        try {
            // Superclass checks run first, so their errors are reported before the chain and type
            // checks here.
            super.verify();
            // For example, a link from chain A to chain B fails here even if the residues and type
            // are otherwise valid.
            if (!(this.fromChain.equals(this.toChain))) {
                throw new StructureException(stringTable[1]);
            }
            // Any type other than the 8 set by the constructor means the node was built or
            // restored as something else.
            if (this.getType() != 8) {
                throw new StructureException(stringTable[0]);
            }
        } catch (StructureException e) {
            throw e;
        }
    }
}
