package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.TorsionNodeValue;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A node in the {@link TorsionTree}. A node consists of
 * the following:<br>
 * <ul>
 * <li> A parent {@code TorsionNode}, unless this is the root node.</li>
 * <li> An ordered {@link List} of child nodes, if any.</li>
 * <li> A {@code int} array of indices of the atoms in the node, not counting child nodes.</li>
 * <li> An atom index {@code bondedAtom} of the atom in this node which is bonded to {@code parentBondedAtom}.</li>
 * <li> An atom index {@code parentBondedAtom} of the atom in the parent node which is bonded to {@code bondedAtom}.</li>
 * </ul>
 * 
 * <b>How to do traversal</b>:
 * When rotating about the bond between {@code parentBondedAtom} and {@code bondedAtom}, the atoms to move are:
 * <ol>
 * <li>The {@link #atomList} of the tree node under consideration.</li>
 * <li>The {@link #atomList} of all nodes below the node, recursively. Those nodes are rotated by the same transformation matrix.</li>
 * </ol>
 */
public class TorsionNode implements Replaceable {
    
    private TorsionNode parent;
    private List<TorsionNode> children;
    private int[] atomList; //ids to change coordinates of
    private int angleIndex; //index of this node among the tree's torsions, -1 for the root
    private int bondedAtom; //Identifies the bond to use to rotate downwards
    private int parentBondedAtom; // Identifies the bond to use to rotate downwards
    private static final long serialVersionUID = 1;    
    
    /**
     * angleIndex is taken from the argument; the bond atoms stay -1 until setBondedAtom and
     * setParentBondedAtom are called.
     */
    TorsionNode(TorsionNode parent, int[] atomIds, int angleIndex) {        
        this.angleIndex = -1;
        this.bondedAtom = -1;
        this.parentBondedAtom = -1;
        this.children = new ArrayList<TorsionNode>();
        this.parent = parent;
        this.atomList = atomIds;
        this.angleIndex = angleIndex;
    }

    /**
     * parent and atomList stay null here until restoreState fills them in.
     */
    public TorsionNode() {        
        this.angleIndex = -1;
        this.bondedAtom = -1;
        this.parentBondedAtom = -1;
        this.children = new ArrayList<TorsionNode>();
    }

    public TorsionNode getParent() {
        return parent;
    }

    public List<TorsionNode> getChildren() {
        return children;
    }

    /**
     * Get the index of the bonded atom in the parent node.
     * 
     * @return the atom index in the parent node, or -1 if not set
     */
    public int getParentBondedAtom() {
        return parentBondedAtom;
    }
    
    /**
     * Get index of the atom in this node bonded to the parent bonded atom.
     * @return the atom index, or -1 if not set
     */
    public int getBondedAtom() {
        return bondedAtom;
    }

    /**
     * 
     * @return the angle index of this node
     */
    public int getAngleIndex() {
        return angleIndex;
    }

    /**
     * 
     * @return the atom list
     */
    public int[] getAtomList() {
        return atomList;
    }
    
    /**
     * Locate the flexible bond indicated by this torsion node in a list of bonds.
     * @param bonds the bonds to search
     * @return the index of this bond in {@code bonds}, or {@code -1} if not found.
     */
    public int getFlexibleBondIndex(List<Bond> bonds){
        // The root node keeps both bond atoms at -1, so it never matches a bond.
        if(bondedAtom == -1 || parentBondedAtom == -1){
            return -1;
        }
        for (int i = 0; i < bonds.size(); i++) {
            // A Bond may list its atoms in either order, so both orientations are accepted.
            if((bondedAtom == bonds.get(i).getAtom1().getIndex() && parentBondedAtom == bonds.get(i).getAtom2().getIndex()) 
                    || (bondedAtom ==  bonds.get(i).getAtom2().getIndex() && parentBondedAtom == bonds.get(i).getAtom1().getIndex())){
                return i;
            }
        }
        return -1;
    }

    /**
     * Set index of the atom in the parent node bonded to this node.
     * @param parentAtom 
     */
    public void setParentBondedAtom(int parentAtom) {
        this.parentBondedAtom = parentAtom;
    }

    /**
     * Set index of the atom bonded to the parent.
     * @param bondedAtom 
     */
    public void setBondedAtom(int bondedAtom) {
        this.bondedAtom = bondedAtom;
    }
    
    /**
     * Get all atoms as indices recursively
     * @return the result
     */
    public List<Integer> getAtomsForNodeRecursively(){
        List<Integer> list = new ArrayList<Integer>();
        getAtomsForNodeRecursively(list,null);
        return list;
    }
    
    /**
     * 
     * @param list
     * @param stopAtThisNode The function stops the traversal at this node
     */
    public void getAtomsForNodeRecursively(List<Integer> list,TorsionNode stopAtThisNode){
        // The stop node is skipped together with its whole subtree. A null stop node never
        // matches, so every node below this one is collected, each node's own atoms before its
        // children's.
        if(stopAtThisNode==this) return;
        for (int i : atomList) {
            list.add(i);
        }
        for (TorsionNode n : children) {
            n.getAtomsForNodeRecursively(list, stopAtThisNode);
        }
    }
    
    /**
     * Get number of atoms in this node and its descendants.
     * @param stopAtThisNode The function stops the traversal at this node
     * @return the atom count
     */
    public int getAtomCountRecursively(TorsionNode stopAtThisNode){
        // Uses the same stop rule as getAtomsForNodeRecursively. For example, with stopAtThisNode
        // == this the count is 0.
        if(stopAtThisNode==this) return 0;
        int count = atomList.length;
        for (TorsionNode n : children) {
            count+= n.getAtomCountRecursively(stopAtThisNode);
        }
        return count;
    }
    
    /**
     * Debug method. Indented by depth, lists the angleIndex, atomList,
     * the angleIndex of each child node and the flexible bond.
     */
    @Override
    public String toString() {
        TorsionNode p = parent;
        StringBuilder buf = new StringBuilder();
        // Indents by one space per ancestor, so the root has no indent.
        for ( ; p != null; p = p.parent) {
            buf.append(" ");
        }
        String s = buf.toString();
        StringBuilder buf2 = new StringBuilder();
        if (children != null) {
            for (TorsionNode tn : children) {
                buf2.append(tn.angleIndex+" ");
            }
        }
        String c = buf2.toString();
        return s+"Angleindex: "+angleIndex+" Atoms: "+Arrays.toString(atomList) + " Children: "+c+" Bond: "+parentBondedAtom+"->"+bondedAtom;
    }

    /**
     * The {@link Bond} representing the flexible bond of this node, if any.
     */
    public Bond getFlexibleBond(Molecule m) {
        // The root has no parent bond, so it yields null.
        if (bondedAtom == -1 || parentBondedAtom == -1) {
            return null;
        }
        return m.getBondBetween(bondedAtom, parentBondedAtom);
    }

    /**
     * Does this torsion tree node contain this atom?
     * @param a The atom to look for
     * @return True if the node contains the atom
     */
    public boolean contains(Atom a) {
        int id = a.getIndex();
        for (int i=0; i<atomList.length; i++) {
            if (atomList[i]==id) return true;
        }
        return false;        
    }

    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        TorsionNodeValue t = (TorsionNodeValue) obj;
        this.atomList = t.atomList;
        this.angleIndex = t.angleIndex;
        this.bondedAtom = t.bondedAtom;
        this.parentBondedAtom = t.parentBondedAtom;
        // writeReplace stores no parent, so each child gets its parent back here. Each child has
        // already been restored and has set the parents of its own children.
        this.children = (List)t.children;
        for (TorsionNode tn : children) {
            tn.parent = this;
        }
    }
    
    @Override
    public Object writeReplace() throws ObjectStreamException {
        TorsionNodeValue t = new TorsionNodeValue();
        t.atomList = this.atomList;
        t.angleIndex = this.angleIndex;
        t.bondedAtom = this.bondedAtom;
        t.parentBondedAtom = this.parentBondedAtom;
        // The same list object is stored, not a copy.
        t.children = this.children;
        return t;
    }

}
