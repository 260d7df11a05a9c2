/*
 * Holds a cached value with the shared weak handle of its top-level object and a flag for whether
 * a temp file exists. When the value is that top-level object itself, it is kept only through a
 * weak reference and counts as zero bytes, so the entry neither keeps it alive nor adds to size
 * estimates.
 */
package com.zalvevio.api.free.datatypes.lazyreference.cache;

import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;

import java.lang.ref.WeakReference;

class LazyCacheValue implements SizeEstimateable
{
	private int estimatedSize;
	private final Object object;

	final SingleReference<LazyCacheWeakReference> sharedTopWeakRef;
	boolean hasTmpFile;

	public LazyCacheValue(Object obj, SingleReference<LazyCacheWeakReference> sharedTopWeakRef, boolean hasTmpFile)
	{
		super();
		// Identity comparison with what sharedTopWeakRef.r.get() returns; a null sharedTopWeakRef
		// always stores the object strongly.
		if (sharedTopWeakRef != null && obj == sharedTopWeakRef.r.get())
		{
			this.object = new WeakReference<Object>(obj); // indirect weak handle to the root object itself
			this.estimatedSize = 0;
		}
		else
		{
			this.object = obj;
			this.estimatedSize = EstimateSize.of(obj);
		}
		this.sharedTopWeakRef = sharedTopWeakRef;
		this.hasTmpFile = hasTmpFile;
	}

	public boolean isTopLevel()
	{
		return object instanceof WeakReference;
	}

	@Override
	public int getEstimatedSizeInBytes()
	{
		return estimatedSize;
	}

	@Override
	public String toString()
	{
		if (object instanceof WeakReference)
		{
			Object o = ((WeakReference) object).get();
			if (o == null)
			{
				return "null";
			}
			return o.getClass().toString() + ": " + o.toString();
		}
		return object.getClass().toString() + ": " + object.toString();
	}

	/**
	 * May return null for a top-level entry whose object has been collected.
	 */
	public Object getObject()
	{
		if (object instanceof WeakReference)
		{
			return ((WeakReference) object).get();
		}
		return object;
	}

}
