/*
 * Declares editing and query operations on an AssemblySequenceCluster, mostly in pairs: a
 * can-method that returns a boolean, then an undoable method that takes the same leading
 * arguments. Because paired methods share their arguments, a caller can pass one argument set to
 * the check and then to the action. The checks that declare a StringBuilder take it for an error
 * message, and the actions that declare a ModificationCallback take it as their last argument.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ConsensusIndexer;

import java.util.List;

public interface AssemblySequenceClusterFacade {
	
      /**
       * The check and the action for symbol replacement share the consensus locator, span, new
       * symbol length and bytes, and multi-indexer; only the last argument differs.
       */
      public boolean canReplaceSymbols( AssemblySequenceCluster assemblySequenceCluster, SequenceLocator consensusLocator, int consensusSpan, int newSymbolLength, byte[] newSymbols, MultiIndexer consensusMultiIndexer, StringBuilder errorMessage );
      public void replaceSymbolsUndoable( AssemblySequenceCluster assemblySequenceCluster, SequenceLocator consensusLocator, int consensusSpan, int newSymbolLength, byte[] newSymbols, MultiIndexer consensusMultiIndexer, ModificationCallback callback );

      public boolean canDeleteSelection( AssemblySequenceCluster sequenceCluster, StringBuilder errorMessage );
      public void deleteSelectionUndoable( AssemblySequenceCluster sequenceCluster, ModificationCallback callback );

      /**
       * Returns two ints packed in a DoubleInt for a start position and missing length against a
       * reference part. This query has no undoable counterpart.
       */
      public DoubleInt unwrapAlignmentEndPointRange( AssemblySequenceCluster assemblySequenceCluster, ConsensusIndexer consensusIndexer, SequencePart referencePart, int startPosition, int missingLength );

      /**
       * The check and the action for moving alignment ends take identical argument lists.
       */
      public boolean canMoveLocalAlignmentEnds( AssemblySequenceCluster assemblySequenceCluster, MultiIndexer gettingMultiIndexer, SequenceLocator settingSequenceLocator, int consensusPosition, int splitDistance, int deltaMission );
      public void moveLocalAlignmentEndsUndoable( AssemblySequenceCluster assemblySequenceCluster, MultiIndexer gettingMultiIndexer, SequenceLocator settingSequenceLocator, int consensusPosition, int splitDistance, int deltaMission );
      
      public boolean isAlignmentStartPoint( AssemblySequenceCluster assemblySequenceCluster, ConsensusIndexer consensusIndexer, SequencePart part, int position );
      public boolean isAlignmentEndPoint( AssemblySequenceCluster assemblySequenceCluster, ConsensusIndexer consensusIndexer, SequencePart part, int position );
      
      public void addMatchesUndoable( AssemblySequenceCluster assemblySequenceCluster, List<ScatteredLocalAlignment> scatteredLocalAlignments, boolean flip );
      public void removeMatchUndoable( AssemblySequenceCluster assemblySequenceCluster, SequenceLocator matchIndex );
      
      /**
       * Unlike the transfer from a read, the transfer to all reads has no matching check method.
       */
      public void transferSelectionToAllReads( AssemblySequenceCluster assemblySequenceCluster, ModificationCallback callback );
      public boolean canTransferSelectionFromRead( AssemblySequenceCluster assemblySequenceCluster, StringBuilder errorMessage );
      public void transferSelectionFromRead( AssemblySequenceCluster assemblySequenceCluster, ModificationCallback callback );

}
