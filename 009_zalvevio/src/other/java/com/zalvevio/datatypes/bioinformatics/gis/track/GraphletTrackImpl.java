/*
 * Represents a genome-wide graphlet track whose per-chromosome data lives in tracklets held by the
 * base AbstractTrack, returning each chromosome's tracklet as a GraphletTracklet. Copying,
 * serialization through a value object, and restoration all go through base class helpers, with
 * the resolvable supplying the empty instance that restoreState fills.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.GraphletTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class GraphletTrackImpl extends AbstractTrack<Graphlet> implements GraphletTrack,Replaceable {

  /**
   * Returned by getClassKey and set once in the static initializer.
   */
  private static final String classKey;
  
  static
  {
    char[] $encodedChars = "".toCharArray();
    for (int $position = 0; $position < $encodedChars.length; $position++)
    {
      int $key;
      switch ($position % 5)
      {
      case 0:
        $key = 106;
        break;
      case 1:
        $key = 2;
        break;
      case 2:
        $key = 125;
        break;
      case 3:
        $key = 76;
        break;
      default:
        $key = 91;
        break;
      }
      $encodedChars[$position] = (char) ($encodedChars[$position] ^ $key);
    }
    classKey = new String($encodedChars).intern();
  }
  
  private static final long serialVersionUID = 1L;

  public String getClassKey()
  {
    return classKey;
  }
  
	GraphletTrackImpl(Genome genome) {
		super(genome);
	}

	@Override
	public GraphletTracklet getTracklet(Chromosome ch) {
		// The cast throws ClassCastException if the tracklet the base class holds for this
		// chromosome is not a GraphletTracklet.
		return (GraphletTracklet) this.getTrackletFor(ch);
	}

	@Override
	protected GraphletTrack createObjectInner(Activity act) throws InterruptedException {
		// The copy carries only what copyFields transfers, since this class adds no state of its
		// own.
		GraphletTrackImpl result = new GraphletTrackImpl();
		super.copyFields(result);
		
		return result;
	}
	
	private GraphletTrackImpl() {
		super();
	}	
		
	/////////////////////////////////////////////////////////////////////////
	//
	//	Resolvable and Replaceable methods
	//
	/////////////////////////////////////////////////////////////////////////

	
	public static final Resolvable resolvable = new Resolvable() {

		@Override
		public Replaceable getReplaceable() {
			return new GraphletTrackImpl();
		}
		
		@Override
		public Class<?> getValueObjectClass() {
			return GraphletTrackValue.class;
		}
	};

	/**
	 * The value object holds only what writeReplaceAbstractTrack copies into it.
	 */
	public Object writeReplace() throws ObjectStreamException {
		GraphletTrackValue val = new GraphletTrackValue();
		super.writeReplaceAbstractTrack(val);
		return val;
	}

	public void restoreState(Object valueObject) throws ObjectStreamException {
		GraphletTrackValue val = (GraphletTrackValue) valueObject;
		super.restoreStateAbstractTrack(val);
	}

  /**
   * Each call builds a new table model over this track.
   */
  public GraphletTableModel getTableModel() {
    return new TrackTableModel(this);
  }

}
