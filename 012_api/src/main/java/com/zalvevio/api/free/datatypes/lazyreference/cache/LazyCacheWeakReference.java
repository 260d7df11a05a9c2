/*
 * Weak reference, registered with a queue, that carries the cache key ids tied to its referent,
 * the referent's identity hash taken at creation, and a list of holders that refer to it.
 */
package com.zalvevio.api.free.datatypes.lazyreference.cache;

import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.util.CreateSet;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class LazyCacheWeakReference extends WeakReference<Object>
{
	final int hash;
	final Set<String> cacheKeyId;
	final List<SingleReference<LazyCacheWeakReference>> referers;

	public LazyCacheWeakReference(Object referent, ReferenceQueue<Object> q, String id)
	{
		this(referent, q, CreateSet.of(id));
	}

	public LazyCacheWeakReference(Object referent, ReferenceQueue<Object> q, Set<String> cacheKeyId)
	{
		super(referent, q);
		// Taken while the referent is alive, so the value survives clearing and toString can still
		// show it.
		this.hash = System.identityHashCode(referent);
		this.cacheKeyId = cacheKeyId;
		this.referers = new ArrayList<SingleReference<LazyCacheWeakReference>>();
	}

	@Override
	public String toString()
	{
		return "LazyCacheWeakReference[" + hash + ", " + cacheKeyId + "]";
	}
}
