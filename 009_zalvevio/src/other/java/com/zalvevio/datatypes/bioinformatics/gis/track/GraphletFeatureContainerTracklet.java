/*
 * Stores a chromosome's graphlets in a lazily managed FeatureContainer. Each graphlet becomes a
 * feature named after its registry entry, with one annotation per registered field, and is rebuilt
 * from that feature by reflection. Data comes in through createBuilder or initGraphlets, which
 * both check out the container, add serialized features and check it back in. getCursor,
 * createTrackSession and createObjectInner read the container back through fromSerializedFeature.
 * The static registry is shared by every instance and by both conversion directions, and
 * serialization goes through a separate value object.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.GraphletRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.ContainerFeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.GraphletFeatureContainerTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.concurrent.Executor;

/**
 * A graphlet tracklet backed by a FeatureContainer. Graphlets are looked up in the SerialTypeRegistry
 * and their fields are serialized as feature annotations using reflection.
 */
public final class GraphletFeatureContainerTracklet extends AbstractLazyTracklet<FeatureContainer, Graphlet> implements GraphletTracklet,Replaceable {

  private static final long serialVersionUID = 1L;

  /**
   * Assigned once in the static initializer; asSerializedFeature and fromSerializedFeature both
   * use it to map a graphlet class or a feature name to its entry's field list.
   */
  private static SerialTypeRegistry registry;

  private static final String[] $charNames;
  
  static
  {
    String[] $encoded = { "", "", "", "", "", "", "", "" };
    $charNames = new String[8];
    
    for (int $keysLength = 0; $keysLength < $encoded.length; $keysLength++)
    {
      char[] $encodedChars = $encoded[$keysLength].toCharArray();
      for (int $position = 0; $position < $encodedChars.length; $position++)
      {
        int $key;
        switch ($position % 5)
        {
        case 0:
          $key = 105;
          break;
        case 1:
          $key = 57;
          break;
        case 2:
          $key = 83;
          break;
        case 3:
          $key = 68;
          break;
        default:
          $key = 111;
          break;
        }
        $encodedChars[$position] = (char) ($encodedChars[$position] ^ $key);
      }
      $charNames[$keysLength] = new String($encodedChars).intern();
    }
    
    // Class initialization fails with a ClassCastException if the graphlet registry instance is
    // not a SerialTypeRegistry.
    registry = (SerialTypeRegistry) GraphletRegistry.INSTANCE;
  }
  
  public String getClassKey() {
    return $charNames[4];
  }
  

	GraphletFeatureContainerTracklet(Chromosome chromosome) {
		super(chromosome);
	}

	@Override
	protected GraphletFeatureContainerTracklet createObjectInner(Activity act) throws InterruptedException {
		// The copy is built with the private constructor and gets its base state from copyFields.
		// Its graphlets are refilled from this tracklet's features, each deserialized through the
		// mapper and serialized again into the copy's own container.
		final GraphletFeatureContainerTracklet result = new GraphletFeatureContainerTracklet();
		super.copyFields(result);
		
		FeatureContainer initialFeatures = this.checkOutData();
		result.initGraphlets(IteratorTools.getMappedIterator(initialFeatures.getIterator(), new Mapper<Feature, Graphlet>() {
			@Override
			public Graphlet getMappingOf(Feature obj) {
				return GraphletFeatureContainerTracklet.fromSerializedFeature(obj);
			}
		}), initialFeatures.getFeatureCount(), this.getLength(), act);		
		
		return result;
	}
	  
	/**
	 * Fills this tracklet's container from the iterator and checks it in only after the loop, so
	 * checkInData is skipped when checkStop throws.
	 */
	void initGraphlets(Iterator<Graphlet> cursor, Integer expectedGraphlets, Integer chromosomeLength, Activity act) throws InterruptedException {
		FeatureContainer graphletContainer = 
			this.checkOutData();
		
		// Progress follows the graphlet count when it is known, otherwise the furthest graphlet end on the chromosome
		int expected;
		if (expectedGraphlets != null) {
			expected = expectedGraphlets;
		} else {
			// With neither a count nor a length, progress is marked unknown as NaN, and the loop
			// then reports nothing until the final 1.0.
			if (chromosomeLength == null) act.setProgress(Double.NaN);
			expected = 0;
		}
		
		int count = 0;
		int maxEvidenceEnd = 0;
		
		while (cursor.hasNext()) {
			Graphlet graphlet = cursor.next();
			
			graphletContainer.add(GraphletFeatureContainerTracklet.asSerializedFeature(graphlet));
			
			count++;

			act.checkStop();
			// With 200 expected graphlets, progress is 0.25 after the 50th. With no count but a
			// chromosome length of 1000, a graphlet ending at 400 gives 0.4. The furthest end so
			// far is kept, so progress does not move back for graphlets that end earlier.
			if (expected > 0) {
				act.setProgress((double)count/(double)expected);
			} else if(chromosomeLength!=null) {
				
				maxEvidenceEnd = Math.max(maxEvidenceEnd, graphlet!=null ? graphlet.getRegion().getLastPos().getMax() : 0);
				
				act.setProgress((double)maxEvidenceEnd / (double)(chromosomeLength.intValue()));
			}
		}
		
		this.checkInData(graphletContainer);
		act.setProgress(1.0);
	}

	@Override
	public GraphletTrack getTrack() {
		return (GraphletTrack) this.getContainerObject();
	}

	/**
	 * One feature is stored per graphlet, so the feature count is the graphlet count.
	 */
	public int getGraphletCount() {
		return this.checkOutData().getFeatureCount();
	}

	@Override
	protected FeatureContainer createDataObject() {
		return FactoryManager.getInstance().getFeatureContainerFactory().createFeatureContainer(this.getLength());
	}

	@Override
	public TrackCursor<Graphlet> getCursor() {
		return new TrackCursor<Graphlet>() {
			// The container is read once, when the cursor is created. Each next call deserializes
			// a single feature, so registry or reflection failures surface as RuntimeExceptions
			// from next.
			final Iterator<Feature> iterator = new ContainerFeatureSource(
					checkOutData(), getLength()).getFeatureIterator();

			public boolean hasNext() {
				return iterator.hasNext();
			}

			public TrackItem<Graphlet> next() {
				final Graphlet graphlet = GraphletFeatureContainerTracklet.fromSerializedFeature(iterator.next());

				return new TrackItem<Graphlet>() {
					
					@Override
					public Graphlet get() {
						return graphlet;
					}
					
					@Override
					public int getStart() {
						// Start is the region's minimum first position and end is its maximum last
						// position, which is the widest extent the region allows.
						return graphlet.getRegion().getFirstPos().getMin();
					}
					
					@Override
					public int getEnd() {
						return graphlet.getRegion().getLastPos().getMax();
					}
					
					public Tracklet<Graphlet> getTracklet() {
						return GraphletFeatureContainerTracklet.this;
					}
				};
			}

			public void close() {
			}
		};
	}

	/**
	 * Granularity.ONE gets a FeatureGraphletTrackSession over a one-element set of the feature
	 * type. Every other granularity gets a GranularTrackSession over the same source and type.
	 */
	public TrackSession<?> createTrackSession(Executor exec, Granularity granularity) {
		ContainerFeatureSource source = new ContainerFeatureSource(
            this.checkOutData(), this.getLength());

		try {
			if (granularity == Granularity.ONE) {
				return
					new FeatureGraphletTrackSession(
									   			exec, 
												source, 
												CreateSet.of($charNames[1]), 
												this);
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		}

		return 
			new GranularTrackSession(
					exec, 
					source, 
					$charNames[1], 
					this, 
					granularity);		
	}
	
	private GraphletFeatureContainerTracklet() {
		super();
	}
	
	/////////////////////////////////////////////////////////////////////////
	//
	//	Serialization
	//
	/////////////////////////////////////////////////////////////////////////

	static Feature asSerializedFeature(Graphlet graphlet) {
		// The lookup uses the graphlet's exact runtime class. An unregistered class throws
		// IllegalArgumentException before any feature is built.
		SerialTypeRegistry.Entry entry = registry.lookup(graphlet.getClass());
		if (entry == null) throw new IllegalArgumentException($charNames[0] + graphlet.getClass().getName() + $charNames[3]); 

		Feature feature = 
			new Feature(entry.name, graphlet.getRegion(), $charNames[1]);
		
		// Each registered field becomes an annotation keyed by the field name, which is how
		// fromSerializedFeature finds it again. A field that reflection cannot read becomes a
		// RuntimeException naming the field.
		for (Field field : entry.fields) {
			try {
				feature.addAnnotation(field.getName(), field.get(graphlet));
			} catch (IllegalAccessException ex) {
				throw new RuntimeException($charNames[2] + field.getName());
			} catch (IllegalArgumentException ex) {
				throw ex;
			}
		}
		
		return feature;
	}
	
	static Graphlet fromSerializedFeature(Feature feature) {
		// The feature name selects the entry, which gives the graphlet class and its fields.
		// newInstance needs an accessible no-argument constructor on that class.
		SerialTypeRegistry.Entry entry = registry.lookupByName(feature.getName());
		if (entry==null) throw new RuntimeException($charNames[7] + feature.getName() + $charNames[3]);
		
		try {									
			Graphlet result = (Graphlet) entry.type.newInstance();
		
			result.setRegion(feature.getRegion());
			for (Field field : entry.fields) {	
				Object value =
					feature.getFirstAnnotation(field.getName());
			
				try {
					// A missing annotation leaves the field at its constructed default, unless the
					// entry lists the field as excluded, in which case rebuilding fails.
					if (value!=null)
						field.set(result, value);
					else if(entry.excludedFields.contains(field))
						throw new RuntimeException($charNames[5] + field.getName());
				} catch (Exception ex) {
					throw ex;
				}
			}
						
			// initialize runs only after the region and every available field have been set.
			result.initialize();
			return result;
		} catch (Exception ex) {
			
			// Any failure while creating, filling or initialising the graphlet is wrapped
			throw new RuntimeException($charNames[6] + ex.getMessage(),ex);
		}
	}
	
	/**
	 * The builder keeps the container checked out from its creation until finish. add serializes
	 * each graphlet straight into the container, and finish checks the container in and returns
	 * the tracklet.
	 */
	public static GraphletTrackletBuilder createBuilder(Chromosome chromosome) {
		final GraphletFeatureContainerTracklet tracklet = 
			new GraphletFeatureContainerTracklet(chromosome);

		return new GraphletTrackletBuilder() {
			final FeatureContainer container = 
				tracklet.checkOutData();

			public void add(Graphlet graphlet) {
				container.add(
						GraphletFeatureContainerTracklet.asSerializedFeature(graphlet));
			}

			public GraphletTracklet finish() {
				tracklet.checkInData(container);
				return tracklet;
			}

			// cleanup releases the container without checking it in.
			public void cleanup() {
				container.cleanup();
				// Dispose of the tracklet
				tracklet.increaseUsage();
				tracklet.decreaseUsage();
			}
		};
	}
	
	/////////////////////////////////////////////////////////////////////////
	//
	//	Resolvable and Replaceable methods
	//
	/////////////////////////////////////////////////////////////////////////

	
	public static final Resolvable resolvable = new Resolvable() {
		@Override
		public Replaceable getReplaceable() {
			return new GraphletFeatureContainerTracklet();
		}
		
		@Override
		public Class<?> getValueObjectClass() {
			return GraphletFeatureContainerTrackletValue.class;
		}
	};

	/**
	 * Only the state that writeReplaceAbstractLazyTracklet copies into the value object is written
	 * out.
	 */
	public Object writeReplace() throws ObjectStreamException {
		GraphletFeatureContainerTrackletValue val = new GraphletFeatureContainerTrackletValue();
		super.writeReplaceAbstractLazyTracklet(val);
		return val;
	}

	public void restoreState(Object value) throws ObjectStreamException {
		GraphletFeatureContainerTrackletValue val = (GraphletFeatureContainerTrackletValue) value;
		super.restoreStateAbstractLazyTracklet(val);
	}
	
}
