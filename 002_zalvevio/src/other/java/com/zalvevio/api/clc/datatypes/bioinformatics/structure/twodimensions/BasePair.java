/*
 * Holds two sequence positions with their nucleotide characters, always stored with p1 not greater
 * than p2; equality and ordering look only at positions.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions;

public class BasePair implements Comparable<BasePair>
{
	public int p1,p2;
	public char n1;
	public char n2;
	
	public BasePair(int p1,int p2, char n1, char n2) //constructor
	{
		this.n1=n1;
		this.n2=n2;
		if(p1 < p2 ) //ensure that p1<p2
		{
			this.p1=p1;
			this.p2=p2;
		}
		else
		{
			this.p1=p2;
			this.p2=p1;
		}
	}

	public BasePair(int p1,int p2) //constructor without nucleotides
	{
		this(p1,p2,' ',' '); //dummy nucleotides;
	}
	
	public String toString()
	{
		return("("+p1+","+p2+")");
	}
	
	/**
	 * This overloads rather than overrides Object.equals, and it ignores the nucleotide
	 * characters.
	 */
	public boolean equals(BasePair obj)
	{
		if (obj.p1 == this.p1 && obj.p2 == this.p2)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	public boolean lessthan(BasePair obj)
	{
		if (this.p1 < obj.p1)
		{
			return true;
		}
		else if (this.p1 == obj.p1)
		{
			if (this.p2 < obj.p2)
			{
				return true;
			}
		}
		return false;
	}
	
	public int compareTo(BasePair o) 
	{
		if (this.equals(o))
		{
			return 0;
		}
		else if (this.p1<o.p1)
		{
			return -1;
		}
		else 
		{
			return 1;
		}
	}
	
	/**
	 * Never negative, because the constructor stores the smaller position first; new
	 * BasePair(10,4) gives 10-4 = 6.
	 */
	public int distance() // distance between base pair ends in structure
	{
		return p2-p1;
	}
}
