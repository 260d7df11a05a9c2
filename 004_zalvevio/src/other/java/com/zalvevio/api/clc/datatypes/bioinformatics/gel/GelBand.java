/*
 * Holds one band of a simulated gel: its relative migration distance, its mass, the fragment's
 * length and region, the cutters on each side, the sequence name and the double- and single-strand
 * counts. Each of the three constructors fills a different set of fields, and the fields it skips
 * keep their declared defaults. adjust rescales the distance and then clamps it into the range 0
 * to 1. writeReplace and restoreState carry only the mass, the migration distance and the sequence
 * name through the value object.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.gel;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gel.GelBandValue;

import java.io.ObjectStreamException;

public class GelBand implements Replaceable 
{
	private static final long serialVersionUID = 4644724460257176651L;
	private double migrationDistance;
	/**
	 * The value -1 marks a fragment length that was never set.
	 */
	private int lengthOfFragment = -1 ;
	private String regionOfFragment = "";
	private String leftCutter = "";
	private String rightCutter = "";
	private  double mass ;
	private String seqName= "";
	private  int doubleStranded ;
	private int singleStranded;

	public GelBand() 
	{
	}

	public String getRegionOfFragment() 
	{
		return regionOfFragment;
	}

	public void setRegionOfFragment(String s) 
	{
		regionOfFragment = s;
	}

	public void setLengthOfFragment(int i) 
	{
		 lengthOfFragment =i;
	}

	public int getLengthOfFragment() 
	{
		return lengthOfFragment ;	}

	public String getName()
	{
		return seqName ;	}

	public void setName(String s)
	{
		seqName = s;
	}

	@Override
	public String toString() 
	{
		// The migration distance is labelled as weight here, so a distance of 0.4 with a mass of 2
		// prints as "weight  = 0.4, mass = 2.0".
		return "weight " +" = " + migrationDistance + ", mass = " + mass ;
	}


	/**
	 * Creates a new gel band.
	 * @param migrationDistance
	 * @param weight
	 */
	public GelBand(double migrationDistance, double weight) 
	{
		this.migrationDistance = migrationDistance;
		this.mass = weight;
	}

	/**
	 * Scaling happens only when maxPos is positive, and clamping always follows. For example, 0.8
	 * with a maxPos of 1.5 becomes 1.2 and is then clamped to 1, while a maxPos of 0 or below
	 * leaves the distance unscaled.
	 */
	public void adjust(double maxPos) 
	{
		if (maxPos > 0) 
			this.migrationDistance = this.migrationDistance*maxPos;
		if (this.migrationDistance < 0) 
			this.migrationDistance = 0;
		if (this.migrationDistance > 1) 
			this.migrationDistance = 1;
	}

	/**
	 * Creates a new gel band with mass 1 for the named sequence.
	 * @param bandweight
	 * @param dblstr
	 * @param seqName
	 */
	public GelBand(double bandweight, int dblstr, String seqName) 
	{
		this.migrationDistance = bandweight;
		this.mass = 1.0;
		// Surrounding whitespace is trimmed from the name, and a null name throws a
		// NullPointerException here.
		this.seqName = seqName.trim() ;
		this.doubleStranded = dblstr;
		this.singleStranded = 0;
	}
    
	public GelBand(double bandweight, int dblstrand, int singlestrand) 
	{
	       // Mass is left at 0.0 here, unlike the named constructor, which sets it to 1.0.
	       this.migrationDistance = bandweight;
	        this.doubleStranded = dblstrand;
	        this.singleStranded = singlestrand;
	}

	/**
	 * @return Value for the migration distance on the gel.
	 */
	public double getMigrationDistance()
	{ 
		return this.migrationDistance; 
	}

	/**
	 * @return Value for the mass of the band on the gel.
	 */
	public double getMass() 
	{ 
		return this.mass;
	}

	@Override 
	public Object writeReplace() throws ObjectStreamException 
	{
		GelBandValue val = new GelBandValue();
		val.mass = this.mass;
		// The distance travels in the molecularWeight field, and restoreState reads it back from
		// that same field.
		val.molecularWeight = this.migrationDistance;
		val.seqName = this.seqName;
		return val;
	}

	@Override 
	public void restoreState(Object state)
	{
		GelBandValue bandval = (GelBandValue)state;
		this.migrationDistance = bandval.molecularWeight;
		this.mass = bandval.mass;
		this.seqName= bandval.seqName;
	}


	public int getDoubleStranded() 
	{
		return doubleStranded;
	}

	public void setDoubleStranded(int doubleStranded) 
	{
		this.doubleStranded = doubleStranded;
	}

	public int getSingleStranded() 
	{
		return singleStranded;
	}

	public void setSingleStranded(int singleStranded) 
	{
		this.singleStranded = singleStranded;
	}

	public void setRightCutter(String rightCutter)
	{
		this.rightCutter = rightCutter;
	}

	public void setLeftCutter(String leftCutter)
	{
		this.leftCutter = leftCutter;
	}

	public String getLeftCutter()
	{
		return this.leftCutter;
		}

	public String getRightCutter()
	{
		return this.rightCutter;
	}
}
