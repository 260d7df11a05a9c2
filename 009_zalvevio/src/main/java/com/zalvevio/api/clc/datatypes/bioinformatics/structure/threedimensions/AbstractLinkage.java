package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;

/**
 * This class represents a linkage between two residues. It keeps references
 * to its parent Molecule, the two residues and their linkage atoms.
 */
public abstract class AbstractLinkage extends StructureNode implements Replaceable, PseudoParent {

    private static final String[] MESSAGES;

    static {
        // Message strings, stored XOR-encoded
        String[] encoded = {"", "", "", "", "", "", ""};
        MESSAGES = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 78;
                        break;
                    case 1:
                        key = 20;
                        break;
                    case 2:
                        key = 4;
                        break;
                    case 3:
                        key = 121;
                        break;
                    default:
                        key = 107;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            MESSAGES[i] = new String(chars).intern();
        }
    }

    protected String fromRes, fromChain, fromIns, toRes, toChain, toIns,       fromAtomName, toAtomName, fromAltLoc, toAltLoc,        fromResId, toResId;
    protected StructureNode fromNode, toNode;

    public AbstractLinkage() {
        super();
    }
    public abstract Object writeReplace()
    throws ObjectStreamException;
    public abstract void restoreState(Object obj)
    throws ObjectStreamException;


    /**
     * The main constructor.
     *
     * @param parent    The molecule to which this linkage belongs.
     * @param id        The serial number of this linkage.
     * @param fromAtomName The linkage atom from the originating residue.
     * @param fromAltLoc The altloc from the originating linkage atom.
     * @param fromRes   The short name of the residue from which this
     *                  linkage is deparing.
     * @param fromChain The subunit chain of the residue from which this
     *                  linkage is deparing.
     * @param fromIns   The sequence insertion code of the residue from which this
     *                  linkage is deparing.
     * @param toAtomName The linkage atom from the target residue.
     * @param toAltLoc   The altloc from the target linkage atom.
     * @param toRes     The short name of the residue to which this linkage
     *                  is arriving.
     * @param toChain   The subunit chain of the residue to which this
     *                  linkage is arriving.
     * @param toIns     The sequence insertion code of the residue to which
     *                  this linkage is arriving.
     * @param fromResId The id of the amino acid or nucleotide from which this
     *                  linkage is deparing.
     * @param toResId   The id of the amino acid or nucleotide to which this
     *                  linkage is arriving.
     * @param fromNode  The amino acid or nucleotide from which this linkage is
     *                  deparing.
     * @param toNode    The amino acid or nucleotide to which this linkage is
     *                  arriving.
     */

    public AbstractLinkage(StructureNode parent, String id,
    String fromAtomName,
    String fromAltLoc,
    String fromRes,
    String fromChain,
    String fromIns,
    String toAtomName,
    String toAltLoc,
    String toRes,
    String toChain,
    String toIns,
    String fromResId,
    String toResId,
    StructureNode fromNode, StructureNode toNode) {
        super(parent, id, 7);
        this.fromAtomName=fromAtomName;
        this.fromAltLoc = fromAltLoc;
        this.fromRes=fromRes;
        this.fromChain=fromChain;
        this.fromIns=fromIns;
        this.toAtomName = toAtomName;
        this.toAltLoc = toAltLoc;
        this.toRes=toRes;
        this.toChain=toChain;
        this.toIns=toIns;
        this.fromResId=fromResId;
        this.toResId=toResId;
        this.fromNode=fromNode;
        this.toNode=toNode;
    }

    /**
     * This is a useful constructor for stupid Linkage objects that just
     * keeps a record of the residues it connects.
     */

    public AbstractLinkage(String id, int type, String fromRes,
    String fromChain, String fromIns, String toRes, String toChain, String toIns, String fromResId, String toResId) {
        super(null, id, type);
        this.fromRes=fromRes;
        this.fromChain=fromChain;
        this.fromIns=fromIns;
        this.toRes=toRes;
        this.toChain=toChain;
        this.toIns=toIns;
        this.fromResId=fromResId;
        this.toResId=toResId;
    }

    /**
     * Gets the short name of the outgoing residue.
     */

    public String getFromRes() {
        return fromRes;
    }

    /**
     * Gets the subunit chain identifier of the outgoing residue.
     */

    public String getFromChain() {
        return fromChain;
    }

    /**
     * Gets the sequence number as an integer.
     */

    public int getFromSeqNum() {
        return fromNode.getSeqNum();
    }

    /**
     * Gets the sequence insertion code of the residue.
     */

    public String getFromIns() {
        return fromIns;
    }

    /**
     * Gets the short name of the incoming residue.
     */

    public String getToRes() {
        return toRes;
    }

    /**
     * Gets the subunit chain identifier of the incoming residue.
     */

    public String getToChain() {
        return toChain;
    }

    /**
     * Gets the sequence number of the incoming residue.
     */

    public int getToSeqNum() {
        return toNode.getSeqNum();
    }

    /**
     * Gets the sequence insertion code of the residue.
     */

    public String getToIns() {
        return toIns;
    }

    /**
     * Gets the id of the outgoing residue.
     */

    public String getFromResId() {
        return fromResId;
    }

    /**
     * Gets the id of the incoming residue.
     */

    public String getToResId() {
        return toResId;
    }

    public String getFromAtomName() {
        return fromAtomName;
    }

    public String getToAtomName() {
        return toAtomName;
    }

        public void setFromRes(NodeCollection nc){
            fromNode=nc;
        }
        public void setToRes(NodeCollection nc){
            toNode=nc;
        }
    public void verify()
    throws StructureException {
        if (this.parent == null) throw new StructureException(MESSAGES[2]);
        Molecule parent = (Molecule) getParent(5);
        Subunit sub1    = (Subunit) (parent.getChild(fromChain));
        Subunit sub2    = (Subunit) (parent.getChild(toChain));
        // first try and find residues with the correct ID, by node type 3 and then type 0
        NodeCollection  a       = (NodeCollection) sub1.getChildRecursive(3      ,                               fromResId);
        if(a==null) a = (NodeCollection) sub1.getChildRecursive(0, fromResId);
        NodeCollection  b       = (NodeCollection) sub2.getChildRecursive(3      ,                               toResId);
        if(b==null) b = (NodeCollection) sub2.getChildRecursive(0, toResId);
        if ((a!=null) && (b!=null)) {

            // Check that getting the correct residue by ID comes up with the
            // correct residues by comparing with the shortname.
            if (!a.getShortName().equalsIgnoreCase(fromRes)) throw new StructureException(MESSAGES[6] + a.getShortName() + MESSAGES[5] + fromRes);
            if (!b.getShortName().equalsIgnoreCase(toRes)) throw new StructureException(MESSAGES[6] + b.getShortName() + MESSAGES[5] + toRes);

            // Check that the residues found by ID are the linked nodes.
            if ((a!=fromNode) || (b!=toNode))
                throw new StructureException(MESSAGES[0] + a + MESSAGES[3] + fromNode + MESSAGES[4] + b + MESSAGES[3] + toNode);

        } else throw new StructureException(MESSAGES[1]);

    }

    public static int count=0;
}
