/*
 * Rebuilds genome tracks through the TrackFactory builders, either one track, one TrackSetImpl, or
 * every TrackSetImpl found under a folder tree. calculate takes the first input object and opens
 * an authentication session on its persistence model. It then hands the object to convertObject,
 * which dispatches on its type and closes the session afterwards. For folders, a counting pass
 * fills trackSetCount before any conversion starts, because convertTrackSet divides progress by
 * that count. Each track set becomes a new sibling folder holding the rebuilt tracks plus a
 * TrackList. Per-set and per-track failures are collected in lists rather than thrown, and are
 * reported together at the end.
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrackBuilder;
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
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.project.FolderObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class ConvertDataTypesAlgo extends Algo
{

	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "BetaConvertAlgo");

	public ConvertDataTypesAlgo(final ApplicationContext applicationcontext)
	{
		super(applicationcontext);
	}

	@Override
	public String getName()
	{
		return "Convert data types";
	}

	/**
	 * Total number of track sets to convert, filled before any set is converted. Each set gets a
	 * progress share of 1 / trackSetCount; with 4 sets, each child activity spans 0.25 of the
	 * whole run.
	 */
	final AtomicInteger trackSetCount = new AtomicInteger(0);
	/**
	 * Incremented at the end of every convertTrackSet call that returns normally. It is only read
	 * for the failure message built in convertObject.
	 */
	int convertedSetCount = 0;

	@Override
	public void calculate(final OutputHandler outputhandler, final CallableExecutor callableexecutor)
	        throws AlgoException, InterruptedException
	{
		// Only the first input object is converted; any further inputs are ignored.
		final ClcObject obj = (ClcObject)getInputObjectsIterator().next();

		PersistenceModel model = obj.getPersistenceModel();
		try
		{
			// The session is opened on the object's persistence model, so the instanceof check in
			// beginAuthSession passes for any non-null model.
			beginAuthSession(model);
		}
		catch (AuthenticationFailureException x)
		{
			throw new AlgoException(x);
		}
		try
		{
			// The finally block ends the session whether conversion succeeds, fails or is
			// interrupted.
			convertObject(obj, outputhandler);
		}
		finally
		{
			endAuthSession(model);
		}
	}

	private void convertObject(ClcObject obj, OutputHandler out) throws AlgoException, InterruptedException
	{
		final List<Exception> errors;
		if (obj instanceof FolderObject)
		{
			final PersistenceContainer pc = ((FolderObject)obj).getPersistenceContainer();
			try
			{
				// The counting pass has to run before convertFolder, because convertTrackSet reads
				// trackSetCount to size its progress share.
				getActivity().setCurrentActivity("Counting track sets");
				out.postStatus(getActivity().getCurrentActivity(), this);
				PersistenceUtil.visitRecursively(pc, new PersistenceContainerVisitor()
				{
					@Override
					public void visit(final PersistenceStructure s)
					{
						// The test uses the structure's declared type, without calling getObject,
						// so counting does not need each object's content.
						if (TrackSetImpl.class.isAssignableFrom(s.getType()))
							trackSetCount.incrementAndGet();
					}
				});
			}
			catch (final PersistenceException e)
			{
				throw new AlgoException(e);
			}

			errors = convertFolder(pc, out);
		}
		else if (obj instanceof TrackSetImpl)
		{
			trackSetCount.incrementAndGet();
			errors = convertTrackSet((TrackSetImpl)obj, out);
		}
		else if (obj instanceof Track)
		{
			// A lone track is replaced in its own parent container, not converted into a new
			// folder. Any failure here is rethrown at once, not collected.
			errors = new ArrayList<Exception>();
			obj.increaseUsage();
			Track<?> dest = null;
			Track<?> src = (Track<?>)obj;
			try
			{
				final PersistenceContainer dummy = obj.getParent();
				dest = convertTrack(src, getActivity());
				// Each reference is released and set to null as soon as it is no longer needed.
				// This keeps the finally block from releasing it a second time; on an exception,
				// finally releases only whichever reference is still set.
				src.decreaseUsage();
				src = null;
				dummy.remove(obj, null);
				dest.increaseUsage();
				dummy.insertBefore(dest, null, src);
				dest.decreaseUsage();
				dest = null;
			}
			catch (final Exception e)
			{
				throw new AlgoException(e);
			}
			finally
			{
				if (dest != null)
					dest.decreaseUsage();
				if (src != null)
					src.decreaseUsage();
			}
		}
		else
			throw new AlgoException("Does not know how to handle type " + obj.getClass().getName());

		// Progress is completed even when errors were collected, before the failure is reported.
		getActivity().setProgress(1.0);
		// Only the first collected exception becomes the cause; the others appear only in posted
		// messages and the log.
		if (errors.size() > 0)
			throw new AlgoException("Only " + convertedSetCount + " out of a total of " + trackSetCount.intValue()
			        + " track sets were converted successfully. See log for details", errors.get(0));
	}

	/**
	 * Walks one container, recursing into subcontainers and converting every track set it finds.
	 * Errors from listing, loading or converting are returned rather than thrown, so one bad entry
	 * does not stop its siblings. Only an interruption from checkStop ends the walk early.
	 */
	private List<Exception> convertFolder(final PersistenceContainer pc, final OutputHandler out) throws InterruptedException
	{
		getActivity().setCurrentActivity("Converting folder " + pc.getName());
		out.postStatus(getActivity().getCurrentActivity(), this);
		final List<Exception> errors = new ArrayList<Exception>();
		final Iterator<?> i;
		try
		{
			i = pc.list();
		}
		catch (final PersistenceException e)
		{
			// If the container cannot be listed, that single error is returned and nothing inside
			// it is visited.
			errors.add(e);
			return errors;
		}
		while (i.hasNext())
		{
			getActivity().checkStop();
			final PersistenceStructure obj = (PersistenceStructure)i.next();
			if (obj instanceof PersistenceContainer)
				errors.addAll(convertFolder((PersistenceContainer)obj, out));
			else if (TrackSetImpl.class.isAssignableFrom(obj.getType()))
				try
				{
					errors.addAll(convertTrackSet((TrackSetImpl)obj.getObject(), out));
				}
				catch (final Exception e)
				{
					errors.add(e);
				}
		}
		out.postStatus("Finished converting folder " + pc.getName(), this);
		return errors;
	}

	/**
	 * Converts one track set into a folder created in the same parent, just before the set, and
	 * named after it. Each track is rebuilt, saved in that folder, added to a new TrackList and
	 * recorded in one history entry. The list is inserted into the folder after all tracks. The
	 * original set is removed only when every step succeeded.
	 */
	private List<Exception> convertTrackSet(final TrackSetImpl tsi, final OutputHandler out)
	{
		out.postStatus("Converting Track Set " + tsi.getName(), this);
		tsi.increaseUsage();
		// The set's share of overall progress; with 2 sets this is 0.5.
		final Activity tsa = getActivity().getChildActivity(1.0 / trackSetCount.intValue());
		final PersistenceContainer dummy = tsi.getParent();
		final List<Exception> errors = new ArrayList<Exception>();
		try
		{
			final PersistenceContainer folder = dummy.createContainerBefore(tsi.getName(), null, tsi);
			final List<Track<?>> tracks = tsi.getTracks();
			final TrackList tl = FactoryManager.getInstance().getTrackFactory().createTrackList(tsi.getName(), tsi.getGenome());
			tl.startNoUndoBlock();
			final HistoryEntry he = new HistoryEntry("Converted from track set", this.getApplicationContext());
			for (int j = 0; j < tracks.size(); j++)
			{
				tsa.checkStop();
				final Track<?> t = tracks.get(j);
				// With 2 sets and 4 tracks, each track spans 0.125 of the total and convertTrack
				// gets half of that, 0.0625. An empty track list skips the loop, so no division by
				// zero occurs.
				final Activity ca = tsa.getChildActivity(1.0 / tracks.size());
				try
				{
					ca.setCurrentActivity("Converting track " + t.getName() + " in track set " + tsi.getName());
					// The other half of the track's share covers saving and adding it to the list.
					final Track<?> crt = convertTrack(t, ca.getChildActivity(0.5));
					crt.increaseUsage();
					ca.setCurrentActivity("Saving track " + crt.getName());
					folder.insertBefore(crt, null, null);
					tl.add(crt);
					he.addReferredObject(crt);
					crt.decreaseUsage();
					ca.setProgress(1.0);
				}
				catch (final Exception e)
				{
					// A failing track is recorded and skipped, and the remaining tracks are still
					// converted.
					errors.add(e);
					final String msg = "NB! Could not convert track " + t.getName() + ": " + e.getMessage() + " (" + e.getClass().getName() + ")";
					out.postMessage(msg, this);
				}
			}
			tl.endNoUndoBlock();
			tl.addHistory(he);
			folder.insertBefore(tl, null, null);
			tl.increaseUsage();
			tl.decreaseUsage();
		}
		catch (final Exception e)
		{
			// This catch covers failures outside the per-track loop, such as creating the folder
			// or the track list.
			logger.error("NB! Track Set " + tsi.getName() + " could not be converted", e);
			out.postMessage("NB! Track Set " + tsi.getName() + " could not be converted: " + e.getMessage(), this);
			errors.add(e);
		}
		finally
		{
			tsi.decreaseUsage();
			tsa.setProgress(1.0);
		}
		// With any error, the original set stays in place beside the partly filled new folder, so
		// no data is lost.
		if (errors.size() == 0)
			try
			{
				dummy.remove(tsi, null);
			}
			catch (final PersistenceException e)
			{
				// A failed removal is only logged; the set is still reported as converted.
				logger.error("", e);
			}
		else
		{
			out.postStatus("NB! Track Set " + tsi.getName() + " could not be completely converted", this);
			convertedSetCount++;
			return errors;
		}
		out.postStatus("Track Set " + tsi.getName() + " converted", this);
		convertedSetCount++;
		return errors;
	}

	/**
	 * Builds a new track of the same kind as old, chromosome by chromosome, then copies history
	 * entries and annotations onto it. Each chromosome's child activity is weighted by length; a
	 * chromosome of length 50 in a genome of length 200 gets 0.25 of a.
	 */
	private Track<?> convertTrack(final Track<?> old, final Activity a) throws InterruptedException
	{
		final Set<Chromosome> chroms = old.getGenome().getChromosomes();
		if (chroms.size() > 0)
		{
			// Only the tracklet of the first chromosome in the set's iteration order is inspected.
			final Tracklet<?> tr = old.getTracklet(old.getGenome().getChromosomes().iterator().next());
			String trareclazz = tr.getClass().getName();
			if (trareclazz.contains("GenomeTrax"))
			{
				// Tracks whose tracklet class name matches are recreated via createObject instead
				// of being rebuilt through a builder.
				Track<?> nom = (Track<?>)old.createObject();
				a.setProgress(1.0);
				return nom;
			}
		}
		final TrackFactory tf = FactoryManager.getInstance().getTrackFactory();
		Track<?> res = null;
		// Builders are registered here so that disposeAll in the finally block cleans them up
		// whether finish succeeds or an exception escapes.
		TemporaryObjectManager man = new TemporaryObjectManager();
		try
		{
			if (old instanceof FeatureTrack)
			{
				final FeatureTrackBuilder ftb = tf.createFeatureTrackBuilder(old.getName(), old.getGenome());
				man.registerCleanupable(ftb);
				for (final Chromosome c : chroms)
				{
					final Activity ca = a.getChildActivity(c.getLength() / (double)old.getGenome().getLength());
					final FeatureTrackletBuilder ftlb = tf.createFeatureTrackletBuilder(c, ((FeatureTrack)old).getFeatureTypes());
					final TrackCursor cursor = ((FeatureTrack)old).getTracklet(c).getCursor();
					while (cursor.hasNext())
					{
						ca.checkStop();
						final TrackItem ti = cursor.next();
						ftlb.add((Feature)ti.get());
						// Progress inside a chromosome follows the start position of the last
						// feature added, relative to the chromosome length.
						ca.setProgress(ti.getStart() / (double)c.getLength());
					}
					ftb.add(ftlb.finish());
					ca.setProgress(1.0);
				}
				res = (Track<?>)ftb.finish((FeatureTrackType)((FeatureTrack)old).getTrackType());
			}
			else if (old instanceof SymbolTrack)
			{
				final SymbolTrackBuilder stb = tf.createSymbolTrackBuilder(old.getName(), old.getGenome(), ((SymbolTrack)old).getAlphabet());
				man.registerCleanupable(stb);
				for (final Chromosome c : chroms)
				{
					a.checkStop();
					final Activity ca = a.getChildActivity(c.getLength() / (double)old.getGenome().getLength());
					final TrackCursor tc = ((SymbolTrack)old).getTracklet(c).getCursor();
					// Only the first cursor item is used; it holds the whole chromosome's symbol
					// source. A chromosome without an item aborts the whole track.
					if (tc.hasNext())
					{
						final TrackItem ti = tc.next();
						final SymbolTracklet t = tf.createSymbolTracklet(c, (SymbolSource)ti.get(), ca);
						stb.add(t);
					}
					else
						throw new IllegalStateException(old.getName() + " had no symbols for chromosome " + c.getName());
					ca.setProgress(1.0);
				}
				res = (Track<?>)stb.finish();
			}
			else if (old instanceof MatchTrack)
			{
				final MatchTrackBuilder mtb = tf.createMatchTrackBuilder(old.getName(), old.getGenome());
				man.registerCleanupable(mtb);
				for (final Chromosome c : chroms)
				{
					a.checkStop();
					final Activity ca = a.getChildActivity(c.getLength() / (double)old.getGenome().getLength());
					final MatchTracklet mtl = ((MatchTrack)old).getTracklet(c);
					final TrackCursor cursor = mtl.getCursor();
					// The anonymous iterator adapts the cursor lazily, casting each item's value
					// to ScatteredLocalAlignment. It rejects remove.
					final MatchTracklet rl = tf.createMatchListTracklet(c, new Iterator<ScatteredLocalAlignment>()
					{
						@Override
						public boolean hasNext()
						{
							return cursor.hasNext();
						}

						@Override
						public ScatteredLocalAlignment next()
						{
							return (ScatteredLocalAlignment)cursor.next().get();
						}

						@Override
						public void remove()
						{
							throw new UnsupportedOperationException();
						}
					}, mtl.asMatchList().getReadCount(), ((MatchTrack)old).getReferenceSequence(c), ca);
					mtb.add(rl);
					ca.setProgress(1.0);
				}
				res = (Track<?>)mtb.finish();
			}
			else if (old instanceof GraphTrack)
			{
				final GraphTrackBuilder gtb = tf.createGraphTrackBuilder(old.getName(), old.getGenome());
				man.registerCleanupable(gtb);
				for (final Chromosome c : chroms)
				{
					a.checkStop();
					final Activity ca = a.getChildActivity(c.getLength() / (double)old.getGenome().getLength());
					final TrackCursor cursor = ((GraphTrack)old).getTracklet(c).getCursor();
					if (cursor.hasNext())
					{
						final TrackItem i = cursor.next();
						final DoubleSource ds = (DoubleSource)i.get();
						// Values are copied in blocks of 100000. For a source of length 250000,
						// the copies are 100000, 100000 and 50000 values, and progress goes 0.4,
						// 0.8, 1.0.
						final double[] block = new double[100000];
						final SequentialDoubleGraphTrackletBuilder sdgtlb = tf.createSequentialDoubleGraphTrackletBuilder(c);
						for (int k = 0, len = ds.length(); len > 0;)
						{
							ca.checkStop();
							final int cp = Math.min(block.length, len);
							ds.arrayCopy(k, block, 0, cp);
							sdgtlb.add(block, 0, cp);
							k += cp;
							len -= cp;
							ca.setProgress((ds.length() - len) / (double)ds.length());
						}
						gtb.add(sdgtlb.finish());
						ca.setProgress(1.0);
					}
					else
						throw new IllegalStateException(old.getName() + " had no data for chromosome " + c.getName());
				}
				res = (Track<?>)gtb.finish();
			}
		}
		finally
		{
			man.disposeAll();
		}
		// History and annotations are copied inside no-undo and event blocks, which are closed in
		// reverse order of opening.
		res.startNoUndoBlock();
		res.startEventBlock();
		// The entry list is cast through a raw List to reach the HistoryEntry element type.
		final List<HistoryEntry> hes = (List<HistoryEntry>)(List)old.getHistory().getEntries();
		for (final HistoryEntry he : hes)
			res.addHistory(he);
		final NoRemovalIterator<?> i = old.getAnnotationKeyIterator();
		while (i.hasNext())
		{
			final Object key = i.next();
			res.addAnnotation(key, old.getAnnotation(key));
		}
		res.endEventBlock();
		res.endNoUndoBlock();
		a.setProgress(1.0);
		return res;
	}

	/**
	 * Ends the session only when the structure is a PersistenceModel that has an authenticator;
	 * otherwise it does nothing.
	 */
	private void endAuthSession(final PersistenceStructure o)
	{
		if (o instanceof PersistenceModel)
		{
			final Authenticator authenticator = ((PersistenceModel)o).getAuthenticator();
			if (authenticator != null)
				authenticator.endSession();
		}
	}

	/**
	 * Does nothing when there is no user context, no structure, a structure that is not a
	 * PersistenceModel, or no authenticator. A null password is passed as an empty string.
	 */
	private void beginAuthSession(final PersistenceStructure o) throws AuthenticationFailureException
	{
		final UserContext userContext = getApplicationContext().getUserContext();
		if (userContext != null && o != null)
		{
			if (!(o instanceof PersistenceModel))
				return;
			final Authenticator authenticator = ((PersistenceModel)o).getAuthenticator();
			if (authenticator != null)
			{
				final char[] pw = userContext.getPassword();
				final String pass = pw == null ? "" : new String(pw);
				authenticator.beginSession(userContext.getUsername(), pass);
			}
		}
	}

	@Override
	public String getClassKey()
	{
		return "convert_data_types";
	}

	@Override
	public double getVersion()
	{
		return 1;
	}

}
