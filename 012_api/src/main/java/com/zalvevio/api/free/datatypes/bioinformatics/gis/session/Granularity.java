package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

/**
 * Enum for granularities available in tracks (used in sessions and 
 * {@link Tracklet}
 *
 */
public enum Granularity 
{
	ONE(1, "1"),
	TEN(10, "10"),
	HUNDRED(100, "100"),
	THOUSAND(1000, "1k"),
	TEN_THOUSAND(10000, "10k"),
	HUNDRED_THOUSAND(100000, "100k"),
	MILLION(1000000, "1M"),
	TEN_MILLION(10000000, "10M"),
	;
	
	public final int level;
	public final String abbreviation;
	
	private Granularity(int level, String abbreviation)
	{
		this.level = level;
		this.abbreviation = abbreviation;
	}
	
	public String toString()
	{
		return abbreviation;
	}

	public int floor(int pos) {
		int rem = pos%level;
		if(rem == 0) return pos;
		// Rounds toward negative infinity, unlike Java's %. With TEN, floor(37)=30 and
		// floor(-15)=-20.
		return pos >= 0? pos - rem : pos - rem - level;
	}
	
	public int ceil(int pos) {
		int rem = pos%level;
		if(rem == 0) return pos;
		// Rounds toward positive infinity. With TEN, ceil(15)=20 and ceil(-15)=-10.
		return pos < 0 ? pos - rem : pos - rem + level;
	}
	
	public Granularity prev()
	{
		int ordinal = ordinal();
		Granularity levels[] = Granularity.values();
		// ONE is the finest level and has no predecessor.
		if(ordinal == 0) return null;
		return levels[ordinal-1];
	}
	
	/**
	 * the next more coarse grained granularity level
	 * @return the next granularity level or null if the receiver is the coarsest level
	 */
	public Granularity next() 
	{
		int ordinal = ordinal();
		Granularity levels[] = Granularity.values();
		if(ordinal == levels.length-1) return null;
		return levels[ordinal+1];
	}

	/**
	 * Picks the level nearest by absolute difference. Ties go to the finer level because the
	 * comparison is strict: 55 gives TEN.
	 */
	public static Granularity forBucketSize(int bucketSize)
	{
		Granularity best = null;
		int bestDelta = Integer.MAX_VALUE;
		for(Granularity g : Granularity.values()){
			int delta = Math.abs(bucketSize-g.level);
			if(delta < bestDelta){
				best = g;
				bestDelta = delta;
			}
		}
		return best;
	}
	
	public int getBucketCount(int n)
	{
		// Bucket count rounded up: 1005 at TEN gives 101, and 0 gives 0.
		return n/level + (n%level == 0 ? 0 : 1);
	}
}
