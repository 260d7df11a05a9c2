package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Groups several keys from various places into a single container, so that they can be set to their defaults or put into
 * a history entry together.
 */
public final class KeyContainer {

    private List<Key<?>> keys;
    private final Set<String> keySet;

    /**
     * Keys are kept in insertion order and the same key may be held twice, while keySet holds each
     * key name only once.
     */
    public KeyContainer(Key<?>... inputKeys) {
        keys = new ArrayList<>(inputKeys.length);
        // LinkedHashSet keeps names in the order they were first added.
        keySet = new LinkedHashSet<>(keys.size());
        addKeys(inputKeys);
    }

    public void addKeys(Key<?>... inputKeys) {
        for (Key<?> k : inputKeys) {
            keys.add(k);
            keySet.add(k.getKey());
        }
    }
    
    /**
     * Adds the given keys in front of the keys already in this container, keeping their order.
     */
    public void addKeysFirst(Key<?>... inputKeys) {
        // The counter advances with each key so the given keys keep their order: with [c], adding
        // (a, b) gives [a, b, c]. Their names still go to the end of keySet.
        int i = 0;
        for (Key<?> k : inputKeys) {
            keys.add(i, k);
            keySet.add(k.getKey());
            i++;
        }
    }

    public void addKeys(Iterable<? extends Key<?>> inputKeys) {
        for (Key<?> k : inputKeys) {
            keys.add(k);
            keySet.add(k.getKey());
        }
    }

    /**
     * Read-only view, so later additions show up in it.
     */
    public Set<String> getKeySet() {
        return Collections.unmodifiableSet(keySet);
    }
    
    public void setToDefault() {
        for (Key<?> k : keys) {
            k.putDefault();
        }
    }
    
    public List<Key<?>> getKeys() {
        return Collections.unmodifiableList(keys);
    }

    public void enrichHistoryEntry(HistoryEntry entry) {

        for (Key<?> k : keys) {
            k.enrichHistoryEntry(entry);
        }
    }

    public void enrichHistoryEntry(HistoryEntry entry, ApplicationContext context) {

        for (Key<?> k : keys) {
            k.enrichHistoryEntry(entry, context);
        }
    }

}
