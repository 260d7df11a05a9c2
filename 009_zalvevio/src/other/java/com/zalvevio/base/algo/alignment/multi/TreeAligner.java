/*
 * Builds a multiple alignment by walking a phylogenetic tree. Each tree node that names an input
 * becomes a Vector, and a TreeAlignmentRunner set to the progressive algorithm combines those
 * vectors with the given VectorOperator. setTree must be called before align, because align reads
 * the node count from the stored tree. setTree also gives the runner a wrapped null as its empty
 * value. align hands this object's progress measurer to the runner and returns null when a stop
 * was requested; otherwise it returns the alignment held in the runner's result.
 */
package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.base.algo.alignment.AlignmentInput;
import com.zalvevio.base.algo.alignment.AlignmentVector;
import com.zalvevio.base.algo.alignment.StadenFileFilter;
import com.zalvevio.base.algo.alignment.Vector;
import com.zalvevio.base.algo.alignment.VectorOperator;
import com.zalvevio.base.algo.alignment.AlignmentAlgorithm;
import com.zalvevio.base.algo.alignment.TreeAlignmentRunner;

public class TreeAligner extends AbstractProgressMeasurable {
    private PhyloTree tree;
    private AlignmentOperandWrapper wrapperFactory;
    private TreeAlignmentRunner pairwiseAligner;

    public TreeAligner(AlignmentOperandWrapper wrapperFactory, AlignmentInput ais[],
                       VectorOperator operator, StadenFileFilter stadenFileFilter) {
        this.wrapperFactory = wrapperFactory;
        pairwiseAligner = new TreeAlignmentRunner(ais, operator, stadenFileFilter);
        pairwiseAligner.setAlgorithm(AlignmentAlgorithm.PROGRESSIVE);
        pairwiseAligner.setEnabled(true);
    }

    public void setTree(PhyloTree phylotree) {
        pairwiseAligner.setTree(phylotree);
        pairwiseAligner.setEmptyValue(wrapperFactory.wrap(null));
        tree = phylotree;
    }

    public Alignment align(Object objects[]) {
        int i = tree.getNodeCount();
        Vector vectors[] = new Vector[i];
        // With MultiAligner's static flag at zero, a node with a non-empty sequence name is read
        // as an index into objects, so a name of 2 wraps objects[2]. Nodes with a null or empty
        // name keep a null vector. A nonzero flag ends the loop at once and leaves every slot
        // null.
        for(int j = 0; j < i; j++) {
            String s = tree.getNode(j).getSeqName();
            if(MultiAligner.unobfuscated != 0)
                break;
            if(s != null) {
                boolean flag = s.equals("");
                if(MultiAligner.unobfuscated == 0 && !flag) {
                    // A name that is not an integer throws NumberFormatException, and an index
                    // outside objects throws ArrayIndexOutOfBoundsException.
                    int k = Integer.parseInt(s);
                    vectors[j] = wrapperFactory.wrap(objects[k]);
                }
                if(MultiAligner.unobfuscated == 0)
                    continue;
                vectors[j] = wrapperFactory.wrap(objects[flag ? 1 : 0]);
            }
            if(MultiAligner.unobfuscated == 0)
                continue;
        }
        pairwiseAligner.setProgressMeasurer(super.progressMeasurer);
        pairwiseAligner.process(vectors);
        if(MultiAligner.unobfuscated == 0 && super.shouldStop())
            return null;
        // The cast assumes that the runner's result is an AlignmentVector.
        return ((AlignmentVector)pairwiseAligner.getResult()).getAlignment();
    }
}
