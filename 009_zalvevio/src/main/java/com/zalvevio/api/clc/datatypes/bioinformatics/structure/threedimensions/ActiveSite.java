package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.macromolecule.ActiveSiteValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * An active site of a molecule: a set of residues that are grouped
 * together.<p/>
 *
 * The active site is a parent of the ordered ArrayList of site residue id's
 * which constitutes the actual list of residues.
 */
public class ActiveSite extends StructureNode implements Replaceable, PseudoParent {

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
                        key = 91;
                        break;
                    case 1:
                        key = 11;
                        break;
                    case 2:
                        key = 75;
                        break;
                    case 3:
                        key = 17;
                        break;
                    default:
                        key = 13;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            MESSAGES[i] = new String(chars).intern();
        }
    }

    /**
     * The ArrayList contains the entire list of site residue id's.
     */

    private ArrayList siteResidueIds  = new ArrayList();

    public ActiveSite() {
        super();
    }

    /**
     * The standard constructor for the active site.
     */

    public ActiveSite(Molecule parent, String id) {
        super(parent, id, 6);
        description = "";
        nodesWithAppearance = new ArrayList();
        children = new HashMap();

        // One child map per node type
        childrenByType = new HashMap[10];
        for (int i = 0; i < 10; i++) {
            childrenByType[i] = new HashMap();
        }
    }

    /**
     * When called on Active Sites this returns the site residue ids
     * (special one-way links). What gets returned is the id's
     * of the site residues plus a type.
     */

    public ArrayList getChildIds() {
        return siteResidueIds;
    }

    /**
     * Adds a child node; an invalid structure tree is reported as an
     * IllegalStateException.
     */

    public void addChild(StructureNode node) {
        try {
            super.addChild(node);
        } catch (InvalidStructureTreeException e) {
            throw new IllegalStateException(MESSAGES[6]);
        }
    }

    /**
     * Active sites has a pseudochild called site residue id's, which is a
     * normal ArrayList with a 1:1 relation between the NodeCollection and
     * its id/type pair.
     */

    public void addPseudoChild(NodeCollection nc) {

        // Adds the site residue node as a normal child
        // and adds this active site node to the list of
        // active sites in the NodeCollection
        addChild(nc);
        nc.addActiveSite(this);

        // Adds the id/type pair.
        Object[] t = new Object[2];
        t[0] = nc.getId();
        t[1] = new Integer(nc.getType());
        if (!siteResidueIds.contains(t)) siteResidueIds.add(t);

    }

    public Object writeReplace()
    throws ObjectStreamException {

        // Packs the corresponding value-type
        ActiveSiteValue p = new ActiveSiteValue();

        p.type    = type;
        p.id      = id;
        p.description            = description;
        p.app     = app;
        p.siteResidueIds   = siteResidueIds;

        return p;

    }

    public void restoreState(Object obj)
    throws ObjectStreamException {

        ActiveSiteValue p = (ActiveSiteValue) obj;

        type   = p.type;
        id     = p.id;
        description           = p.description;
        app    = (NodeAppearance) p.app;

        siteResidueIds = p.siteResidueIds;
        nodesWithAppearance = new ArrayList();
        children = new HashMap();
        childrenByType      = initializeChildrenByType();

    }

    public String toString() {

        StringBuffer s     = new StringBuffer();
        ArrayList v = new ArrayList();

        // Build your list of strings
        // to output at the end.
        s.append(MESSAGES[3]);

        if (description!=null) v.add(description);
        if (children!=null)    v.add(children.size() + MESSAGES[4]);

        s.append(commaSeparate(v));
        s.append("");

        return s.toString();

    }

    /**
     * Builds a text tree branch with an option of extracting all child
     * nodes and their id's. Note that the ready-made toString()
     * for this object does not return child ids.
     */

    public String makeText(String indent, boolean getChildren) {

        StringBuffer s = new StringBuffer();

        s.append(indent + MESSAGES[5]);
        if (description!=null)
        s.append(indent + indent + description + '\n');
        if (children!=null)
        s.append(indent + indent + children.size() + MESSAGES[4]);

        if (getChildren)
        for (StructureNode node : (Collection<StructureNode>) children.values())
        s.append(indent + indent +
        ((NodeCollection) node).getShortName() +
        node.getSeqNum() + '\n');

        return s.toString();

    }

    public void verify()
    throws StructureException {
        if (parent==null) throw new StructureException(MESSAGES[1]);
        if ((children==null) || (children.size()<1))   throw new StructureException(MESSAGES[2]);
        if (siteResidueIds.size()<1) throw new StructureException(MESSAGES[2]);
        if (getType()!=6) throw new StructureException(MESSAGES[0]);
    }

}
