package com.zalvevio.api.free.datatypes.bioinformatics.sequence.position;

/**
 * Abstract superclass for all Positions that have both a maximum and minimum
 * value, i.e. {@link UncertainPosition}.
 *
 */
public abstract class IntervalPosition extends Position
{
    //! Protected Constructor
    // Used by subclasses to set both ends.
protected IntervalPosition (int min, int max)
    {
	super();
	// Both ends are stored as given, with no check that min is at most max. getMin and getMax
	// return them unchanged.
	this.min = min;
	this.max = max;
    }
    
    public final int getMax ()
    {
	return max;
    }

    public final int getMin ()
    {
	return min;
    }

    //! Constructors
    // A default constructor is needed in a serializable object.
    public IntervalPosition ()
    {
    }
    
    //! Protected Fields
    protected int min;
    protected int max;

    //! Serial Version UID
    static final long serialVersionUID = 3559794888304659219L;
}
