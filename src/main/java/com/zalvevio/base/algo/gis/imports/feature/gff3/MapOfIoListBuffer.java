package com.zalvevio.base.algo.gis.imports.feature.gff3;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects values per key in IoLists, through an {@link IoListBuffer} per key. Keys keep the order
 * in which they were first added. The lists should only be read after {@link #flush()}.
 */
class MapOfIoListBuffer<K, V> implements Cleanupable {

	private final Map<K, IoListBuffer<V>> keyToBuffer = new LinkedHashMap<>();

	private final int bufferSize;

	MapOfIoListBuffer() {
		this(IoListBuffer.DEFAULT_BUFFER_SIZE);
	}

	/**
	 * @param bufferSize the buffer size of each key's IoListBuffer
	 */
	MapOfIoListBuffer(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public MapOfIoListBuffer<K, V> add(K key, V value) {
		IoListBuffer<V> buffer = keyToBuffer.get(key);
		if (buffer == null) {
			buffer = new IoListBuffer<>(new DefaultIoList<V>(), bufferSize);
			keyToBuffer.put(key, buffer);
		}
		buffer.add(value);
		return this;
	}

	/**
	 * @return the values added under the key, or an empty list if there are none
	 */
	public List<V> getList(K key) {
		IoListBuffer<V> buffer = keyToBuffer.get(key);
		if (buffer == null) {
			return Collections.emptyList();
		}
		return buffer.getList();
	}

	/**
	 * The returned set is a view, so keys must not be added while it is iterated.
	 */
	public Set<K> keySet() {
		return Collections.unmodifiableSet(keyToBuffer.keySet());
	}

	public int numberOfKeys() {
		return keyToBuffer.size();
	}

	/**
	 * Moves the buffered values of every key to its list.
	 */
	public MapOfIoListBuffer<K, V> flush() {
		for (IoListBuffer<V> buffer : keyToBuffer.values()) {
			buffer.flush();
		}
		return this;
	}

	/**
	 * Flushes and forgets all keys. The lists are not cleaned up, as they may have been handed on
	 * by {@link #getList(Object)}.
	 */
	public void clear() {
		flush();
		keyToBuffer.clear();
	}

	@Override
	public void cleanup() {
		for (IoListBuffer<V> buffer : keyToBuffer.values()) {
			buffer.cleanup();
		}
	}
}
