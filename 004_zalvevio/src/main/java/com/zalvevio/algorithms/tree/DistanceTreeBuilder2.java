package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTreeFactoryFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements the UPGMA method for building a phylogenetic tree.
 * Distances are capped at 4.0.
 */
public final class DistanceTreeBuilder2
{
	private DistanceTreeBuilder2()
	{
	}

	/**
	 * Returns the phylogenetic tree corresponding to the distance matrix. Each
	 * sequence is given an annotation with key "original_index" and an integer
	 * value specifying the row or column in the distance matrix that gave rise
	 * to this node.
	 * 
	 * @param seqs
	 *            An array of sequences
	 * @param distances
	 *            the distance matrix between the sequences
	 * @return the built tree
	 */
	public static PhyloTree build( final Sequence[] seqs, final Matrix distances )
	{
		return build( seqs, distances, false );
	}

	/**
	 * Returns the phylogenetic tree corresponding to the distance matrix. Unless
	 * useSequenceName is set, each sequence is given an annotation with key
	 * "original_index" and an integer value specifying the row or column in the
	 * distance matrix that gave rise to this node.
	 * 
	 * @param seqs
	 *            An array of sequences
	 * @param distances
	 *            the distance matrix between the sequences
	 * @param useSequenceName
	 *            if true leaf nodes will not have sequence object attached to
	 *            them, however they will have an unique sequence name
	 * @return the built tree
	 */
	public static PhyloTree build( final Sequence[] seqs, final Matrix distances, final boolean useSequenceName )
	{
		// The whole tree is built inside a no-undo block that is ended just before returning.
		PhyloTree tree = PhyloTreeFactoryFacade.getInstance()
				.createEmptyPhyloTree();
		tree.startNoUndoBlock();
		// Invariant: list.get(i) is the node for row and column i of current. Leaves start in seqs
		// order, so distances must be square, with row i belonging to seqs[i].
		final List list = new ArrayList();

		// create one node for every sequence:
		for ( int i = 0; i < seqs.length; i++ )
		{
			final Sequence sequence = seqs[i];

			final PhyloNode node = new PhyloNode( tree );
			if ( !useSequenceName )
			{
				node.setSeq( sequence );
				node.getSeq().addAnnotation( "original_index", i );
			}
			else
			{
				node.setSeqName( PhyloTools.getUniqueSequenceId( sequence ) );
			}
			// A node's branch length holds its height until the node is joined. Leaves start at
			// height 0.
			node.setBranchLength( 0 );
			list.add( node );
		}

		// Now proceed join the sequences until only two
		// sequences are left to be joined:

		Matrix current = distances;
		double oldmindist = 0;

		while ( list.size() > 2 )
		{
			final double maxval = Double.POSITIVE_INFINITY;
			double minDist = maxval;
			int minCol = -1;
			int minRow = -1;

			// Find the smallest entry in the matrix:
			for ( int row = 0; row < current.numRows(); row++ )
				for ( int col = 0; col < row; col++ )
				{
					// Entries are capped at 4.0 before comparing, so all distances of 4.0 or more
					// tie, and the strict < keeps the first such pair scanned. Only col < row is
					// read, so minRow is always greater than minCol and the matrix is taken as
					// symmetric.
					if ( Math.min( 4.0, current.getEntry( row, col ) ) < minDist )
					{
						minDist = Math.min( 4.0, current.getEntry( row, col ) );
						minRow = row;
						minCol = col;
					}

				}

			// Create a node to be inserted into the tree:
			final PhyloNode node = new PhyloNode( tree );

			final PhyloNode left = (PhyloNode) list.get( minRow );
			final PhyloNode right = (PhyloNode) list.get( minCol );

			// The new node's height is half the pair distance, and each child's branch is that
			// height minus the child's own height. Leaves 0.6 apart give height 0.3 and branches
			// of 0.3. Joining that node to a leaf at distance 1.0 gives height 0.5, a branch of
			// 0.2 to the node and 0.5 to the leaf.
			node.setBranchLength( minDist / 2 );
			right.setBranchLength( minDist / 2 - right.getBranchLength() );
			left.setBranchLength( minDist / 2 - left.getBranchLength() );
			int sizeLeft = left.getLeafCountBelow();
			int sizeRight = right.getLeafCountBelow();

			node.addChild( left );
			node.addChild( right );
			// remove keeps the other nodes in order and add appends. This matches the new matrix,
			// which keeps surviving rows in order and puts the joined node last.
			list.remove( left );
			list.remove( right );

			// Add this node to the list
			list.add( node );

			// Make new distance matrix
			final Matrix newdistmtx = new SimpleMatrix( current.numRows() - 1,
					current.numColumns() - 1 );

			// This loop copies all the distances that are not in row / column
			// minRow or minCol to the new matrix
			int minrow = 0;
			int mincol = 0;
			for ( int row = 0; row < current.numRows(); row++ )
			{
				if ( row != minRow && row != minCol )
				{
					mincol = 0;
					for ( int col = 0; col < current.numColumns(); col++ )
						if ( col != minRow && col != minCol )
							// Read the non-modified distances from the original
							// matrix
						{
							newdistmtx.setEntry( minrow, mincol, Math.min(
									4.0, current.getEntry( row, col ) ) );
							mincol++;
						}
					minrow++;
				}
			}

			// The last row and column in the new matrix holds the modified
			// distances
			// representing the combined node:
			int index = 0;
			for ( int row = 0; row < current.numRows(); row++ )
				if ( row != minRow && row != minCol )
				{
					double d1 = current.getEntry( minRow, row );
					double d2 = current.getEntry( minCol, row );
					// This is an average weighted by leaf count. Sizes 2 and 1 with distances 0.8
					// and 0.5 give (1.6 + 0.5) / 3 = 0.7. Merged values are not capped at 4.0
					// here.
					double val = ( d1 * sizeLeft + d2 * sizeRight )
							/ ( sizeLeft + sizeRight );
					newdistmtx.setEntry( index, newdistmtx.numColumns() - 1,
							val );
					newdistmtx.setEntry( newdistmtx.numRows() - 1, index, val );
					index++;
				}

			current = newdistmtx;

		}

		final PhyloNode node = new PhyloNode( tree );

		if ( list.size() == 2 )
		{
			final PhyloNode left = (PhyloNode) list.get( 0 );
			final PhyloNode right = (PhyloNode) list.get( 1 );
			// The root height is half the largest entry of the remaining 2x2 matrix, with no 4.0
			// cap.
			double maxval = current.maxValue();
			right.setBranchLength( maxval / 2 - right.getBranchLength() );
			left.setBranchLength( maxval / 2 - left.getBranchLength() );
			node.addChild( left );
			node.addChild( right );
		}
		else if ( list.size() == 1 )
		{
			// A lone node keeps its stored height as its branch length. With no sequences, the
			// root has no children.
			node.addChild( (PhyloNode) list.get( 0 ) );
		}

		tree.setRoot( node );

		tree.endNoUndoBlock();

		return tree;
	}

}
