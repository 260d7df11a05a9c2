/*
 * A reference to DoubleStatsData that works in one of two modes: eager, holding its data in a
 * final field, or lazy, moving data through LazyReference's checkIn and checkOut. The static
 * factories choose the mode: createLazy for a new unique id, deserializeLazy for an existing
 * unique id and number, and deserializeEager for data held directly. In lazy mode, null is stored
 * as the shared NULL_STATS_DATA sentinel and getData turns it back into null. Eager references
 * reject setData, checkIn and checkOut with IllegalStateException.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;

class DoubleStatsDataReference extends LazyReference<DoubleStatsData>{
	private static final long serialVersionUID = 1;
	/**
	 * A sentinel with zero length, granularity ONE and empty arrays. Because getData compares with
	 * equals, any stored data equal to it also reads back as null.
	 */
	private static final DoubleStatsData NULL_STATS_DATA = new DoubleStatsData(0, Granularity.ONE, ArrayTools.NO_DOUBLES, ArrayTools.NO_DOUBLES, ArrayTools.NO_DOUBLES);
	
	private final boolean isEager;
	private final DoubleStatsData eagerData;
	
	static DoubleStatsDataReference createLazy(LazyReferenceUser lru){
		return new DoubleStatsDataReference(lru);
	}
	
	static DoubleStatsDataReference deserializeEager(LazyReferenceUser lru, DoubleStatsData eagerData){
		return new DoubleStatsDataReference(lru, eagerData);
	}
	
	static DoubleStatsDataReference deserializeLazy(LazyReferenceUser lru, String uniqueId, int id){
		return new DoubleStatsDataReference(lru, uniqueId, id);
	}
	
	private DoubleStatsDataReference(LazyReferenceUser lru, DoubleStatsData eagerData){
		super(lru, LazyReference.getNewUniqueId());
		this.isEager = true;
		this.eagerData = eagerData;
	}
	
	/**
	 * Used when deserializing a lazy reference: it keeps the given unique id and sets the numeric
	 * id before any checkOut.
	 */
	private DoubleStatsDataReference(LazyReferenceUser lru, String uniqueId, int id){
		super(lru, uniqueId);
		setId(id);
		this.isEager = false;
		this.eagerData = null;
	}
	
	private DoubleStatsDataReference(LazyReferenceUser lru){
		super(lru, LazyReference.getNewUniqueId());
		this.isEager = false;
		this.eagerData = null;
	}

	public boolean isEager() {
		return isEager;
	}
	
	public void setData(DoubleStatsData data){
		if(isEager) throw new IllegalStateException();
		if(data == null) checkIn(NULL_STATS_DATA);
		else checkIn(data);
	}
	
	public DoubleStatsData getData(){
		// Eager data must be returned directly, because the checkOut override throws in eager
		// mode.
		if(isEager) return eagerData;
		DoubleStatsData retrieved = checkOut();
		if(NULL_STATS_DATA.equals(retrieved)) return null;
		else return retrieved;
	}
	
	@Override
	public synchronized void checkIn(DoubleStatsData obj) throws PersistenceExceptionUnchecked {
		if(isEager) throw new IllegalStateException();
		super.checkIn(obj);
	}

	@Override
	public synchronized DoubleStatsData checkOut() throws PersistenceExceptionUnchecked {
		if(isEager) throw new IllegalStateException();
		return super.checkOut();
	}

	@Override
	protected DoubleStatsData createObject() {
		// This is the same sentinel setData stores for null, so an object created here reads back
		// as null through getData.
		return NULL_STATS_DATA;
	}
	
	
}
