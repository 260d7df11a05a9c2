package com.zalvevio.base.algo;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from key to a list of values supporting buffering of values for keys.
 *
 * @param <K>  the type of keys
 * @param <T>  the type of values
 */
public final class BufferedListMap<K,T> implements Cleanupable
{
  private final Map<K,IoListBuffer<T>> buffers = new HashMap<K, IoListBuffer<T>>();
  private final int bufferSize;
  private K currentKey;

  /**
   * Creates a buffered list map with 1024 elements per buffer.
   */
  public BufferedListMap()
  {
    this(1024);
  }

  /**
   * Creates a buffered list map.
   *
   * @param bufferSize the buffer size passed to each buffer
   */
  public BufferedListMap(int bufferSize)
  {
    this.bufferSize = bufferSize;
  }

  /**
   * Appends a value to the list for the specified key.
   *
   * @param key   a key
   * @param value a value
   */
  public void add(K key, T value)
  {
    // A key's buffer is created on its first add.
    IoListBuffer<T> buffer = buffers.get(key);
    if (buffer == null)
    {
      buffer = new IoListBuffer<T>(new DefaultIoList<T>(), bufferSize);
      buffers.put(key, buffer);
    }
    buffer.add(value);
    // Called after every add. A repeated key changes nothing; a new key flushes the buffer of the
    // previous one.
    switchKey(key);
  }

  /**
   * Returns the list of values for the specified key.
   *
   * @param key the key
   * @return the list; or an empty list if the key does not exist
   */
  public List<T> getList(K key)
  {
    IoListBuffer<T> buffer = buffers.get(key);
    if (buffer != null)
    {
      // Flushed first so the returned list includes values still held in the buffer.
      buffer.flush();
      return buffer.getList();
    }
    else
      return Collections.emptyList();
  }

  /**
   * Returns the keys present in this map.
   *
   * @return the keys present in this map.
   */
  public Set<K> getKeys()
  {
    // Live key set of the backing map.
    return buffers.keySet();
  }

  /**
   * Returns the number of keys present in this map.
   *
   * @return the number of keys present in this map
   */
  public int size()
  {
    return buffers.size();
  }

  /**
   * Flushes the buffer for the current key and sets the current key to {@code null}.
   */
  public void flushCurrent()
  {
    switchKey(null);
  }

  /**
   * Removes information about all keys and buffers.
   */
  public void clear()
  {
    // Drops the buffers without calling cleanup on them; cleanup() releases them first.
    buffers.clear();
  }

  public void cleanup()
  {
    for (IoListBuffer<T> buffer : buffers.values())
    {
      buffer.cleanup();
    }
    clear();
  }

  /**
   * Switches key; ensures that the current buffer (if any) is flushed.
   *
   * @param newKey the key to switch to
   */
  private void switchKey(K newKey)
  {
    // Does nothing when the key is unchanged, so a run of adds under one key causes no flush.
    if (!Null.equals(currentKey, newKey))
    {
      IoListBuffer<T> oldBuffer = buffers.get(currentKey);
      if (oldBuffer != null)
        oldBuffer.flush();
      currentKey = newKey;
    }
  }
}
