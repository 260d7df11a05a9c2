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

Maps a key to a buffered list of objects.
The buffer of the current key is flushed when elements start going to another key.

*/
public final class BufferedListMap<S, T> implements Cleanupable {

    private final Map<S, IoListBuffer<T>> buffers = new HashMap<S, IoListBuffer<T>>();

    private final int bufferSize;

    private S currentKey;

    public BufferedListMap() {
        this(1024);
    }

    public BufferedListMap(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void add(S key, T element) {
        IoListBuffer<T> buffer;
        buffer = buffers.get(key);
        if (buffer == null) {
            buffer = new IoListBuffer<T>(new DefaultIoList<T>(), bufferSize);
            buffers.put(key, buffer);
        }
        buffer.add(element);
        // The switch comes after the add, so the new element stays buffered under its key while
        // the previously current key is flushed.
        switchCurrent(key);
    }

    /**
     * Flushes the list of the given key and returns it.
     *
     * @return a list of elements. Returns an empty list if key not present.
     *          returns the actual stored list; do not modify.
     */
    public List<T> get(S key) {
        IoListBuffer<T> buffer = buffers.get(key);
        if (buffer != null) {
            // Flushing first makes the returned list include elements that are still buffered.
            buffer.flush();
            return buffer.getList();
        }
        return Collections.emptyList();
    }

    public Set<S> keys() {
        return buffers.keySet();
    }

    public int size() {
        return buffers.size();
    }

    /** Attempts to flush the current list */
    public void flush() {
        switchCurrent(null);
    }

    public void clear() {
        buffers.clear();
    }

    @Override
    public void cleanup() {
        // Each buffer is cleaned up before the map is emptied, whereas clear alone only forgets
        // the buffers.
        for (IoListBuffer<T> buffer : buffers.values()) {
            buffer.cleanup();
        }
        clear();
    }

    /**
     * The previous key's buffer is flushed only when the key changes, so consecutive adds to one
     * key stay buffered. A null key flushes the current buffer and leaves no current key.
     */
    private void switchCurrent(S key) {
        if (!Null.equals(currentKey, key)) {
            IoListBuffer<T> current = buffers.get(currentKey);
            if (current != null) {
                current.flush();
            }
            currentKey = key;
        }
    }
}
