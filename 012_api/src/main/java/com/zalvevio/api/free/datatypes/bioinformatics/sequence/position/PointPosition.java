package com.zalvevio.api.free.datatypes.bioinformatics.sequence.position;

/**
 * Abstract superclass for all Positions that have a single point, as for the
 * class {@link SimplePosition} and {@link OpenPosition}.
 *
 */
public abstract class PointPosition extends Position
{
    //! Protected Constructor
    // Used by subclasses to set the position.
protected PointPosition (int p)
    {
	super();
	// For a point, min and max are this one value, so Position.equals and hashCode treat it as an
	// interval of width zero.
	this.position = p;
    }
    
    public final int getMax ()
    {
	return position;
    }

    public final int getMin ()
    {
	return position;
    }

    //! Constructors
    // A default constructor is needed in a serializable object.
    public PointPosition ()
    {
    }
    
    //! Protected Fields
    protected int position;

    //! Serial Version UID
    static final long serialVersionUID = -7428581679450267351L;
}
