/*
 * Algorithm action that copies each selected nucleotide sequence list into a new list in which
 * every sequence marked as reversed is marked as not reversed. The action restricts input to
 * NucleotideSequenceList, adds itself to the debug misc group and creates the nested algorithm.
 * The algorithm first counts all sequences to size its progress. It then copies each input's
 * sequences through one shared builder, carries over the read group, name and paired settings,
 * records a history entry with the count of changed sequences, and posts each result as soon as it
 * is built.
 */
package com.zalvevio.plugins.actions.debugactions.misc;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import java.util.Iterator;

import javax.swing.JComponent;

public class ScrubSequenceListAction extends AlgoAction {

	private static final long serialVersionUID = 1590849664518722215L;
	
	public ScrubSequenceListAction() {
		super();
	}

	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * Basic properties
	 */

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	@Override
	public String getName() {
		return "Scrub Sequencelist";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "scrub sequence list";
	}

	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * Location
	 */

	public int getPreferredMenuLocation() {
		return 20;
	}

	public boolean isInToolBar() {
		return false;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	public JComponent getToolbarComponent() {
		return null;
	}

	/**
	 * Places this action in the debug misc group.
	 */
	protected void addToActionGroup() {
		StaticActionGroupDefinitions.DEBUG_MISC_GROUP.addAction( this );
	}
	
	public Algo createAlgo() {
		return new ScrubSequenceListAlgo( getManager() );
	}
	
	/**
	 * Only nucleotide sequence lists can be selected. The string is the prompt shown for that
	 * selection.
	 */
	public MultiSelectRestrictor createRestrictor( WarningReceptor rec ) {
		return new MultiSelectClassRestrictor( 
				new Class[]{ NucleotideSequenceList.class }, "Select nucleotide sequence list" );
	}
	
	protected String getHelpPropertyID() {
		return null;
	}

	/**
	 * Takes no parameters: getInterpreter returns null, and calculate reads only the input
	 * objects.
	 */
	private static class ScrubSequenceListAlgo extends Algo {

		public ScrubSequenceListAlgo( ApplicationContext appContext ) {
			super( appContext );
		}

		@Override
		public String getClassKey() {
			return "scrub_sequence_list";
		}

		@Override
		public String getName() {
			return "Scrub sequence list";
		}

		public double getVersion() {
			return 1.0;
		}

		protected AlgoParametersInterpreter getInterpreter( AlgoParameters parameters ) {
			return null;
		}

		@Override
		public void calculate( OutputHandler outputHandler,	CallableExecutor executor ) throws AlgoException, InterruptedException {		
			// max is the total sequence count over all inputs and current is the number copied so
			// far. Both are long to hold large totals.
			long max = 0;
			long current = 0;
			// This first pass only sums sequence counts. The inputs are iterated again below, and
			// once more per input for the history entry, so the provider must support repeated
			// iteration.
			for( ClcObject object : getInputObjectsIteratorProvider() ) {
				max += ( ( BasicSequenceAccessible )object ).getBasicSequenceAccessor().getBasicSequenceCount( SequenceType.ALL );
			}
			FactoryManager factoryManager = FactoryManager.getInstance();
			SequenceFactory seqFactory = factoryManager.getSequenceFactory();
			SequenceListBuilder builder = factoryManager.getSequenceListFactory().createBuilder();
			for( ClcObject object : getInputObjectsIteratorProvider() ) {
				getActivity().setCurrentActivity( "Processing " + object.getName() );
				SequenceList input = ( SequenceList )object;
				ReadGroup readGroup = input.getReadGroup();
				// A present read group is replaced by the object from createObject before being
				// set on the builder. A missing read group stays null.
				if( readGroup == null ) {
					readGroup = null;
				} else {
					readGroup = readGroup.createObject();
				}
				builder.setReadGroup( readGroup );
				BasicSequenceAccessor accessor = input.getBasicSequenceAccessor();
				Iterator<Sequence> iter = accessor.getSequenceIterator( SequenceType.ALL );
				int count = 0;
				while( iter.hasNext() ) {
					// The reversed flag is cleared on the sequence returned by createSequence, not
					// on the one read from the iterator. count tracks how many flags were cleared,
					// for the history comment.
					Sequence s = seqFactory.createSequence( ( Sequence )iter.next() );
					if( ReverseTools.isReversed( s ) ) {
						ReverseTools.setReversed( s, false );
						count++;					
					}
					builder.addSequence( s );
					current++;
					// Progress is updated every 255 sequences. For example, with max 1000 it is
					// set at 255, 510 and 765, giving 0.255, 0.51 and 0.765. When max is 0 the
					// loop body never runs, so no division by zero happens.
					if( current % 255 == 0 ) {
						getActivity().setProgress( ( double )current / ( double )max );
					}
				}
				SequenceList result = builder.finish();
				// Name, paired settings and history are set inside a no-undo block, which is
				// closed only after the history entry is added.
				result.startNoUndoBlock();
				result.setName( input.getName() );
				// A paired input passes its read orientation and its minimum and maximum distance
				// on to the result.
				if( PairedSequenceListTools.isPairedSequenceList( input ) ) {
					PairedSequenceListTools.setPairedSequenceList(result, PairedSequenceListTools.getReadOrientation(input), PairedSequenceListTools.getMinDistance(input), PairedSequenceListTools.getMaxDistance(input));
				}
				// The helper entry refers to every input of the algorithm. All of them are removed
				// and only the list this result came from is added back, so each result's history
				// points at its own input.
				HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects( result, this );
				for( ClcObject o : getInputObjectsIteratorProvider() ) {
					entry.removeReferredObject( o );
				}
				entry.addReferredObject( input );
				// Records reversed sequences over the total in this list, for example 'Reversed
				// '3/120''.
				entry.setComment( "Reversed '" + count +"/" + accessor.getBasicSequenceCount( SequenceType.ALL ) + "'" );
				result.addHistory( entry );
				result.endNoUndoBlock();
				// Each result is posted inside the loop, giving one output per input list.
				outputHandler.postOutputObjects( CreateList.of( result ), this );
			}
		}
	}
}
