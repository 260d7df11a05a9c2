/*
 * Holds a statistical comparison track over a genome: one StatisticalComparisonTracklet per
 * chromosome plus the expression view the track was made for. Persistence goes through
 * StatisticalComparisonTrackValue: writeReplace fills one, and REPLACER turns one back into a
 * track via restoreState. asTagProvider exposes every item of every chromosome as a Tag stream,
 * sized in advance by a lazily computed, cached feature count.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.PlotManager;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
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
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class StatisticalComparisonTrackImpl 
extends AbstractTrack<StatisticalComparisonTrackItem>
implements StatisticalComparisonTrack, Replaceable, Plotable {

	private static final long serialVersionUID = 1L;

	static {
		// Registers with an empty set of plot classes, which matches getPlot rejecting every
		// request.
		PlotManager.register(StatisticalComparisonTrackImpl.class, Collections.<Class<?> >emptySet());
	}
	
	@Override
	public <P extends Plot> P getPlot(Class<P> plotClass) {
		// Every plot class fails here, with the requested class name in the message.
		throw new IllegalStateException("Plot type not supported: "+plotClass.getName());
	}
	
	/**
	 * It is transient, so it is null after deserialization and recomputed on first use; only
	 * calculateFeatureCount sets it.
	 */
	private transient Integer featureCount = null; //Cache object to speed up the calculation

    /**
     * A null view falls back to DEFAULT, so getView never sees null from this path.
     */
    StatisticalComparisonTrackImpl(Genome genome, ExpressionView.View view) {
        super(genome);
        this.view = view==null ? ExpressionView.View.DEFAULT : view;
    }

    /**
     * Sums per-chromosome counts, using a tracklet's known count when it reports one and otherwise
     * walking its cursor. Example: chromosome A reports 10, B reports null and its cursor yields
     * 5, so the cache becomes 15.
     */
    private void calculateFeatureCount(){
        int fc = 0;
        for(Chromosome c:(Set<Chromosome>)(Set)getGenome().getChromosomes()){
            Integer chrFC = getTracklet(c).getFeatureCountIfKnown();
            if(chrFC != null){
                fc = fc + chrFC;
            } else {
                fc = fc + calculateFeatureCountForChromosome(c);
            }
        }
        this.featureCount = fc;
    }

    /**
     * Counts items by stepping the cursor to the end, so the cost grows with the number of items
     * on the chromosome.
     */
    private int calculateFeatureCountForChromosome(Chromosome c){
        int fc = 0;
        TrackCursor<StatisticalComparisonTrackItem> cursor = getTracklet(c).getCursor();
        try {
            while (cursor.hasNext()) {
                fc++;
                cursor.next();
            }
        } catch (IllegalStateException ex) {
            throw ex;
        }
        return fc;
    }
    
    
    @Override
    public StatisticalComparisonTracklet getTracklet(Chromosome chromosome) {
        // The cast assumes every tracklet held by this track is a StatisticalComparisonTracklet.
        StatisticalComparisonTracklet st = (StatisticalComparisonTracklet) getTrackletFor(chromosome);
        return st;
    }

    @Override
    protected Track<StatisticalComparisonTrackItem> createObjectInner(Activity activity) throws InterruptedException {
    	// The private constructor leaves view unset, so it is copied explicitly after the base
    	// fields.
    	StatisticalComparisonTrackImpl result = new StatisticalComparisonTrackImpl();
        super.copyFields(result);
        result.view = view;
        return result;
    }

	@Override
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackImpl";
	}
    
	/**
	 * Used by copying and by REPLACER; view stays null until restoreState or the caller sets it.
	 */
	private StatisticalComparisonTrackImpl(){};
	
	@Override
	public void restoreState(Object valueObject) throws ObjectStreamException {
		// Value objects of any other type are ignored, leaving this object unchanged.
		if (!(valueObject instanceof StatisticalComparisonTrackValue)) {
			return;
		}
		
		StatisticalComparisonTrackValue v = (StatisticalComparisonTrackValue)valueObject;
		
		try {
			super.restoreStateAbstractTrack(v);
			// A missing stored view name maps to DEFAULT; otherwise the view is looked up by name.
			if(v.view == null){
				view = ExpressionView.View.DEFAULT;
			} else {
				view = ExpressionView.View.valueOfName(v.view);
			}
		} catch (ObjectStreamException ex) {
			throw ex;
		}
	}
	
	public Object writeReplace() throws ObjectStreamException {
		// Serialization writes this value object instead of the track, storing the view as its
		// name string.
		StatisticalComparisonTrackValue v = new StatisticalComparisonTrackValue();
		super.writeReplaceAbstractTrack(v);
		v.view = getView();
		return v;
	}

	@Override
	public StatisticalComparisonTrackTableModel getTableModel() {
		return TrackItemTableModel.create(this);
	}
	
	@Override
	protected boolean sameContentsAsInner(AbstractClcObject b) {
		try {
			// Only a StatisticalComparison with the same view name can match, and then the base
			// track contents must also match.
			if ( ! (b instanceof StatisticalComparison))
				return false;
			try {
				if (!((StatisticalComparison)b).getView().equals(this.getView()))
					return false;
			} catch (IllegalStateException ex) {
				throw ex;
			}
			try {
				if ( ! super.sameContentsAsInner(b))
					return false;
			} catch (IllegalStateException ex) {
				throw ex;
			}
		} catch (IllegalStateException ex) {
			throw ex;
		}
		return true;
	}

	public TagProvider asTagProvider(){
		// Tags come out in genome chromosome order, one per item, with chromosomes that have no
		// items skipped.
		return new TagProvider(){

			@Override
			public Iterator<Tag> getTagIterator() {
				return new Iterator<Tag>(){
					private int position = 0;
					// The total is fixed when the iterator is created, and hasNext compares
					// against it instead of asking the cursors.
					private int featureTotal = totalFeatureCount();
					private Iterator<Chromosome> chromosomes = getGenome().iterator();
					private TrackCursor<StatisticalComparisonTrackItem> cursor = null;
					
					private Integer totalFeatureCount(){
						if(featureCount == null){
							calculateFeatureCount();
						}
						return featureCount;
					}
					
					@Override
					public boolean hasNext() {
						return position < featureTotal;
					}

					@Override
					public Tag next() {
						position++;
						// A new cursor is opened when none exists yet or the current one is
						// exhausted, skipping empty chromosomes. Example: A has 0 items and B has
						// 2, so the first next opens A, finds it empty, then opens B. This relies
						// on the total matching the items actually present.
						if(cursor==null || !cursor.hasNext()){
							do {
								Chromosome curChromosome =  chromosomes.next();
								StatisticalComparisonTracklet tracklet = getTracklet(curChromosome);
								cursor = tracklet.getCursor();
							} while(!cursor.hasNext());
						} 
						// Each track item is turned into a tag by its own asTag.
						StatisticalComparisonTrackItem smItem = cursor.next().get();
						return smItem.asTag();
					}
				};
			}

			@Override
			public TagProviderObject getObject() {
				// The provider reports this track as its owning object.
				return StatisticalComparisonTrackImpl.this;
			}
			
		};
	}

    @Override
    public String getView() {
        // Returns the stored view's name, the same string writeReplace persists.
        return view.getName();
    }

    /**
     * Rebuilds a track from a StatisticalComparisonTrackValue, wrapping ObjectStreamException in
     * the unchecked PersistenceExceptionUnchecked.
     */
    public final static Replacer<?> REPLACER = new AbstractReplacer<StatisticalComparisonTrackValue>(StatisticalComparisonTrackImpl.class, StatisticalComparisonTrackValue.class) {
        @Override
        public Replaceable getReplacementFor(final StatisticalComparisonTrackValue valueObject) {
            StatisticalComparisonTrackImpl result = new StatisticalComparisonTrackImpl();
            try {
                result.restoreState(valueObject);
            } catch (ObjectStreamException ex) {
                throw new PersistenceExceptionUnchecked(ex);
            }
            return result;
        }
    };

    private ExpressionView.View view;

    public Set<String> getPossibleViews() {
        // A one-element set holding this track's own view name.
        return CreateSet.of(view.getName());
    }

}
