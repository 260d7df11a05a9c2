/*
 * Builds a phylogenetic tree from input sequences by comparing their k-mer content. calculate
 * first derives per-symbol background frequencies, either from the DNA input or from a fixed
 * protein table. It then builds one sorted KmerIndex per sequence on a thread pool, and computes
 * every pairwise distance with the chosen DistanceCalculator on a second pool into a symmetric
 * matrix. The matrix is scaled by its largest absolute entry and passed to a neighbor-joining or
 * UPGMA builder, and the tree gets a name and history before being posted. The alphabet and
 * frequencies fields are shared with the inner classes and must be set before any KmerIndex is
 * built.
 */
package com.zalvevio.progene.base.algo.kmer;

import com.zalvevio.api.base.algo.tree.PhylTreeToolsFacade;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

@Exclusive
public class KMerTreeAlgo extends Algo 
{
	/**
	 * Used by PairDistanceTask to record an exception thrown while computing one pair.
	 */
	private static final Logger logger = ClcLogger.getLogger ( ClcLogger.Core, "KMerAlgo" ) ;

	public static long serialVersionUID = 794876491769L;
	/**
	 * Input and output channel descriptions; the constructor registers a default channel for each.
	 */
	public static final ChannelDescription<SequenceSource> sequenceInputChannel = new ChannelDescription<SequenceSource>("Input sequences", "Input sequences", SequenceSource.class, "input-kmer");
	
	public static final ChannelDescription<PhyloTree> treeOutputChannel = new ChannelDescription<PhyloTree>("Phylogeny tree", "Phylogeny tree", PhyloTree.class, "output-kmer");

	@Override
	public boolean isSuspendable()
	{
		return true;
	}

	/**
	 * Indexed by alphabet symbol index. Its length also bounds which symbols KmerIndex accepts,
	 * since a symbol index at or above it rejects the k-mer.
	 */
	private double[] frequencies; // Base frequencies
	/**
	 * Set in calculate to the DNA or protein alphabet; maps each char to the symbol index used for
	 * validity checks and frequency lookups.
	 */
	private Alphabet alphabet; // alphabet
	
	/**
	 * Constructor of the Algorithm instance.
	 *
	 */
	public KMerTreeAlgo(ApplicationContext aContext) 
	{
		super(aContext);
		
		addInputChannel(sequenceInputChannel.createDefaultInputChannel());
		addOutputChannel(treeOutputChannel.createDefaultOutputChannel());
	}

	/**
	 * Compares the length chars starting at text offsets i and j by char code, returning negative,
	 * zero or positive at the first difference.
	 */
	private static class KmerComparator implements Comparator<Integer>
	{
		private final String text ;
		private final int length ;
		private KmerComparator ( String s, int n )
		{
			text = s ;
			length = n ;
		}

		@Override
		public int compare ( Integer i, Integer j )
		{
			for ( int k=0; k<length; k++ )
			{
				char c1 = text.charAt ( i + k ) ;
				char c2 = text.charAt ( j + k ) ;
				if ( c1 != c2 )
				{
					return c1 - c2 ;
				}
			}
			return 0 ;
		}
	}

	/**
	 * Orders entry i of idx1's positions against entry j of idx2's positions by their k chars,
	 * taking k from idx1, so both indices must use the same k-mer length. Char-code order matches
	 * the order RadixSorter produces, which lets scan merge the two sorted lists.
	 */
	private static class PairComparator implements Comparator<Integer>
	{
		private KmerIndex idx1 ;
		private KmerIndex idx2 ;
		private int length ;

		private PairComparator ( KmerIndex ix1, KmerIndex ix2 )
		{
			idx1 = ix1 ;
			idx2 = ix2 ;
			length = idx1.k ;
		}

		@Override
		public int compare ( Integer i, Integer j )
		{
			for ( int k=0; k<length; k++ )
			{
				char c1 = idx1.text.charAt ( idx1.positions[i] + k ) ;
				char c2 = idx2.text.charAt ( idx2.positions[j] + k ) ;
				if ( c1 != c2 )
					return c1 - c2 ;
			}
			return 0 ;
		}
	}

	/**
	 * Sorts the start offsets in place by the k chars that follow each, using a
	 * least-significant-digit radix sort: one stable counting pass per column from the last char
	 * to the first, so after the final pass the offsets are in char-code order of their k-mers.
	 */
	private static class RadixSorter
	{
		private Activity progress ;
		private String text ;
		private int[] positions ;
		private int k ;

		public RadixSorter ( Activity p, String s, int kmerLength, int[] pos )
		{
			progress = p ;
			text = s ;
			positions = pos ;
			k = kmerLength ;
		}

		public void sort ()
		{
			// Buckets are indexed by char code, so every char in the k-mers must be below 256.
			int[] count = new int[256] ;
			int[] first = new int[256] ;
			int[] temp  = new int[positions.length] ;
			for ( int n=k-1; n>=0; n-- )
			{
				for ( int i=0; i<256; i++ )
				{
					count[i] = 0 ;
					first[i] = 0 ;
				}
				for ( int i=0; i<positions.length; i++ )
				{
					count[text.charAt(positions[i]+n)] += 1 ;
				}
				// Prefix sums turn counts into each bucket's first free slot; e.g. with only 'A'
				// counted twice below 'C', first['C'] becomes 2.
				for ( int i=1; i<256; i++ )
				{
					first[i] = first[i-1] + count[i-1] ;
				}
				for ( int i=0; i<positions.length; i++ )
				{
					// Filling slots in input order keeps equal chars in their previous relative
					// order, which preserves the ordering left by the earlier passes on later
					// columns.
					temp[first[text.charAt(positions[i]+n)]++] = positions[i] ;
				}
				for ( int i=0; i<positions.length; i++ )
				{
					positions[i] = temp[i] ;
				}

				// With k=4 the first pass (n=3) reports 0.25 and the last pass reports 1.0.
				progress.setProgress (  (double)(k-n)/(double)k ) ;
			}
		}
	}

	/**
	 * Holds a sequence's text with the start offsets of every k-mer made only of accepted symbols,
	 * sorted by RadixSorter. It is a non-static class because it reads the outer alphabet and
	 * frequencies, which calculate sets before building any index.
	 */
	private class KmerIndex
	{
		private String text ;
		private int[] positions ;
		private KmerComparator comparator ;
		int k ;

		public KmerIndex ( BasicSequence bs, int kmerLength, Activity p )
		{
			// Progress is split 1/k for the scan and 1-1/k for the sort; k=4 gives 0.25 and 0.75.
			Activity forComparator = p.getChildActivity (1.0/(double)kmerLength) ;
			text = bs.getString ( ) ;
			k = kmerLength ;
			int n = 0 ;
			// A text shorter than k has no windows and gets an empty array.
			if ( k<=text.length () )
			{
				positions = new int[text.length()-k+1] ;
				// skip forces a full check of the first window and of any window that follows a
				// rejection.
				boolean skip = true ;
				for ( int i=0; i<text.length()-k+1; i++ )
				{
					boolean abort = false ;
					// After a valid k-mer only the newly added last symbol needs checking
					int start = skip ? 0 : k-1 ;
					skip = false ;
					for ( int j=start; j<k; j++ )
					{
						char c = text.charAt ( i+j ) ;
						// A symbol is accepted only if its index lies in [0, frequencies.length),
						// so with DNA only the first four symbol indices count.
						if ( alphabet.getSymbolIndex ( c ) < 0 || alphabet.getSymbolIndex ( c ) >= frequencies.length )
						{
							skip = true ;
							// Adding j plus the loop's own increment restarts just past the bad
							// symbol. E.g. k=2 with a bad symbol at offset 2: window 1 checks
							// offset 2 only and fails at j=1, i becomes 2, and the next window
							// tried is 3, checked in full.
							i += j ;
							abort = true ;
							break ;
						}
					}
					if ( ! abort )
					{
						positions[n++] = i ;					
					}
				}
				// Shrinks the array to the n accepted windows, so positions.length is the count of
				// valid k-mers, which the distance measures use as a total.
				if ( n != positions.length )
				{
					int[] temp = positions ;
					positions = new int[n] ;
					for ( int i=0; i<n; i++ )
					{
						positions[i] = temp[i] ;
					}
				}
			}
			else
			{
				positions = new int[0] ;
			}
			comparator = new KmerComparator ( text, k ) ;
			forComparator.setProgress ( 1 ) ;

			Activity forSorter = p.getChildActivity (1.0-1.0/(double)kmerLength) ;
			RadixSorter rs = new KMerTreeAlgo.RadixSorter ( forSorter, text, kmerLength, positions ) ;
			rs.sort ( ) ;

			p.setProgress ( 1 ) ;
		}
	}

	/**
	 * Walks two sorted KmerIndex lists together like a merge. It adds a term for each run found on
	 * one side only (singleDistance) or on both sides (pairDistance), then applies transform to
	 * the sum. The walk keeps its state in fields, so one instance must not compute two distances
	 * at once.
	 */
	private abstract class DistanceCalculator
	{
		protected KmerIndex left ;
		protected KmerIndex right ;
		protected PairComparator pairComparator ;
		protected int k ;
		protected int leftIndex ;
		protected int rightIndex ;
		private Activity progress ;

		// Returns the distance as a double
		// left and right are Sorted arrays containing k-mer start positions
		public double distance ( KmerIndex l, KmerIndex r, Activity p )
		{
			left = l ;
			right = r ;
			k = left.k ;
			progress = p ;

			pairComparator = new PairComparator ( l, r ) ;
			return resetAndScan ( ) ;
		}

		private double resetAndScan (  )
		{
			leftIndex = 0 ;
			rightIndex = 0 ;
			return scan ( ) ;
		}

		private double scan ( )
		{
			int leftBase, leftPos, rightBase, rightPos ;
			double sum = 0 ;

			// An empty side means every run on the other side is unmatched.
			if ( leftIndex >= left.positions.length )
				return transform ( sumGroup(right,rightIndex) ) ;
			if ( rightIndex >= right.positions.length )
				return transform ( sumGroup(left,leftIndex) ) ;

			do
			{
				// Reports the fraction of both lists consumed so far.
				progress.setProgress ( ((double)leftIndex+(double)rightIndex)/((double)left.positions.length+(double)right.positions.length) ) ;

				// Negative means the left k-mer sorts first and is unmatched at the current right
				// position, zero means the two match, and positive means the right one sorts
				// first.
				int rel = pairComparator.compare ( leftIndex,rightIndex ) ;

				if ( rel < 0 )		// Unique left base
				{
					leftBase = leftIndex ;
					leftPos = findGroupEnd ( left, leftIndex ) ;
					int nLeft = leftPos - leftBase + 1 ;

					sum += singleDistance ( left, nLeft, leftIndex ) ;

					leftIndex = leftPos + 1 ;

					// The loop has no other exit, so each branch checks whether a side is used up
					// and then sums the rest of the other side as unmatched runs.
					if ( leftIndex >= left.positions.length )
					{
						sum += sumGroup ( right, rightIndex ) ;
						return transform ( sum ) ;
					}
				}
				else
				{
					if ( rel == 0 )		// k-mer present on both sides
					{
						leftBase = leftIndex ;
						leftPos = findGroupEnd ( left, leftIndex ) ;
						int nLeft = leftPos - leftBase + 1 ;
						rightBase = rightIndex ;
						rightPos = findGroupEnd ( right, rightIndex ) ;
						int nRight = rightPos - rightBase + 1 ;

						sum += pairDistance ( left, right, nLeft, nRight, leftIndex, rightIndex ) ;

						leftIndex = leftPos + 1 ;
						rightIndex = rightPos + 1 ;
						// Both indices advanced, so both are checked; if both ran out together,
						// sumGroup on the left starts past the end and adds 0.
						if ( rightIndex >= right.positions.length )
						{
							sum += sumGroup ( left, leftIndex ) ;
							return transform ( sum ) ;
						}
						if ( leftIndex >= left.positions.length )
						{
							sum += sumGroup ( right, rightIndex ) ;
							return transform ( sum ) ;
						}
					}
					else
					{
						rightBase = rightIndex ;
						rightPos = findGroupEnd ( right, rightIndex ) ;
						int nRight = rightPos - rightBase + 1 ;

						sum += singleDistance ( right, nRight, rightIndex ) ;

						rightIndex = rightPos + 1 ;
						if ( rightIndex >= right.positions.length )
						{
							sum += sumGroup ( left, leftIndex ) ;
							return transform ( sum ) ;
						}
					}
				}
			}
			while ( true ) ;
		}

		// Starting from current index find group end index, return index of last element
		protected int findGroupEnd ( KmerIndex side, int current )
		{
			// Extends the run while side.comparator reports the array indices current and next as
			// equal. Returns current itself when the next index differs, and the last index when
			// none differs.
			for ( int next=current+1; next<side.positions.length; next++ )
			{
				if ( side.comparator.compare ( current, next ) != 0 )
					return next - 1 ;
			}
			return side.positions.length - 1 ;
		}

		// Sum over remaining words
		private double sumGroup ( KmerIndex side, int currentIndex )
		{
			int hit, last ;
			double sum = 0 ;
			// Adds one singleDistance per run from currentIndex to the end; returns 0 when
			// currentIndex is already past the end.
			while ( currentIndex < side.positions.length )
			{
				hit = currentIndex ;
				last = findGroupEnd ( side, hit ) ;

				sum += singleDistance ( side, last-hit+1, currentIndex ) ;

				currentIndex = last + 1 ;
			}
			return sum ;
		}

		// abstract functions:

		// Contribution of a k-mer group that occurs on one side only
		protected abstract double singleDistance ( KmerIndex side, int n, int site ) ;

		/**
		 * Contribution of a run present on both sides, where nl and nr are the run lengths and
		 * first_left and first_right are their first indices.
		 */
		protected abstract double pairDistance ( KmerIndex lside, KmerIndex rside, int nl, int nr, int first_left, int first_right ) ;

		/**
		 * Applied once to the summed terms to give the final distance.
		 */
		protected abstract double transform ( double d ) ;

		/**
		 * Divides every entry by the largest absolute entry, so the matrix ends up in [-1, 1];
		 * e.g. a largest entry of 4 turns 2 into 0.5. An all-zero matrix is left unchanged, which
		 * avoids dividing by zero.
		 */
		protected void normalize ( Matrix d )
		{
			int n = d.numRows ();
			double m = Double.NEGATIVE_INFINITY;

			for (int i = 0; i < n; i++) { for (int j = 0; j < n; j++) { m = Math.max(m, Math.abs(d.getEntry(i, j))); } }

			if (m == 0.0) return;

			for (int i = 0; i < n; i++) { for (int j = 0; j < n; j++) { d.setEntry(i, j, d.getEntry(i, j) / m); } }
		}
	}

	/**
	 * Squared difference of run counts, where an unmatched run counts as a difference from zero.
	 */
	private class EuclideanSquaredDistance extends DistanceCalculator
	{
		@Override
		protected double singleDistance ( KmerIndex side, int n, int site )
		{
			return (double)n*(double)n ;
		}

		@Override
		protected double pairDistance ( KmerIndex lside, KmerIndex rside, int nl, int nr, int first_left, int first_right )
		{
			// E.g. nl=3 and nr=1 give 4.
			double dfq = (double)nl - (double)nr ;
			return dfq*dfq ;
		}

		@Override
		protected double transform ( double d )
		{
			return d ;
		}
	}

	/**
	 * Measures similarity from shared runs and turns it into a distance through transform;
	 * unmatched runs add nothing.
	 */
	private class FractionalCommonDistance extends DistanceCalculator
	{
		@Override
		protected double singleDistance ( KmerIndex side, int n, int site ) {
			return 0.0 ;
		}

		@Override
		protected double pairDistance ( KmerIndex lside, KmerIndex rside, int nl, int nr, int first_left, int first_right )
		{
			// Shared count divided by the smaller valid-k-mer total minus k plus 1; e.g.
			// min(3,2)=2 with totals 10 and 12 and k=3 gives 2/8=0.25.
			double r = (double)Math.min ( nl, nr ) / ((double)Math.min(lside.positions.length,rside.positions.length)-(double)k+1.0) ;
			return r ;
		}

		@Override
		protected double transform ( double d )
		{
			// The 0.02 offset keeps the log finite when nothing is shared: d=0 gives about 3.91,
			// and d=0.98 gives 0.
			return -Math.log(0.02+d) ;
		}
	}

	/**
	 * Scales each run's count by the side's valid-k-mer total and by the count's deviation under
	 * the background frequencies, then squares the difference between the two sides; an unmatched
	 * run is compared against zero.
	 */
	private class MahalanobisDistance2 extends DistanceCalculator
	{

		// Standard deviation of the count of the word starting at 'site'
		// n_seq = Total number of all k length subsequences or words in the sequence
		private double deviation ( KmerIndex side, int n_seq, int site )
		{
			// Symbol indices of the word at positions[site], used to look up frequencies.
			byte[] word = new byte[side.k] ;
			for ( int i=0; i<side.k; i++ )
			{
				char c = side.text.charAt ( side.positions[site]+i ) ;
				word[i] = (byte)alphabet.getSymbolIndex ( c ) ;
			}

			// prod[i] is the product of the frequencies of the first i letters, and p is the
			// product over all of them; this needs k of at least 1.
			double[] prod = new double[word.length] ;
			prod[0] = 1.0 ;
			for ( int i=1; i<word.length; i++ )
			{
				prod[i] = prod[i-1] * frequencies[word[i-1]] ;
			}
			double p = prod[word.length-1] * frequencies[word[word.length-1]] ;

			// a(i) indicates whether the first i letters of the keyword could be found in the last i letters.
			int[] a = new int[word.length] ;
			// a[i-1] is 1 when the word's first i letters equal its last i letters, so a[length-1]
			// is always 1. For "AA" both entries are 1; for "AC" a[0] is 0.
			for ( int i=1; i<=a.length; i++ )
			{
				boolean equal = true ;
				for ( int j=0; j<i; j++ )
				{
					if ( word[j] != word[word.length-i+j] )
						equal = false ;
				}
				a[i-1] = equal ? 1 : 0 ;
			}

			double variance =        (n_seq*p*(1.0-n_seq*p))
					+ (p*p*(n_seq-word.length)*(n_seq-word.length+1)) ;
			double cv = 0.0 ;

			// Shift r pairs with overlap length length-r, read from a[length-r-1]. For "AA" with
			// n_seq=10 the single term is 9*1*f(A).
			for(int r=1; r<=Math.min(n_seq-1,word.length-1); r++)
			{
				cv += (n_seq-r) * a[word.length - r - 1] * prod[r] ;
			}

			return Math.sqrt(variance + 2.0*p*cv);
		}

		private double d ( KmerIndex side, int n, int site )
		{
			// n_seq is the number of valid k-mers on this side.
			int n_seq = side.positions.length ;

			double s = deviation ( side, n_seq, site ) ;
			// A zero deviation would divide by zero, so the term is taken as 0.
			if ( s == 0.0 ) {
				return 0.0 ;
			} else {
				double dev = (double)n/(double)n_seq / s ;
				return dev ;
			}
		}

		@Override
		protected double singleDistance ( KmerIndex side, int n, int site )
		{
			double dev = d ( side, n, site )  ;
			dev = dev*dev ;
			return dev ;
		}

		@Override
		protected double pairDistance ( KmerIndex lside, KmerIndex rside, int nl, int nr, int first_left, int first_right )
		{
			double mahal_dis = d ( lside, nl, first_left ) - d ( rside, nr, first_right ) ;
			mahal_dis = mahal_dis*mahal_dis ;
			return mahal_dis ;
		}

		@Override
		protected double transform ( double d )
		{
			return d ;
		}
	}

	/**
	 * Returns null for a mode other than these three.
	 */
	private DistanceCalculator createDistance ( KMerParameters.DistanceMeasureEnum mode )
	{
		if ( mode == KMerParameters.DistanceMeasureEnum.EUCLIDIAN_SQUARED )
		{
			return new EuclideanSquaredDistance ( ) ;
		}
		if ( mode == KMerParameters.DistanceMeasureEnum.FRACTIONAL_COMMON )
		{
			return new FractionalCommonDistance ( ) ;
		}
		if ( mode == KMerParameters.DistanceMeasureEnum.MAHALANOBIS )
		{
			return new MahalanobisDistance2 ( ) ;
		}
		return null ;
	}

	/**
	 * Builds one KmerIndex on a pool thread; calculate reads index only after the latch opens.
	 */
	private class KmerCountTask implements Runnable
	{
		private BasicSequence sequence ;
		KmerIndex index ;
		private Activity progress ;
		private CountDownLatch latch ;
		private int k ;

		private KmerCountTask ( BasicSequence bs, Activity p, CountDownLatch cdl, int kmerLength )
		{
			sequence = bs ;
			progress = p ;
			latch = cdl ;
			k = kmerLength ;
		}

		@Override
		public void run ()
		{
			// On a stop request index stays null, but the latch is still counted down so that
			// await returns.
			if ( progress.shouldStop () )
			{
				latch.countDown();
				return;
			}
			index = new KmerIndex ( sequence, k, progress ) ;
			latch.countDown ( ) ;
			progress.setProgress ( 1 ) ;
		}
	}

	/**
	 * Computes one matrix cell and its mirror. Each task gets its own DistanceCalculator because
	 * the calculator keeps the walk state in fields.
	 */
	private static class PairDistanceTask implements Runnable
	{
		private KmerIndex left ;
		private KmerIndex right ;
		private DistanceCalculator measure ;
		private double distance ;
		private CountDownLatch latch;
		private Activity progress;
		private int row;
		private int col;
		private Matrix matrix;

		private PairDistanceTask ( KmerIndex kmerLeft, KmerIndex kmerRight, DistanceCalculator m, CountDownLatch cdl, Activity p, int row, int col, Matrix matrix )
		{
			left = kmerLeft ;
			right = kmerRight ;
			measure = m ;
			latch = cdl ;
			progress = p ;
			this.row = row;
			this.col = col;
			this.matrix = matrix;
		}

		@Override
		public void run ()
		{
			if ( progress.shouldStop () )
			{
				latch.countDown ( ) ;
				return ;
			}
			try
			{
				distance = measure.distance ( left, right, progress ) ;
				latch.countDown ( ) ;
				matrix.setEntry ( row, col, distance ) ;
				matrix.setEntry ( col, row, distance ) ;
				progress.setProgress ( 1 ) ;
			}
			catch ( Exception e )
			{
				// A failing pair is logged and still counts down, so await does not wait on it
				// forever; its cells are not written.
				logger.error ( "", e ) ;
				latch.countDown ( ) ;
				progress.setProgress ( 1 ) ;
			}
		}
	}

	/**
	 * Calculate the Algo
	 *
	 * @throws AlgoException
	 * @throws InterruptedException
	 */
	@Override
	public void calculate(OutputHandler output, CallableExecutor macros) throws AlgoException, InterruptedException
	{
		// Parameters:
		Activity progress = getActivity() ;
		// Wraps the raw parameters to read k, the distance measure and the tree algorithm.
		KMerParameters plist = new KMerParameters ( getParameters() ) ;
		final int ksize = plist.kmerLength.get() ;

		// Calculate normalized frequencies
		progress.setCurrentActivity("Computing equilibrium frequencies");
		// First pass over the input: counts the sequences and, for DNA sequences, tallies residue
		// indices 0 to 3 for the background frequencies.
		int nSeq = 0 ;
		int[] nucleotideCount = new int[4] ;
		boolean dnaSeen = false ;
		for ( BasicSequence bs : SequenceTools.getBasicSequenceIterable ( SequenceType.REGULAR, getInputObjectsIteratorProvider ( ) ) )
		{
			nSeq += 1 ;
			if ( bs.getAlphabetType ().equals ( AlphabetTools.DNATYPE ) )
			{
				dnaSeen = true ;
				for ( int pos=0; pos<bs.getLength() ; pos++ )
				{
					byte resInd = bs.getResidueIndexAt(pos) ;
					if ( resInd >= 0 && resInd < 4 )
						nucleotideCount[resInd] += 1 ;
				}
			}
		}
		// Any DNA sequence selects the DNA alphabet with frequencies from the observed counts;
		// otherwise the protein alphabet is used with a fixed table.
		if ( dnaSeen )
		{
			alphabet = AlphabetTools.getAlphabet(AlphabetTools.DNATYPE) ;
			frequencies = new double[4] ;
			int norm = 0 ;
			for ( int i=0; i<4; i++ )
			{
				norm += nucleotideCount[i] ;
			}
			for ( int i=0; i<4; i++ )
			{
				// E.g. counts 30, 20, 20 and 30 give 0.3, 0.2, 0.2 and 0.3.
				frequencies[i] = (double)nucleotideCount[i]/(double)norm ;
			}
		}
		else
		{
			// Values are listed in the order of proteinSymbols. The loops below move each value to
			// the slot whose symbol has the same short name in the protein alphabet, so
			// frequencies follow alphabet indices.
			double[] swaDistribution = { 0.0866279, 0.0439720, 0.0390894, 0.0570451, 0.0193078, 0.0367281, 0.0580589, 0.0832518, 0.0244313,
					0.048466, 0.0862090, 0.0620286, 0.0195027, 0.0384319, 0.0457631, 0.0695179, 0.0610127, 0.0143859, 0.0352742, 0.0708956 };
			String[] proteinSymbols = new String[] { "Ala", "Arg", "Asn", "Asp", "Cys", "Gln", "Glu", "Gly", "His", "Ile", "Leu", "Lys", "Met", "Phe", "Pro", "Ser", "Thr", "Trp", "Tyr", "Val" } ;
			double[] swapActual = new double[20] ;
			alphabet = AlphabetTools.getAlphabet(AlphabetTools.PROTEINTYPE) ;
			Alphabet proteinAlphabet = AlphabetTools.getProteinAlphabet ( ) ;
			for ( byte srcIndex=0; srcIndex<20; srcIndex++ )
			{
				for ( byte dstIndex=0; dstIndex<20; dstIndex++ )
				{
					Symbol sourceSym = proteinAlphabet.getSymbol ( dstIndex );
					if ( sourceSym.getShortName().equals ( proteinSymbols[srcIndex] ) )
					{
						swapActual [dstIndex] = swaDistribution[srcIndex];
					}
				}
			}
			frequencies = swapActual ;
		}

		progress.setCurrentActivity("Counting k-mers");
		// Counting gets 0.2 of the progress and pair distances get 0.7, leaving 0.1 for the tree.
		Activity forProcess = progress.getChildActivity ( 0.2 ) ;
		// Second pass over the same input; it must yield exactly nSeq sequences, because the latch
		// and the task array are sized from the first pass.
		CountDownLatch latch = new CountDownLatch ( nSeq ) ;
		KmerCountTask[] tasks = new KmerCountTask[nSeq] ;
		int n = 0 ;
		for ( BasicSequence bs : SequenceTools.getBasicSequenceIterable ( SequenceType.REGULAR, getInputObjectsIteratorProvider ( ) ) )
		{
			Activity forTask = forProcess.getChildActivity ( 1.0/(double)nSeq ) ;
			KmerCountTask task = new KmerCountTask ( bs, forTask, latch, ksize ) ;
			tasks[n++] = task ;
		}
		// shutdown still lets queued tasks finish, and await blocks until every task has counted
		// down.
		ExecutorService taskPool = Executors.newFixedThreadPool ( Platform.getMaxProcessorCount() ) ;
		for ( int i=0; i<tasks.length; i++ )
			taskPool.submit ( tasks[i] ) ;
		taskPool.shutdown ( ) ;

		latch.await ( ) ;
		checkStop ( ) ;

		forProcess.setProgress ( 1 ) ;

		// kmerIndices[i] belongs to the i-th sequence of the input iteration.
		KmerIndex[] kmerIndices = new KmerIndex[nSeq] ;
		for ( int i=0; i<kmerIndices.length; i++ )
		{
			kmerIndices[i] = tasks[i].index ;
		}

		// {1,2},{1,3},... , {2,3}, ... etc.
		Activity forPairs = progress.getChildActivity ( 0.7 ) ;
		progress.setCurrentActivity("Computing pairwise distances");
		// E.g. 4 sequences give 6 pairs, each taking 1/6 of the pair progress.
		int nPairs = nSeq*(nSeq-1)/2 ;
		latch = new CountDownLatch ( nPairs ) ;
		PairDistanceTask[] tasks2 = new PairDistanceTask[nPairs] ;
		n = 0 ;

		Matrix matrix = new SimpleMatrix(nSeq, nSeq);

		for ( int i=0; i<nSeq-1; i++ )
		{
			for ( int j=i+1; j<nSeq; j++ )
			{
				Activity acId = forPairs.getChildActivity ( 1.0/(double)nPairs ) ;
				// Only the upper triangle gets tasks; each task also writes the mirror cell.
				PairDistanceTask pdt = new PairDistanceTask ( kmerIndices[i], kmerIndices[j], createDistance ( plist.distMeasure.get() ), latch, acId, i, j, matrix ) ;
				tasks2[n++] = pdt ;
			}
		}

		// Diagonal cells are set here because no task covers them.
		for(int i=0; i<nSeq; i++) {
			matrix.setEntry(i, i, 0);
		}

		ExecutorService taskPool2 = Executors.newFixedThreadPool ( Platform.getMaxProcessorCount() ) ;
		for ( int i=0; i<tasks2.length; i++ )
			taskPool2.submit ( tasks2[i] ) ;
		taskPool2.shutdown ( ) ;

		latch.await ( ) ;
		checkStop ( ) ;

		forPairs.setProgress ( 1 ) ;

		// A fresh calculator is created here only for its normalize method.
		DistanceCalculator normalizer = createDistance ( plist.distMeasure.get ( ) ) ;
		normalizer.normalize ( matrix ) ;

		progress.setCurrentActivity("Computing tree");

		Sequence[] seqs = new Sequence[nSeq] ;

		n = 0 ;
		// Third pass, with full Sequence objects. Row i of the matrix matches seqs[i] only if this
		// pass visits the sequences in the same order as the first two passes.
		for ( Sequence sequence : SequenceTools.getSequenceIterable ( SequenceType.REGULAR, getInputObjectsIteratorProvider ( ) ) )
		{
			seqs[n++] = sequence ;
		}

		List<PhyloTree> output3 = new ArrayList<PhyloTree> ( ) ;
		PhyloTree tree = null ;
		KMerParameters.TreeAlgoEnum mode = plist.treeAlgo.get ( ) ;
		PhylTreeToolsFacade pttf = PhylTreeToolsFacade.getInstance();
		if ( mode == KMerParameters.TreeAlgoEnum.NEIGHBOR_JOINING )
		{
			tree = pttf.getNeighbourJoinTree ( seqs, matrix ) ;
		}
		else if ( mode == KMerParameters.TreeAlgoEnum.UPGMA )
		{
			tree = pttf.getUPGMATree ( seqs, matrix ) ;
		}
		else
		{
			// Any other tree mode stops the run.
			throw new IllegalStateException( String.format("Undefined algo '%s'", mode.toString() ) ) ;
		}
		progress.setProgress ( 0.99 ) ;

		tree.validateIds ( ) ;

		tree.startNoUndoBlock ( ) ;
		// Named after the first input object, with a "_tree" suffix.
		tree.setName ( getInputObjectsIterator().next().getName() + "_tree" ) ;
		tree.addHistory ( createHistoryEntry ( seqs[0], mode, ksize, plist.distMeasure.get ( ) ) ) ;

		// Each node that carries a sequence gets a history entry pointing back to the tree,
		// written inside blocks that suppress undo and child histories.
		tree.startNoChildHistoriesBlock ( ) ;
		for ( PhyloNode node : IteratorTools.foreach ( PhyloTools.depthFirstIterator(tree.getRoot()) ) )
		{
			if ( node.getSeq() != null )
			{
				HistoryEntry he = new HistoryEntry ( "Used to create tree", getApplicationContext() ) ;
				he.addReferredObject ( tree ) ;
				node.getSeq().addHistory ( he ) ;
			}
		}
		tree.endNoChildHistoriesBlock ( ) ;
		tree.endNoUndoBlock ( ) ;

		output3.add ( tree ) ;

		progress.setProgress(1);

		// The tree is posted both to the output handler and to treeOutputChannel.
		output.postOutputObjects ( output3, this ) ;
		postToChannel(treeOutputChannel, output3);
	}

	/**
	 * Records the algorithm, k and the distance measure, referring to the first sequence.
	 */
	public HistoryEntry createHistoryEntry ( Sequence first, KMerParameters.TreeAlgoEnum algo, int k, KMerParameters.DistanceMeasureEnum dist )
	{
		HistoryEntry he = new HistoryEntry("Created phylogenetic tree", this.getApplicationContext() ) ;
		he.addParameterEntry("Algorithm", algo.toString()) ;
		he.addParameterEntry("K-mer based approach, where k", "" + k ) ;
		he.addParameterEntry("Distance measure", dist.toString()) ;
		he.addReferredObject(first);
		return he ;
	}

	@Override
	public void checkParametersAndInput(Target<String> errors)
	{
		super.checkParametersAndInput(errors);

		// Input check

		int tot = 0 ;

		for (ClcObject obj : getInputObjectsIteratorProvider())
		{
			// Each check returns right after recording its error, so at most one error is reported
			// per call.
			if(!(obj instanceof Sequence || obj instanceof SequenceList))
			{
				errors.put("Input object " + obj.getName() + " was of an unexpected type");
				return;
			}
			if ( obj instanceof Sequence )
				tot += 1 ;
			else
				tot += ((SequenceList)obj).size();
		}
		// The count includes every member of a sequence list.
		if ( tot < 2 )
		{
			errors.put("You must select at least two input sequences");
			return;
		}
		if ( tot > 30000 )
		{
			errors.put("Your input is not allowed to contain more than 30000 sequences");
			return;
		}
		{
			// All inputs must have the same nucleotide-or-not result as the first input.
			boolean first = true ;
			boolean nucl = false ;
			for (ClcObject inputObject : getInputObjectsIteratorProvider())
			{
				SequenceSource sequenceSource = (SequenceSource) inputObject ;
				if ( first )
				{
					nucl = SequenceTools.isNucleotide ( sequenceSource ) ;
					first = false ;
				}
				else
				{
					if ( SequenceTools.isNucleotide( sequenceSource ) != nucl )
					{
						errors.put("Cannot create tree from a mixture of nucleotide and amino acid sequences");
						return ;
					}
				}
			}
		}


	}

	/**
	 * Gets the name of the algorithm.
	 *
	 * @return the name of the algorithm
	 */
	@Override
	public String getName()
	{
		return "K-mer Based Tree Construction" ;
	}

	public HistoryEntry historyEntry()
	{
		return null;
	}

	/**
	 * Get the interpreter for the parameter list
	 * @return a KMerParameters
	 */
	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters env) {
		return new KMerParameters(env);
	}

	/**
	 * Gets the classKey attribute of the Algo object
	 *
	 * @return The classKey value
	 */
	@Override
	public String getClassKey() {
		return "kmer_tree_construction";
	}

	@Override
	public double getVersion() {
		return 1.2;
	}
}
