/*
 * Defines a contract for remembering a set of keys and then answering, per key, with
 * MemorizerObject holders that collect ClcObject entries. NO_MEMORIZER is a do-nothing instance.
 * MemorizerObject keeps its entries in an internal list and hands out only a read-only view of it.
 */
package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public interface WorkflowConfigurationMemorizer
{
	/**
	 * Stateless fallback: memorize ignores its keys, apply always reports false, and knowsAbout
	 * answers with the empty list from CreateList.of().
	 */
	WorkflowConfigurationMemorizer NO_MEMORIZER = new WorkflowConfigurationMemorizer()
	{
		@Override
		public boolean apply(Key<?> key, MemorizerObject memo)
		{
			return false;
		}

		@Override
		public void memorize(Collection<? extends Key<?>> keys)
		{
		}

		@Override
		public List<MemorizerObject> knowsAbout(Key<?> clcObjectKey)
		{
			return CreateList.of();
		}

	};

	void memorize(Collection<? extends Key<?>> keys);

	boolean apply(Key<?> key, MemorizerObject memo);

	List<MemorizerObject> knowsAbout(Key<?> clcObjectKey);

	public static final class MemorizerObject
	{
		private final List<ClcObject> urls = CreateList.of();

		public List<ClcObject> getUrls()
		{
			// The wrapper is a live view, so callers cannot modify it, but entries added later
			// through add still show up in it.
			return Collections.unmodifiableList(urls);
		}

		public void add(ClcObject clcObject)
		{
			urls.add(clcObject);

		}

		public boolean hasElements()
		{
			return urls.size() > 0;
		}
	}
}
