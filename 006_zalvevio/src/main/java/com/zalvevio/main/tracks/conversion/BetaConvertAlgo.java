/*
 * Rebuilds genome tracks of an older storage form into newly built tracks, starting from the first
 * input object: a folder, which is first counted and then walked recursively, a single track set,
 * or a single track. For each track set, every track is rebuilt by its type into a new folder
 * created beside the set, together with a track list that refers to all the rebuilt tracks. The
 * original set is removed only when every step succeeded. The fields totalCount and convertedSoFar
 * are shared across the calls; totalCount must be set before any track set is converted, because
 * each set's share of progress is divided by it. calculate opens an authenticator session on the
 * input's persistence model before converting and closes it in a finally block.
 */
package com.zalvevio.main.tracks.conversion;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceContainerVisitor;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.session.UserContext;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SequentialDoubleGraphTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.framework.history.History;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.project.FolderObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class BetaConvertAlgo extends Algo {

	
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "BetaConvertAlgo");

    /**
     * Identifier returned by getClassKey.
     */
    private static final String ID = "convert_data_types";
    
    private static final double VERSION = 1.0;

    
	public BetaConvertAlgo(ApplicationContext ctx) {
		super(ctx);
	}

	@Override
	public String getName() {
		return "Convert data types";
	}
	
	/**
	 * Number of track sets to convert. A folder input fills it in a counting pass, and a track set
	 * input adds one. convert(TrackSetImpl) divides 1.0 by it to get each set's progress share, so
	 * 4 sets get 0.25 each.
	 */
	final AtomicInteger totalCount = new AtomicInteger(0);
	/**
	 * Incremented only when a track set converts with no exceptions. The final failure message
	 * reports it against totalCount.
	 */
	int convertedSoFar = 0;
	
	@Override
	public void calculate(final OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {

		// Only the first input object is used; any further inputs are ignored.
		final ClcObject input = (ClcObject) getInputObjectsIterator().next();
		final PersistenceModel pm = input.getPersistenceModel();
		
		try
		{
			// The session is opened outside the following try. If authentication fails, endSession
			// is never reached, and the failure is wrapped as an AlgoException.
			beginSession(pm);
		}
		catch(AuthenticationFailureException e)
		{
			throw new AlgoException(e);
		}
		

		try
		{
			convert(input, handler);
		}
		finally
		{
			// Runs on success, on AlgoException and on InterruptedException alike, so the
			// authenticator session is always closed once it has been begun.
			endSession(pm);
		}
	}


	private void convert(ClcObject obj, final OutputHandler handler)
	throws AlgoException,
		InterruptedException
	{
		// Every branch below either assigns this list or throws, so it is never null when its size
		// is checked at the end.
		List<Exception> failedTrackSets = null;
		
		if(obj instanceof FolderObject)
		{

			final PersistenceContainer pc = ((FolderObject)obj).getPersistenceContainer();

			try
			{
				// Counting has to finish before any track set is converted, since
				// convert(TrackSetImpl) uses totalCount to size its progress share.
				getActivity().setCurrentActivity("Counting track sets");
				handler.postStatus(getActivity().getCurrentActivity(), this);
				PersistenceUtil.visitRecursively(pc, new PersistenceContainerVisitor() {

					@Override
					public void visit(PersistenceStructure ps) {
						// Tests the stored type of the structure, so the counting pass does not
						// need to load each object.
						if(TrackSetImpl.class.isAssignableFrom(ps.getType()))
						{
							totalCount.incrementAndGet();
						}
					}
				});
			}
			catch (PersistenceException e) {
				throw new AlgoException(e);
			}
			failedTrackSets = convert(pc, handler);
		}
		else if(obj instanceof TrackSetImpl)
		{
			// A lone track set counts as one, so its activity gets the full 1.0 share of progress.
			totalCount.incrementAndGet();
			failedTrackSets = convert((TrackSetImpl)obj, handler);
			
		}
		else if(obj instanceof Track)
		{
			// For a single track the list stays empty, because any failure here is thrown directly
			// as an AlgoException instead of being collected.
			failedTrackSets = new ArrayList<Exception>();

		    obj.increaseUsage();
		    Track<?> converted = null;
		    Track<?> track = (Track<?>)obj;

			try
			{
				PersistenceContainer folder = obj.getParent();
				converted = convert(track, getActivity());
				// The original is released and set to null as soon as it is converted, so the
				// finally block does not decrease its usage a second time.
				track.decreaseUsage();
				track = null;
				
				folder.remove(obj, null);
				
				converted.increaseUsage();
				folder.insertBefore(converted, null, track);
				converted.decreaseUsage();
				// Set to null after its usage is released, so that the finally block does not
				// release it again.
				converted = null;
			}
			catch(Exception e)
			{
				throw new AlgoException(e);
			}
			finally
			{
				// Only references still held, meaning an exception happened part-way through, are
				// released here.
				if(converted != null)
				{
					converted.decreaseUsage();
				}
				if(track != null)
				{
					track.decreaseUsage();
				}
			}
		}
		else
		{
			throw new AlgoException("Does not know how to handle type " + obj.getClass().getName());
		}

		
		getActivity().setProgress(1.0);
		// Any collected failure ends the run with an AlgoException whose cause is the first
		// exception, for example "Only 3 out of a total of 4 track sets were converted
		// successfully".
		if(failedTrackSets.size() > 0)
		{
			throw new AlgoException("Only " + this.convertedSoFar + " out of a total of " + totalCount.intValue() + " track sets were converted successfully. See log for details", failedTrackSets.get(0));
		}
		
	}


	/**
	 * Walks a folder depth-first and returns the exceptions instead of throwing them, so one
	 * failing track set does not stop the others. If the folder cannot be listed, the result holds
	 * just that exception.
	 */
	private List<Exception> convert(PersistenceContainer topFolder, final OutputHandler handler)
			throws InterruptedException 
	{
		getActivity().setCurrentActivity("Converting folder " + topFolder.getName());
		handler.postStatus(getActivity().getCurrentActivity(), this);

		List<Exception> res = new ArrayList<Exception>();
		Iterator<PersistenceStructure> it;
		try 
		{
			it = topFolder.list();
		} 
		catch (PersistenceException e) {
			res.add(e);
			return res;
		}
		
		while(it.hasNext())
		{
			// Checked before each child, so a stop request ends the walk with
			// InterruptedException.
			getActivity().checkStop();
			PersistenceStructure next = it.next();
			if(next instanceof PersistenceContainer)
			{
				// Subfolders are converted recursively, and their exceptions are merged into this
				// folder's list.
				res.addAll(convert((PersistenceContainer)next, handler));
			}
			else if(TrackSetImpl.class.isAssignableFrom(next.getType()))
			{
				try
				{
					// Loading the object can itself fail. That failure is recorded like a
					// conversion failure, and the walk continues.
					res.addAll(convert((TrackSetImpl)next.getObject(), handler));
				}
				catch(Exception e)
				{
					res.add(e);
				}
			}
		}

		handler.postStatus("Finished converting folder " + topFolder.getName(), this);
		
		return res;
	}

	/**
	 * Converts one track set into a new folder that holds the rebuilt tracks and a track list. It
	 * returns the exceptions it met, and it removes the original set only when that list is empty.
	 */
	private List<Exception> convert(TrackSetImpl trackSet, final OutputHandler handler) 
	{
		handler.postStatus("Converting Track Set " + trackSet.getName(), this);
		trackSet.increaseUsage();
		// Each set takes 1/totalCount of the overall progress, so totalCount must already be at
		// least one here.
		final Activity trackSetActivity = getActivity().getChildActivity(1.0/this.totalCount.intValue());
		PersistenceContainer topFolder = trackSet.getParent();
		List<Exception> exceptions = new ArrayList<Exception>();

		try
		{
			PersistenceContainer folder;
			// The new folder takes the set's name and is placed just before the set in the same
			// parent.
			folder = topFolder.createContainerBefore(trackSet.getName(), null, trackSet);

			List<Track<?>> tracks = trackSet.getTracks();
			final TrackFactory factory = FactoryManager.getInstance().getTrackFactory();
			final TrackList trackList = factory.createTrackList(trackSet.getName(), trackSet.getGenome());
			trackList.startNoUndoBlock();
			// One history entry is shared by the whole list. It refers to every track that was
			// saved, and it is attached after the loop.
			HistoryEntry entry = new HistoryEntry("Converted from track set", getApplicationContext());
			for(int i = 0; i < tracks.size(); ++i)
			{
				trackSetActivity.checkStop();
				Track<?> track = tracks.get(i);
				// Each track gets 1/n of the set's share, and half of that goes to the rebuild
				// itself. With 4 tracks, each gets 0.25 and its conversion 0.125. The rest is
				// filled by setProgress(1.0) once the track is saved.
				Activity trackActivity = trackSetActivity.getChildActivity(1.0/tracks.size());
				try
				{
					trackActivity.setCurrentActivity("Converting track " + track.getName() + " in track set " + trackSet.getName());
					Track<?> converted = convert(track, trackActivity.getChildActivity(0.5));
					
					converted.increaseUsage();
					trackActivity.setCurrentActivity("Saving track " + converted.getName());
					folder.insertBefore(converted, null, null);
					trackList.add(converted);
					entry.addReferredObject(converted);
					converted.decreaseUsage();
					
					trackActivity.setProgress(1.0);
				}
				catch(Exception e)
				{
					// A failing track is recorded and reported, but the loop goes on. The track
					// list is still saved, holding only the tracks that succeeded.
					exceptions.add(e);
					handler.postMessage("NB! Could not convert track " + track.getName() + ": " + e.getMessage() + " (" + e.getClass().getName() + ")", this);
				}

			}
			trackList.endNoUndoBlock();
			trackList.addHistory(entry);
			folder.insertBefore(trackList, null, null);
			trackList.increaseUsage();
			trackList.decreaseUsage();
		}
		catch(Exception e)
		{
	        // Reached for failures outside the per-track handling, such as folder creation or
	        // saving the track list.
	        LOGGER.error("NB! Track Set " + trackSet.getName() + " could not be converted", e);
			handler.postMessage("NB! Track Set " + trackSet.getName() + " could not be converted: " + e.getMessage(), this);
			exceptions.add(e);
		}
		finally
		{
			// Usage is released and progress completed whether or not the set converted.
			trackSet.decreaseUsage();
			trackSetActivity.setProgress(1.0);
		}
		// The original set is kept next to the new folder whenever anything failed. If removing it
		// fails, that is only logged, and the set still counts as converted.
		if(exceptions.size() == 0)
		{
			try {
				topFolder.remove(trackSet, null);
            } 
			catch (PersistenceException e) {
	            LOGGER.error("", e);
            }
			handler.postStatus("Track Set " + trackSet.getName() + " converted", this);
			this.convertedSoFar++;
		}
		else
		{
			handler.postStatus("NB! Track Set " + trackSet.getName() + " could not be completely converted", this);			
		}
	
		return exceptions;
 	}

	
	/**
	 * Rebuilds one track chromosome by chromosome with the builder matching its kind. It then
	 * copies the history entries and annotations. Each chromosome's progress share is its length
	 * divided by the genome length, so 50,000,000 of 3,000,000,000 gives about 0.0167.
	 */
	private Track<?> convert(Track<?> track, Activity activity)
			throws InterruptedException {
		
		Set<Chromosome> chromosomes = track.getGenome().getChromosomes();
		Track<?> res;
		
		if(chromosomes.size() > 0)
		{
			// GenomeTrax tracks are copied as they are instead of being rebuilt
			Tracklet<?> tracklet = track.getTracklet(track.getGenome().getChromosomes().iterator().next());
			// The check looks only at the tracklet of the first chromosome the set's iterator
			// returns. This early return also skips the history and annotation copy below.
			if(tracklet.getClass().getName().contains("GenomeTrax"))
			{
				res = (Track<?>)track.createObject();
				activity.setProgress(1.0);
				return res;
			}
		}
		final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();

		// Every builder registered here is disposed in the finally block, whether the track was
		// finished or an exception was thrown.
		final TemporaryObjectManager tom = new TemporaryObjectManager();
		try
		{
			//////////////////////////////////////
			//////// Feature Tracks
			if (track instanceof FeatureTrack) {

				final FeatureTrackBuilder trackBuilder = trackFactory.createFeatureTrackBuilder(track.getName(), track.getGenome());
				tom.registerCleanupable(trackBuilder);

				for(final Chromosome chr : chromosomes)
				{
					final Activity chrActivity = activity.getChildActivity((double)chr.getLength() / (double)track.getGenome().getLength());

					final FeatureTrackletBuilder builder = trackFactory.createFeatureTrackletBuilder(chr, ((FeatureTrack)track).getFeatureTypes());
					final FeatureTracklet tracklet = ((FeatureTrack)track).getTracklet(chr);
					final TrackCursor<Feature> cursor = tracklet.getCursor();
					while(cursor.hasNext())
					{
						// Feature tracks check for a stop request per feature, while the other
						// kinds check per chromosome or per buffer.
						chrActivity.checkStop();
						final TrackItem<Feature> next = cursor.next();
						builder.add(next.get());
						// Progress within a chromosome is the item's start divided by the
						// chromosome length.
						chrActivity.setProgress((double)next.getStart() / (double)chr.getLength());
					}
					final FeatureTracklet resTracklet = builder.finish();
					trackBuilder.add(resTracklet);
					chrActivity.setProgress(1.0);
				}

				res = trackBuilder.finish((FeatureTrackType)((FeatureTrack)track).getTrackType());
			}
			///////////////////////////////////////////////////////
			//////// Symbol Tracks
			else if (track instanceof SymbolTrack) {

				final SymbolTrackBuilder trackBuilder = trackFactory.createSymbolTrackBuilder(track.getName(), track.getGenome(), ((SymbolTrack)track).getAlphabet());
				tom.registerCleanupable(trackBuilder);

				for(final Chromosome chr : chromosomes)
				{
					activity.checkStop();
					final Activity chrActivity = activity.getChildActivity((double)chr.getLength() / (double)track.getGenome().getLength());
					final SymbolTracklet tracklet = ((SymbolTrack)track).getTracklet(chr);
					final TrackCursor<SymbolSource> cursor = tracklet.getCursor();
					// Only the first cursor item is used, as the symbol source for the whole
					// chromosome. A chromosome with no item fails the whole track.
					if(cursor.hasNext())
					{
						final TrackItem<SymbolSource> next = cursor.next();
						SymbolTracklet resTracklet = trackFactory.createSymbolTracklet(chr, next.get(), chrActivity);
						trackBuilder.add(resTracklet);
						chrActivity.setProgress(1.0);
					}
					else
					{
						throw new IllegalStateException(track.getName() + " had no symbols for chromosome " + chr.getName());
					}
				}

				res = trackBuilder.finish();
			}			
			////////////////////////////////////////////////
			//////// Match Tracks
			else if (track instanceof MatchTrack) {

				final MatchTrackBuilder trackBuilder = trackFactory.createMatchTrackBuilder(track.getName(), track.getGenome());
				tom.registerCleanupable(trackBuilder);

				for(final Chromosome chr : chromosomes)
				{
					activity.checkStop();
					final Activity chrActivity = activity.getChildActivity((double)chr.getLength() / (double)track.getGenome().getLength());

					final MatchTracklet tracklet = ((MatchTrack)track).getTracklet(chr);

					final TrackCursor<ScatteredLocalAlignment> cursor = tracklet.getCursor();

					// Adapts the cursor into an iterator of the alignments it carries, as
					// createMatchListTracklet requires. Removal is rejected.
					Iterator<ScatteredLocalAlignment> slaIterator = new Iterator<ScatteredLocalAlignment>() {
						
						@Override
						public boolean hasNext() {
							return cursor.hasNext();
						}

						@Override
						public ScatteredLocalAlignment next() {
							return cursor.next().get();
						}

						@Override
						public void remove() {
							throw new UnsupportedOperationException();
						}
					};

					// The read count is taken from the source tracklet's match list view, not
					// counted from the iterated alignments.
					MatchTracklet resTracklet = trackFactory.createMatchListTracklet(chr, slaIterator, tracklet.asMatchList().getReadCount(), ((MatchTrack)track).getReferenceSequence(chr), chrActivity);
					trackBuilder.add(resTracklet);
					chrActivity.setProgress(1.0);
				}

				res = trackBuilder.finish();
			}			
			//////////////////////////////////////////////	
			//////// Graph Tracks
			else if (track instanceof GraphTrack) {

				final GraphTrackBuilder trackBuilder = trackFactory.createGraphTrackBuilder(track.getName(), track.getGenome());
				tom.registerCleanupable(trackBuilder);

				for(final Chromosome chr : chromosomes)
				{
					activity.checkStop();
					final Activity chrActivity = activity.getChildActivity((double)chr.getLength() / (double)track.getGenome().getLength());

					final GraphTracklet tracklet = ((GraphTrack)track).getTracklet(chr);
					final TrackCursor<DoubleSource> cursor = tracklet.getCursor();
					if(cursor.hasNext())
					{
						final DoubleSource doubleSource = cursor.next().get();
						
						// Values are copied in chunks of at most 100000. For a length of 250,000,
						// the chunks are 100000, 100000 and 50000, and progress moves to 0.4, 0.8
						// and 1.0.
						double[] buffer = new double[100000];
						final SequentialDoubleGraphTrackletBuilder builder = trackFactory.createSequentialDoubleGraphTrackletBuilder(chr);
						int doublesLeft = doubleSource.length();
						int srcOffset = 0;
						while(doublesLeft > 0)
						{
							chrActivity.checkStop();
							final int count = Math.min(buffer.length, doublesLeft);
							doubleSource.arrayCopy(srcOffset, buffer, 0, count);
							builder.add(buffer, 0, count);
							srcOffset += count;
							doublesLeft -= count;
							chrActivity.setProgress((double)(doubleSource.length() - doublesLeft) / (double)doubleSource.length());
						}
						final GraphTracklet resTracklet = builder.finish();
						trackBuilder.add(resTracklet);
						chrActivity.setProgress(1.0);
					}
					else
					{
						// As with symbol tracks, a chromosome without a data source makes the
						// whole track fail.
						throw new IllegalStateException(track.getName() + " had no data for chromosome " + chr.getName());
					}
				}

				res = trackBuilder.finish();
			}			
			else
			{
				res = null;
			}
		}
		finally 
		{
			tom.disposeAll();
		}

		// Copy history and annotations
		res.startNoUndoBlock();
		res.startEventBlock();

		// History entries are added to the rebuilt track in the source's order, inside the no-undo
		// and event blocks opened just above.
		final History history = track.getHistory();
		for(final HistoryEntry entry : history.getEntries())
		{
			res.addHistory(entry);
		}

		{
			// Each annotation key is copied together with the value it maps to on the source
			// track.
			final NoRemovalIterator<Object> annotationIterator = track.getAnnotationKeyIterator();
			while(annotationIterator.hasNext())
			{
				final Object key = annotationIterator.next();
				
				res.addAnnotation(key, track.getAnnotation(key));
			}
		}


		// The blocks are closed in the reverse of the order they were opened.
		res.endEventBlock();
		res.endNoUndoBlock();
		
		activity.setProgress(1.0);
		
		return res;
	}
	

	/**
	 * Ends a session only when the structure is a PersistenceModel that has an authenticator,
	 * mirroring the conditions in beginSession.
	 */
	private void endSession(PersistenceStructure referencedPersistenceModel) {
		if(referencedPersistenceModel instanceof PersistenceModel)
			{
			Authenticator auth = ((PersistenceModel) referencedPersistenceModel).getAuthenticator();
			if(auth != null)
				{
				auth.endSession();
				}
			}
		}
	/**
	 * Begins a session with the current user's name and password. It does nothing when there is no
	 * user context, the structure is null or not a PersistenceModel, or there is no authenticator.
	 * A null password is passed as an empty string.
	 */
	private void beginSession(PersistenceStructure referencedPersistenceModel) throws AuthenticationFailureException {
		UserContext userContext = getApplicationContext().getUserContext();
		if(userContext != null)
			{
			if(referencedPersistenceModel != null)
				{
				if(referencedPersistenceModel instanceof PersistenceModel)
					{
					Authenticator auth = ((PersistenceModel) referencedPersistenceModel).getAuthenticator();
					if(auth != null)
						{
						char[] password = userContext.getPassword();
						auth.beginSession(userContext.getUsername(), (password == null ? "" : new String(password)));
						}
					}
				}
			}
		}

	@Override
	public String getClassKey() {
	    return ID;
    }

	@Override
    public double getVersion() {
	    return VERSION;
    }

	
}
