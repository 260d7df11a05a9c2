/*
 * Represents a bond between two residues as a structure node of type 9. It adds symmetry
 * operators, atom names and alternate locations to the residue fields kept by AbstractLinkage. For
 * serialization, writeReplace copies the fields into a LinkageValue, and restoreState copies them
 * back and rebuilds the children map, nodesWithAppearance and childrenByType, which the value does
 * not carry. Children are recorded twice: addChild hands the node to the superclass and also
 * appends its id and type to childIds. childIds is the record that gets serialized and returned by
 * getChildIds. toString and verify take their text from the three-entry STRINGS table, which the
 * static initializer fills once.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.macromolecule.LinkageValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashMap;

 public class Linkage
    extends AbstractLinkage
    implements Replaceable
{

    private String fromSymOp;

    private String toSymOp;

    /**
     * Each entry is an Object[] of {String id, Integer type}, appended by addChild. Because of
     * this initializer, both constructors start with an empty list. restoreState later swaps it
     * for the list held in the LinkageValue.
     */
    private ArrayList childIds = new ArrayList();

    /**
     * Index 0 holds the verify failure message, and indexes 1 and 2 are the separators used by
     * toString.
     */
    private static final String[] STRINGS;

    // Decodes the message table used by toString and verify.
    static
    {
        // One slot per message. Each pass of the decode loop fills one slot, and target always
        // points back at this same array.
        String[] table = new String[3];
        String[] target = table;
        int slot = 0;
        String encoded = "";
        // The starting value -1 sends the first finished pass to the default branch, which stores
        // slot 0. Step 0 then stores slot 1, and step 1 stores slot 2 and ends the loop.
        int nextStep = -1;
        decode: while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            if (length <= 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        // Each char is XORed with one of five keys, picked by its position modulo
                        // 5.
                        switch (pos % 5) {
                            case 0:
                                key = 101;
                                break;
                            case 1:
                                key = 115;
                                break;
                            case 2:
                                key = 78;
                                break;
                            case 3:
                                key = 94;
                                break;
                            default:
                                key = 80;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    phase = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    String decoded = new String(buffer).intern();
                    int end = limit;
                    switch (step) {
                        case 0:
                            target[slot] = decoded;
                            target = table;
                            slot = 2;
                            encoded = "";
                            nextStep = 1;
                            continue decode;
                        case 1:
                            target[slot] = decoded;
                            // STRINGS is assigned only here, after all three slots are set, so
                            // nothing reads a partly filled table.
                            STRINGS = table;
                            break decode;
                        default:
                            target[slot] = decoded;
                            target = table;
                            slot = 1;
                            encoded = "";
                            nextStep = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }

    /**
     * Passes the fixed type 9 and the residue and chain fields to AbstractLinkage, then stores the
     * atom, alt-loc and symmetry fields itself. It also creates the same three child containers
     * that restoreState rebuilds, so both paths leave the node in the same shape.
     */
    public Linkage( final String id,
                    final String bondType,
                    final String spanString,
                    final String fromRes,
                    final String fromChain,
                    final String fromIns,
                    final String toRes,
                    final String fromSymOp,
                    final String toSymOp,
                    final String fromAtomName,
                    final String toAtomName,
                    final String fromAltLoc,
                    final String toAltLoc,
                    final String toChain,
                    final String toIns, StructureNode fromNode, StructureNode toNode)

    {
        super( id,9,bondType,spanString,fromRes, fromChain, fromIns,
               toRes, toChain, toIns);
        this.fromSymOp = fromSymOp;
        this.toSymOp = toSymOp;
        this.fromAtomName = fromAtomName;
        this.toAtomName = toAtomName;
        this.fromAltLoc = fromAltLoc;
        this.toAltLoc = toAltLoc;
        nodesWithAppearance = new ArrayList();
        children = new HashMap();
        childrenByType = initializeChildrenByType();
    }

    /**
     * Only childIds is set here, through its field initializer. The child containers get created
     * when restoreState runs.
     */
    public Linkage()
    {
        super();
    }

    /**
     * Includes the node itself and the child id
     */
    @Override
    public void addChild( final StructureNode child) throws InvalidStructureTreeException
    {
        // The superclass call comes first. If it throws InvalidStructureTreeException, childIds is
        // left unchanged, so the two child records stay in step.
        super.addChild( child );
        final String childId = child.getId();
        // The type is boxed next to the id, for example a child with id "n5" and type 3 appends
        // {"n5", 3}.
        childIds.add( new Object[]{childId,new Integer(child.getType())});
    }

    @Override
    public Object writeReplace() throws ObjectStreamException
    {
        LinkageValue v = new LinkageValue();
        v.type = type;
        v.id = id;
        v.description = description;
        v.app = app;
        // This assigns the list by reference, so the value shares this node's childIds list.
        v.childIds = childIds;
        v.fromRes = this.fromRes;
        v.fromChain = this.fromChain;
        v.fromIns = this.fromIns;
        v.toRes = this.toRes;
        v.toChain = this.toChain;
        v.toIns = this.toIns;
        v.fromAtomName = this.fromAtomName;
        v.toAtomName = this.toAtomName;
        v.fromAltLoc = this.fromAltLoc;
        v.toAltLoc = this.toAltLoc;
        v.fromResId = this.fromResId;
        v.toResId = this.toResId;
        v.fromSymOp = this.fromSymOp;
        v.toSymOp = this.toSymOp;
        return v;
    }

    @Override
    public void restoreState( Object o) throws ObjectStreamException
    {
        // Throws ClassCastException if o is not a LinkageValue.
        LinkageValue v = (LinkageValue)o;
        this.type = v.type;
        this.id = v.id;
        this.description = v.description;
        this.app = (NodeAppearance)v.app;
        this.fromRes = v.fromRes;
        this.fromChain = v.fromChain;
        this.fromIns = v.fromIns;
        this.toRes = v.toRes;
        this.toChain = v.toChain;
        this.toIns = v.toIns;
        this.fromAtomName = v.fromAtomName;
        this.toAtomName = v.toAtomName;
        this.fromAltLoc = v.fromAltLoc;
        this.toAltLoc = v.toAltLoc;
        this.fromResId = v.fromResId;
        this.toResId = v.toResId;
        this.childIds = v.childIds;
        this.fromSymOp = v.fromSymOp;
        this.toSymOp = v.toSymOp;

        // Only the child ids were serialized, so the children map starts empty even though
        // childIds is filled in again.
        this.children = new HashMap();
        this.nodesWithAppearance = new ArrayList();
        this.childrenByType = initializeChildrenByType();
    }

    @Override
    public String getFromAtomName()
    {
        return fromAtomName;
    }

    @Override
    public String getToAtomName()
    {
        return toAtomName;
    }

    public String getFromSymOp()
    {
        return fromSymOp;
    }

    public String getToSymOp()
    {
        return toSymOp;
    }

    public String getFromAltLoc()
    {
        return fromAltLoc;
    }

    public String getToAltLoc()
    {
        return toAltLoc;
    }

    @Override
    public String toString()
    {
        // The from and to residue ids are joined with two fixed separators, and a null id prints
        // as "null".
        return STRINGS[1]+fromResId+STRINGS[2]+toResId;
    }

    @Override
    public String makeText( final String prefix, final boolean includeDescription)
    {
        // The prefix goes in front of the toString text, so makeText adds nothing beyond that one
        // line.
        return prefix+toString();
    }

    @Override
    public ArrayList getChildIds()
    {
        return childIds;
    }

    @Override
    public void verify() throws StructureException
    {
        super.verify();
        // Runs after the superclass checks have passed, and rejects any type other than 9 with
        // message STRINGS[0].
        if( getType() != 9 )
        {
            throw new StructureException( STRINGS[0] );
        }

    }

}
