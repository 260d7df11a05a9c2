/*
 * Presents a referenced sequence's symbols as one tracklet of a symbol track. The sequence object
 * itself serves as the SymbolSource, through both asSymbolSource and the single-item cursor.
 * createTrackSession checks the sequence length first, then chooses a per-symbol session or a line
 * session by granularity. Persistence uses SequenceSymbolTrackletValue, which carries only
 * base-class state and is restored into a blank instance from RESOLVABLE.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackletTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.SequenceSymbolTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.concurrent.Executor;

final class SequenceSymbolTracklet extends AbstractClcObjectTracklet<SymbolSource> implements SymbolTracklet, Replaceable {
  
  private static final long serialVersionUID = 1L;
  
  SequenceSymbolTracklet(Chromosome chromosome, Sequence sequence) {
    super(chromosome, sequence, false);
  }
  
  public String getSizeDescription() {
    return TrackletTools.getDefaultSizeDescription(this);
  }

  @Override
  public SymbolTrack getTrack() {
    // The container must be a SymbolTrack; any other container type fails with ClassCastException.
    return (SymbolTrack)getContainerObject();
  }

  public SymbolSource asSymbolSource() {
    // Returns the referenced sequence itself, with no length comparison, so callers see whatever
    // length it has now.
    return (Sequence) getReferencedObject();
  }
  
  @Override
  protected SequenceSymbolTracklet createObjectInner(Activity activity) throws InterruptedException {
    SequenceSymbolTracklet clone = new SequenceSymbolTracklet();
    // This class adds no fields, so the superclass copy makes up the whole clone.
    super.copyFields(clone);
    return clone;
  }
  
  @Override
  public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
    Sequence sequence= (Sequence) getReferencedObject();
    // The check runs before any session is built, so a changed sequence never reaches a session.
    if(sequence.getLength() != getLength()) {
      throw TrackDataAccessException.lengthChanged(sequence); 
    }    
    // Granularity ONE gets a session that reads symbols directly from the sequence; every other
    // granularity goes to DefaultLineTrackSession, which receives this tracklet instead of the
    // sequence.
    if(Granularity.ONE == granularity) {
      return new SymbolSourceTrackSession(executor,sequence,this);
    } else {
      return new DefaultLineTrackSession(this,granularity,executor);
    }
  }  

  public @Override String getClassKey() {
    return "com.zalvevio.datatypes.bioinformatics.gis.track.SequenceSymbolTrack";
  }
  
  /**
   * Called only by RESOLVABLE and createObjectInner; base state is filled in afterwards by
   * restoreState or copyFields.
   */
  private SequenceSymbolTracklet() { }

  public static final Resolvable RESOLVABLE = new Resolvable() {
    public Replaceable getReplaceable() {
      return new SequenceSymbolTracklet();
    }

    public Class<?> getValueObjectClass() {
      return SequenceSymbolTrackletValue.class;
    }
  };

  public void restoreState(Object state) throws ObjectStreamException {
    SequenceSymbolTrackletValue o = (SequenceSymbolTrackletValue) state;
    // Only base state is restored, since the value object carries nothing specific to this class.
    super.restoreStateAbstractClcObjectTracklet(o);
  }

  public Object writeReplace() throws ObjectStreamException {
    SequenceSymbolTrackletValue o = new SequenceSymbolTrackletValue();
    super.writeReplaceAbstractClcObjectTracklet(o);
    return o;
  }
  
  @Override
  public TrackCursor<SymbolSource> getCursor() {
    // A single item covering 0 to getLength(), whose value is the sequence returned by
    // asSymbolSource.
    return TrackCursorTools.singleton(new TrackItem<SymbolSource>() {
      public SymbolSource get() {
        return asSymbolSource();
      }
      public int getStart() {
        return 0;
      }
      public int getEnd() {
        return getLength();
      }
      public Tracklet<SymbolSource> getTracklet() {
        return SequenceSymbolTracklet.this;
      }
    });
  }

}
