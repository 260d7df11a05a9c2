/*
 * Exposes per-position numeric values, computed from a referenced sequence and a held graph
 * definition, as one tracklet of a graph track. Values always come from
 * SequenceGraphTools.asDoubleSource(sequence, graph). Both the cursor path and the session path
 * first check that the sequence length still equals the tracklet length. Serialization goes
 * through SequenceGraphTrackletValue: writeReplace copies the base fields and the graph into it,
 * and restoreState reads them back into a blank instance supplied by RESOLVABLE.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.BaseGraphTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraph;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraphTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.SequenceGraphTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.concurrent.Executor;

public class SequenceGraphTracklet extends AbstractClcObjectTracklet<DoubleSource> implements GraphTracklet, Replaceable {

  private static final long serialVersionUID = 1L;
  
  /**
   * The clone and the serialized value object receive this same graph reference.
   */
  private SequenceGraph graph;
 
  SequenceGraphTracklet(Chromosome chromosome, Sequence sequence, SequenceGraph graph) {
    super(chromosome, sequence, false);
    this.graph = graph;
  }

  @Override
  public GraphTrack getTrack() {
    // The container must be a GraphTrack; any other container type fails here with
    // ClassCastException.
    return (GraphTrack)getContainerObject();
  }
  
  @Override
  public DoubleSource asDoubleSource() {
    Sequence sequence= (Sequence) getReferencedObject();
    // A mismatch means the values would no longer line up with the positions this tracklet
    // reports, so access fails instead of returning misaligned data.
    if(sequence.getLength() != getLength()) {
      throw TrackDataAccessException.lengthChanged(sequence);
    }
    return SequenceGraphTools.asDoubleSource(sequence, graph);
  }

  @Override
  protected SequenceGraphTracklet createObjectInner(Activity activity) throws InterruptedException {
    SequenceGraphTracklet clone = new SequenceGraphTracklet();
    super.copyFields(clone);
    // The graph belongs to this class, so it is set here as well as the superclass copy; without
    // it the clone keeps the null graph left by the private constructor.
    clone.graph = graph;
    return clone;
  }
  
  @Override
  public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
    Sequence sequence= (Sequence) getReferencedObject();
    if(sequence.getLength() != getLength()) {
      throw TrackDataAccessException.lengthChanged(sequence); 
    }    
    Double min= graph.getMinIfFixed();
    Double max= graph.getMaxIfFixed();
    // A fixed range is passed only when the graph reports both bounds; for example, min 0.0 with
    // max null gives the session a null range.
    DoubleDouble minMax= min!=null && max!=null ? new DoubleDouble(min,max) : null;
    BaseGraphTrackSession base= new DefaultBaseGraphTrackSession(executor, SequenceGraphTools.asDoubleSource(sequence, graph), minMax, this);
    // Granularity ONE gets the base session directly; every other granularity wraps that same base
    // session in a DefaultStatsGraphTrackSession built for the requested granularity.
    if(Granularity.ONE == granularity) {
      return base;
    } else {
      return new DefaultStatsGraphTrackSession(executor, base, granularity);
    }

  }
  
  public @Override String getClassKey() {
    // The key names a track class, not this tracklet class.
    return "com.zalvevio.datatypes.bioinformatics.gis.track.SequenceGraphTrack";
  }

  /**
   * Called only by RESOLVABLE and createObjectInner; graph stays null until restoreState or the
   * clone assignment sets it.
   */
  private SequenceGraphTracklet() {
  }

  /**
   * Supplies a blank instance together with the value class whose state restoreState expects.
   */
  public static final Resolvable RESOLVABLE = new Resolvable() {
    public Replaceable getReplaceable() {
      return new SequenceGraphTracklet();
    }

    public Class<?> getValueObjectClass() {
      return SequenceGraphTrackletValue.class;
    }
  };

  public void restoreState(Object state) throws ObjectStreamException {
    SequenceGraphTrackletValue o = (SequenceGraphTrackletValue) state;
    super.restoreStateAbstractClcObjectTracklet(o);
    // The stored graph must be a SequenceGraph, or the cast fails during restore.
    graph = (SequenceGraph) o.graph;
  }

  public Object writeReplace() throws ObjectStreamException {
    SequenceGraphTrackletValue o = new SequenceGraphTrackletValue();
    super.writeReplaceAbstractClcObjectTracklet(o);
    o.graph = graph;
    return o;
  }
  
  @Override
  public TrackCursor<DoubleSource> getCursor() {
    // The whole tracklet is a single item spanning 0 to getLength(); because get() goes through
    // asDoubleSource, the length check runs on each read.
    return TrackCursorTools.singleton(new TrackItem<DoubleSource>() {
      public DoubleSource get() {
        return asDoubleSource();
      }
      public int getStart() {
        return 0;
      }
      public int getEnd() {
        return getLength();
      }
      public Tracklet<DoubleSource> getTracklet() {
        return SequenceGraphTracklet.this;
      }
    });
  }

  
}
