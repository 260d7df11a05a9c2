/*
 * A genome track of statistical-comparison items that also carries an expression view, and the
 * view is persisted, copied and compared along with the base track state. writeReplace packs the
 * base track fields and the view name into a StatisticalComparisonTrackValue. The static REPLACER
 * reverses this by building an instance with the private constructor and calling restoreState.
 * asTagProvider presents the items of every chromosome, in the genome's iteration order, as one
 * flat sequence of tags. Selection-change listeners are kept in a list and notified in the order
 * they were added.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.PlotableStatisticalComparison;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.PlotManager;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.StatisticalComparisonTrackValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Tracks over chromosomes
 */
public class StatisticalComparisonTrackImpl
	extends AbstractTrack<StatisticalComparisonTrackItem>
	implements StatisticalComparisonTrack
	, PlotableStatisticalComparison
	, Replaceable
{
	/**
	 * Every call throws, which matches the empty set of plot types registered in the static block
	 * below.
	 */
	@Override
	public <P extends Plot> P getPlot(Class<P> type)
	{
		throw new IllegalStateException("Plot type not supported: " + type.getName());
	}

	/**
	 * Register with the plot manager, supporting no plot types
	 */
	static
	{
		// Runs once, when the class is loaded.
		PlotManager.register(StatisticalComparisonTrackImpl.class, Collections.<String>emptySet());
	}

	StatisticalComparisonTrackImpl(Genome genome, ExpressionView.View view)
	{
		super(genome);
		// A null view falls back to DEFAULT, so getView and getPossibleViews never read a null
		// view.
		this.view = view == null ? ExpressionView.View.DEFAULT : view;
	}

	private ExpressionView.View view;

	private static final long serialVersionUID = 1L;

	@Override
	public String getTypeName()
	{
		return "Statistical Comparison Track";
	}

	@Override
	public StatisticalComparisonTracklet getTracklet(Chromosome chromosome)
	{
		@SuppressWarnings({ "unchecked", "rawtypes" })
		StatisticalComparisonTracklet tracklet =(StatisticalComparisonTracklet)getTrackletFor(chromosome);
		return tracklet;
	}

	@Override
	protected Track<StatisticalComparisonTrackItem> createObjectInner(Activity activity) throws InterruptedException {
		// The private constructor leaves view null. copyFields fills in the base-track state, and
		// the view is then set explicitly.
		StatisticalComparisonTrackImpl result = new StatisticalComparisonTrackImpl();
		super.copyFields(result);
		// copy view
		result.view = view;
		return result;
	}

	@Override
	public String getClassKey()
	{
		return "com.zalvevio.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackImpl";
	}

	private StatisticalComparisonTrackImpl()
	{
		// no-arg for serialization
	}

	@Override
	public void restoreState(Object object)
		throws ObjectStreamException
	{
		// Any other object type is ignored, and the fields keep their current values.
		if (object instanceof StatisticalComparisonTrackValue)
		{
			StatisticalComparisonTrackValue value = (StatisticalComparisonTrackValue)object;
			// The base track is restored first. A missing view name then maps to DEFAULT, and any
			// other name is looked up with valueOfName.
			super.restoreStateAbstractTrack(value);
			if (value.view == null)
				view = ExpressionView.View.DEFAULT;
			else
				view = ExpressionView.View.valueOfName(value.view);
		}
	}

	@Override
	public Object writeReplace()
		throws ObjectStreamException
	{
		StatisticalComparisonTrackValue value = new StatisticalComparisonTrackValue();
		super.writeReplaceAbstractTrack(value);
		// Only the view's name string is stored, and restoreState turns it back into a View.
		value.view = getView();
		return value;
	}

	@Override
	public StatisticalComparisonTrackTableModel getTableModel()
	{
		return TrackTableModelImpl.create(this);
	}

	@Override
	protected boolean sameContentsAsInner(AbstractClcObject object)
	{
		// Contents match only when the other object is a StatisticalComparison, its view name is
		// equal, and the base-track comparison also succeeds.
		if (!(object instanceof StatisticalComparison))
			return false;
		if (!((StatisticalComparison)object).getView().equals(getView()))
			return false;
		return super.sameContentsAsInner(object);
	}

	@Override
	public TagProvider asTagProvider()
	{
		return new TagProvider()
		{
			@Override
			public java.util.Iterator<Tag> getTagIterator()
			{
				// This returns before the iterator is built, because the iterator's field
				// initialisers call chromosomes.next() at once, and that would fail on a genome
				// with no chromosomes.
				if (StatisticalComparisonTrackImpl.this.getGenome().isEmpty())
					return Collections.emptyIterator();
				return new Iterator<Tag>()
					{
						java.util.Iterator<Chromosome> chromosomes = StatisticalComparisonTrackImpl.this.getGenome().iterator();
						Chromosome chromosome = chromosomes.next();
						TrackCursor<StatisticalComparisonTrackItem> cursor = getTracklet(chromosome).getCursor();

						@Override
						public boolean hasNext()
						{
							// Cursors for chromosomes with no items are skipped, so hasNext is
							// false only once the last chromosome is exhausted. For example, with
							// chromosome A empty and B holding two items, the first call switches
							// to B's cursor and returns true.
							advanceToNonEmpty();
							return cursor.hasNext();
						}
						
						@Override
						public Tag next()
						{
							advanceToNonEmpty();
							// The same skipping runs here, so next works without a prior hasNext
							// call, and each item's value is turned into a Tag.
							return cursor.next().get().asTag();
						}
						
						private void advanceToNonEmpty()
						{
							// The loop stops as soon as the current cursor has an item or no
							// chromosomes remain.
							while (! cursor.hasNext() && chromosomes.hasNext())
							{
								chromosome = chromosomes.next();
								cursor = getTracklet(chromosome).getCursor();
							}
						}
					};
			}
			
			@Override
			public TagProviderObject getObject()
			{
				return StatisticalComparisonTrackImpl.this;
			}
		};
	}

	@Override
	public String getView()
	{
		return view.getName();
	}

	public Set<String> getPossibleViews()
	{
		// Only the view this track was built with is offered.
		return CreateSet.of(view.getName());
	}

	/**
	 * Replacer for persistence
	 */
	public static final Replacer<?> REPLACER = new AbstractReplacer<StatisticalComparisonTrackValue>
	(
		StatisticalComparisonTrackImpl.class, StatisticalComparisonTrackValue.class
	)
	{
		@Override
		public Replaceable getReplacementFor(StatisticalComparisonTrackValue value)
		{
			// The no-arg instance is filled by restoreState, and an ObjectStreamException is
			// rethrown wrapped in the unchecked persistence exception.
			Replaceable result = new StatisticalComparisonTrackImpl();
			try {
				result.restoreState(value);
			} catch (ObjectStreamException e) {
				throw new PersistenceExceptionUnchecked(e);
			}
			return result;
		}
		
		@Override
		public int getTypeVersion()
		{
			return 1;
		}
	};

	private final List<Consumer<TrackListSelectionEvent>> trackListSelectionListeners = new ArrayList<>();

	public void addTrackListSelectionListener(Consumer<TrackListSelectionEvent> listener) {
		// A listener equal to one already registered is not added twice. remove drops the first
		// equal entry.
		if (!trackListSelectionListeners.contains(listener))
			trackListSelectionListeners.add(listener);
	}

	public void removeTrackListSelectionListener(Consumer<TrackListSelectionEvent> listener) {
		trackListSelectionListeners.remove(listener);
	}

	@Override
	public void trackListSelectionChanged(TrackListSelectionEvent event) {
		// Every registered listener receives the same event, in the order it was added.
		for (Consumer<TrackListSelectionEvent> listener: trackListSelectionListeners) {
			listener.accept(event);
		}
	}
}
