package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.TorsionTreeValue;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * A torsion tree describes the parts of a molecule which can be moved freely around a single bond.
 * The tree contains nodes of type {@link TorsionNode}.<br>
 * 
 * The root node will always contain the index of the root atom.<br>
 * 
 * Trees are built with the {@code create} methods.
 */
public final class TorsionTree implements Replaceable {
    
    private TorsionNode root;
    /**
     * The non-root {@link TorsionNode}s; the node with angle index {@code i} is stored at position {@code i}.
     */
    private List<TorsionNode> angleToNode = new ArrayList<TorsionNode>();
    private int maxDepth;
    private int rootAtom = -1;
    
    /**
     * Ways to group atoms into torsion tree nodes.<br>
     * 
     * Cycles groupings construct the atom groups by using the cycles of the molecule, i.e. 
     * atoms are grouped together as long as they are on the same cycle, with additional
     * atoms joined depending on the grouping (terminal atoms, hydrogens, non-single bonds).<br>
     * 
     * {@link #RIGID} puts all atoms into a single root node.
     */
    public enum Grouping {
        CYCLES_HEAVYTERMINALS_NONSINGLEBONDED,
        CYCLES_HYDROGENTERMINALS,
        RIGID,
        STEREO_CHEMISTRY_TREE,
        CYCLES_HYDROGENTERMINALS_NONSINGLEBONDED
    }        
    
    /**
     * Build a torsion tree for a molecule.
     * @param ligand The molecule in question
     * @param style The {@link Grouping} to use
     * @return The torsion tree
     */
    public static TorsionTree create(Molecule ligand, Grouping style) {
        return new TorsionTreeBuilder(ligand,style,-1).getTree();
    }
    
    /**
     * Build a torsion tree.
     * @param ligand
     * @param grouping
     * @param pocketPoint an atom in the ligand which should be used as root atom. 
     * Passing -1 will use a heuristic for finding the root atom.
     * @return the torsion tree
     */
    public static TorsionTree create(Molecule ligand, Grouping grouping, int pocketPoint) {
        return new TorsionTreeBuilder(ligand,grouping,pocketPoint).getTree();
    }

    /**
     * Get the root node of the torsion tree
     * @return The root node
     */
    public TorsionNode getRoot() {
        return root;
    }

    public void setRoot(TorsionNode root) {
        this.root = root;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public void setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    public int getRootAtom() {
        return rootAtom;
    }

    public void setRootAtom(int rootAtom) {
        this.rootAtom = rootAtom;
    }

    /**
     * The number of torsions which can be changed in this tree.
     * @return The number of torsions/non-root nodes
     */
    public int getTorsionCount() {
        return angleToNode.size();
    }

    /**
     * Returns the {@link TorsionNode} corresponding to the passed atom.
     * @param a The atom to look for
     * @return A {@link TorsionNode} or {@code null} if atom is not found.
     */
    public TorsionNode getNodeForAtom(Atom a) {
        // Non-root nodes are searched first and the root last. The first node holding the atom
        // wins. An atom found in no node gives null.
        for (int i=0; i<angleToNode.size(); i++) {
            if (angleToNode.get(i).contains(a)) return angleToNode.get(i);
        }
        if (root.contains(a)) return root;
        return null;
    }
    
    /**
     * Get the flexible bonds of all nodes in the tree. Traversal is done iteratively
     * with a stack.
     * @param ligand 
     * @return the flexible bonds
     */
    public List<Bond> getFlexibleBonds(Molecule ligand){
        List<Bond> indices = new ArrayList<Bond>();
        Deque<TorsionNode> stack = new ArrayDeque<TorsionNode>();
        // ArrayDeque.add appends at the tail and pop takes from the head. Nodes therefore come out
        // in breadth-first order, root first.
        stack.add(root);
        while (!stack.isEmpty()){
            TorsionNode tn = stack.pop();
            Bond bond = tn.getFlexibleBond(ligand);
            // Nodes with no flexible bond, such as the root, add no entry.
            if(bond != null) indices.add(bond);
            for (TorsionNode t : tn.getChildren()) {
                stack.add(t);
            }
        }
        return indices;
    }
    
    /**
     * Debug output, one line per node.
     */
    @Override
    public String toString() {
        Deque<TorsionNode> stack = new ArrayDeque<TorsionNode>();
        if(root == null) return "Root is null!";
        StringBuilder sb = new StringBuilder();
        stack.add(root);
        while (!stack.isEmpty()){
            TorsionNode tn = stack.pop();
            sb.append(tn.toString());
            sb.append("\n");
            for (TorsionNode t : tn.getChildren()) {
                stack.add(t);
            }         
        }
        return sb.toString();
    }

    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        TorsionTreeValue t = (TorsionTreeValue) obj;
        this.root = (TorsionNode) t.root;
        this.angleToNode = (ArrayList)t.angleToNode;
        this.maxDepth = t.maxDepth;
        this.rootAtom = t.rootAtom;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        TorsionTreeValue t = new TorsionTreeValue();
        t.root = root;
        t.angleToNode = angleToNode;
        t.maxDepth = maxDepth;
        t.rootAtom = rootAtom;
        return t;
    }

    static class TorsionTreeBuilder {
        private int[] cycles;
        // Visited atom attribute uses indexes in the larger molecule /Ligand
        private int[] visited;
        private int angleIndex;
        private TorsionTree tree;
        private Molecule molecule;
        private int depth;
        private int maxDepth;
        private Grouping grouping;
        
        public TorsionTreeBuilder(Molecule ligand, Grouping grouping, int rootAtom) {
            // Starts at -1 so the root gets angle index -1 and the first non-root node gets 0.
            this.angleIndex = -1;
            this.molecule = ligand;
            this.tree = new TorsionTree();
            this.grouping = grouping;
            // With RIGID the tree has no torsions: one root node holds atoms 0..n-1, the root atom
            // is 0 and maxDepth is 1. cycles and visited stay unset.
            if (this.grouping==Grouping.RIGID) {
                int[] atomIds = new int[ligand.getAtoms().size()];
                for (int i=0; i<ligand.getAtoms().size(); i++) {
                    atomIds[i] = i;
                }
                this.tree.setRootAtom(0);
                TorsionNode rootNode = new TorsionNode(null,atomIds,-1);
                this.tree.setRoot(rootNode);
                this.tree.setMaxDepth(1);
            } else {
                // This must be set before findTorsionTreeCycles, because STEREO_CHEMISTRY_TREE
                // grouping reads the root atom.
                this.tree.setRootAtom(rootAtom);
                // atom index -> index of the group it is assigned to, starting from 1
                this.cycles = findTorsionTreeCycles();
                // cycles has one entry per atom, so visited is indexed by atom index.
                this.visited = new int[this.cycles.length];
                if (rootAtom==-1) {
                    int centerCycle = findCenter();
                    // Uses the lowest-indexed atom of the center group.
                    int atom = getIndicesOf(centerCycle)[0];
                    this.tree.setRootAtom(atom);
                }
                // Construct the tree from the center
                this.tree.setRoot(addChildren(null, new TorsionBond(-1,this.tree.getRootAtom())));
                this.tree.setMaxDepth(this.maxDepth);
            }
        }
        
        /**
         * Assigns each atom reachable from the first atom the id of its rigid group,
         * according to the grouping. Group ids start from 1.
         */
        final int[] findTorsionTreeCycles(){
            // 0 means no group yet. Atoms not connected to atom 0 keep 0.
            int[] c = new int[molecule.getAtoms().size()];
            int[] cycles = molecule.getCycleArray();
            Stack<Atom> groups = new Stack<Atom>();
            groups.add(molecule.getAtoms().get(0));
            int group = 0;
            while (!groups.empty()) {
                Stack<Atom> groupAtoms = new Stack<Atom>();
                Atom aa = groups.pop();
                groupAtoms.add(aa);
                int index = aa.getIndex();
                group++;
                c[index] = group;
                while (!groupAtoms.empty()) {
                    Atom a = groupAtoms.pop();
                    List<Bond> bs = molecule.getBondsCached(a);
                    for (Bond b : bs) {
                        Atom other = b.getAtom1() == a ? b.getAtom2() : b.getAtom1();
                        // Atoms already in a group are neither joined again nor queued as seeds.
                        if (c[other.getIndex()] != 0) continue;
                        // True when either end of the bond has exactly one heavy neighbour.
                        boolean terminal = (molecule.getHeavyNeighboursCached(other).size()==1 || molecule.getHeavyNeighboursCached(a).size()==1);
                        boolean partOfSameGroup = true;
                        if (grouping==Grouping.STEREO_CHEMISTRY_TREE) {
                            // Only bonds touching the root atom can split groups here. Such a bond
                            // splits unless both ends share a cycle entry or the bond is double.
                            // With a root atom of -1 no index matches, so every reachable atom
                            // lands in group 1.
                            partOfSameGroup = cycles[other.getIndex()]==cycles[a.getIndex()] ||
                                    (a.getIndex()!=this.tree.getRootAtom() && other.getIndex()!=this.tree.getRootAtom()) ||
                                    b.getBondType()==Bond.BondType.DOUBLE;
                        } else if (grouping==Grouping.CYCLES_HEAVYTERMINALS_NONSINGLEBONDED) {
                            partOfSameGroup = cycles[other.getIndex()]==cycles[a.getIndex()] || b.getBondType()!=Bond.BondType.SINGLE || terminal;
                        } else if (grouping==Grouping.CYCLES_HYDROGENTERMINALS) {
                            partOfSameGroup = cycles[other.getIndex()]==cycles[a.getIndex()] || a.isH() || other.isH();
                        } else if (grouping==Grouping.CYCLES_HYDROGENTERMINALS_NONSINGLEBONDED) {
                            partOfSameGroup = cycles[other.getIndex()]==cycles[a.getIndex()] || b.getBondType()!=Bond.BondType.SINGLE || a.isH() || other.isH();
                        } else {
                            // RIGID is handled in the constructor and never gets here.
                            assert false;
                        }
                        if (partOfSameGroup) {
                            c[other.getIndex()] = group;
                            groupAtoms.push(other);
                        } else {
                            // The neighbour across a separating bond seeds a later group.
                            groups.add(other);
                        }
                    }
                }
            }
            return c;            
        }
        
        public TorsionTree getTree() {
            return tree;
        }
        
        /**
         * Repeatedly marks groups with at most one remaining neighbour; the group
         * marked in the last generation is the center.
         * @return The id of the cycle that should be at the root of the tree
         */
        private int findCenter() {
            int maxCycle = 0;
            for (int i=0; i<this.cycles.length; i++) {
                maxCycle = Math.max(maxCycle,this.cycles[i]);
            }
            Map<Integer,CycleNode> map = new HashMap<Integer,CycleNode>();
            for (int i=1; i<=maxCycle; i++) {
                CycleNode c = new CycleNode(i);
                map.put(i, c);
            }
            for (int i=1; i<=maxCycle; i++) {
                CycleNode c = map.get(i);
                List<TorsionBond> bonded = getConnectedAtomIndices(i);
                for (TorsionBond tb : bonded) {
                    // A group bonded to another group by several bonds lists that neighbour
                    // several times.
                    c.neighbors.add(map.get(this.cycles[tb.atom]));
                }
            }
            boolean found = true;
            int generation = 0;
            // This peels off leaf groups one generation at a time. A group is marked when at most
            // one neighbour is unmarked or was marked in this same generation. For a chain 1-2-3,
            // generation 1 marks 1 and 3, and generation 2 marks 2, which becomes the center.
            while (found) {
                generation++;
                found = false;
                for (int i=1; i<=maxCycle; i++) {
                    CycleNode c = map.get(i);
                    if (c.generation==-1) {
                        int alive = 0;
                        for (CycleNode cn : c.neighbors) {
                            if (cn.generation==-1 || cn.generation==generation) alive++;
                        }
                        if (alive<=1) {
                            c.generation = generation;
                        } else {
                            found = true;
                        }
                    }
                }
            }
            // The loop ends after the generation that marked every remaining group. If two groups
            // share that generation, the lower id wins. For example, in a two-group chain group 1
            // is chosen.
            CycleNode best = null;
            for (int i=1; i<=maxCycle; i++) {
                CycleNode c = map.get(i);
                if (c.generation==generation) {
                    best = c;
                    break;
                }
            }
            assert best!=null;
            return best.cycleID;
        }
        
        /**
         * Recursively builds the tree.
         * @param parent The parent to build 'children' for
         * @param tb the bond leading from the parent into the new node
         * @return  The created {@link TorsionNode}
         */
        private TorsionNode addChildren(TorsionNode parent, TorsionBond tb) {
            depth++;
            maxDepth = Math.max(depth, maxDepth);
            // The node holds every atom of the group that tb.atom belongs to.
            int[] atomIds = getIndicesOf(this.cycles[tb.atom]);
            // Create and insert this node into the tree
            TorsionNode t = new TorsionNode(parent, atomIds, angleIndex);
            t.setParentBondedAtom(tb.parentAtom);
            t.setBondedAtom(tb.atom);
            // First one will be 0.
            if (tb.parentAtom!=-1) {
                tree.angleToNode.add(t);
                assert tree.angleToNode.get(t.getAngleIndex())==t;
            }
            angleIndex++;
            // Insert into parents registered children.
            if (parent!=null) parent.getChildren().add(t);
            // The group is marked before recursing so descendants do not walk back into it.
            for (int i : atomIds) {
                this.visited[i] = 1;
            }
            List<TorsionBond> bonded = getConnectedAtomIndices(this.cycles[tb.atom]);
            for (TorsionBond b : bonded) {
                // The visited check comes before each call. A second bond into a group that an
                // earlier recursion already built is therefore skipped.
                if (this.visited[b.atom]==0) addChildren(t,b);
            }
            depth--;
            return t;
        }
        
        /**
         * @param cycleID
         * @return Bonds to atoms in other groups, with the atom in the given group as parent atom.
         */
        private List<TorsionBond> getConnectedAtomIndices(int cycleID) {
            List<TorsionBond> bonded = new ArrayList<TorsionBond>();
            for (int i=0; i<molecule.getBonds().size(); i++) {
                Bond b = molecule.getBonds().get(i);
                int index1 = b.getAtom1().getIndex();
                int index2 = b.getAtom2().getIndex();
                // Bonds with both ends inside or both ends outside the group are skipped. The atom
                // in the group becomes the parent atom.
                if (this.cycles[index1]==cycleID && this.cycles[index2]!=cycleID) {
                    bonded.add(new TorsionBond(index1,index2));
                }
                if (this.cycles[index2]==cycleID && this.cycles[index1]!=cycleID) {
                    bonded.add(new TorsionBond(index2,index1));
                }
            }
            return bonded;
        }
        
        /**
         * Get the indices of elements with the given id in this.cycles
         * @param cycleID the id to find in {@code this.cycles}
         * @return the indices that match.
         */
        private int[] getIndicesOf(int cycleID) {
            // This is a two-pass count then fill. The hits come out in ascending atom order.
            int count = 0;
            for (int i=0; i<this.cycles.length; i++) {
                if (this.cycles[i]==cycleID) count++;
            }
            int[] hits = new int[count];
            count = 0;
            for (int i=0; i<this.cycles.length; i++) {
                if (this.cycles[i]==cycleID) hits[count++] = i;
            }
            return hits;            
        }
        
        private static class CycleNode {
            
            int generation = -1;
            int cycleID = -1;
            List<CycleNode> neighbors = new ArrayList<CycleNode>();
            
            public CycleNode(int i) {
                this.cycleID = i;
            }
            
        }
        
        private static class TorsionBond {
            
            int parentAtom;
            int atom; // same as bonded atom... 
            
            public TorsionBond(int parentAtom, int atom) {
                this.parentAtom = parentAtom;
                this.atom = atom;                
            }
            
        }
        
    }
    
}
