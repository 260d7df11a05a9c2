/*
 * Keeps cache keys in order of their last fetch in a doubly linked list between two sentinel
 * nodes, with a map from key to node for direct removal. noteFetched and noteSet move a key to the
 * newest end, and prune drops keys from the oldest end once they are older than keepTime
 * milliseconds.
 */
package com.zalvevio.api.free.datatypes.lazyreference.cache;

import com.zalvevio.api.free.datatypes.lazyreference.cache.lazycachekey.LazyCacheKey;

import java.util.HashMap;
import java.util.Map;

final class WorkingSet
	{
		final long keepTime;
		final Map<LazyCacheKey, Node> nodeForKey = new HashMap<LazyCacheKey, Node>();
		Node start = new Node();
		Node end = new Node();

		WorkingSet(long keepTime)
		{
			this.keepTime = keepTime;
			start.next = end;
			end.prev = start;

		}

		void noteFetched(LazyCacheKey key)
		{
			remove(key);
			Node n = new Node(key);
			nodeForKey.put(key, n);
			n.next = end;
			n.prev = end.prev;
			end.prev.next = n;
			end.prev = n;
		}

		void remove(LazyCacheKey key)
		{
			Node n = nodeForKey.remove(key);
			if (n != null)
			{
				n.unlink();
			}
		}

		void noteSet(LazyCacheKey key, Object newValue)
		{
			remove(key);
			if (newValue != null)
			{
				noteFetched(key);
			}
		}

		void prune()
		{
			long time = System.currentTimeMillis();
			// Stops at the first node young enough, since all later nodes are newer; with keepTime
			// 1000, a node fetched at 5000 is removed by a prune at 6500. unlink leaves n.next
			// intact, so the loop can still step on.
			for (Node n = start.next; n != end && keepTime < (time - n.time); n = n.next)
			{
				n.unlink();
				nodeForKey.remove(n.key);
			}

		}

		void clear()
		{
			start.next = end;
			end.prev = start;
			nodeForKey.clear();
		}

		int size()
		{
			return nodeForKey.size();
		}

		final class Node
		{
			final LazyCacheKey key;
			final long time;
			Node prev;
			Node next;

			/**
			 * Sentinel constructor; prune never reads its time because the loop stops at end.
			 */
			Node()
			{
				key = null;
				time = 0;
			}

			Node(LazyCacheKey key)
			{
				this.key = key;
				time = System.currentTimeMillis();
			}

			void unlink()
			{
				prev.next = next;
				next.prev = prev;
			}
		}
	}
