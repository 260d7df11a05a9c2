/*
 * Collects everything algos post into memory. Every output object goes into one flat list, and is
 * also grouped under its OutputInfo when the posting info names one; status strings and messages
 * go into two separate lists. Each collection is wrapped to be synchronized, so posts may come
 * from several threads. Each getter copies its collection while holding that collection's lock and
 * returns the copy as a snapshot.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CollectingOutputHandler implements OutputHandler {

    private List<ClcObject> output = Collections.synchronizedList(new ArrayList<ClcObject>());
    private Map<OutputInfo, List<ClcObject>> outputByInfoMap = Collections.synchronizedMap(new HashMap<OutputInfo, List<ClcObject>>());
    /**
     * Writes through to outputByInfoMap, so locking or clearing that map also covers this view.
     */
    private MapOfLists<OutputInfo, ClcObject> outputByInfo = MapOfLists.createWrapping(outputByInfoMap);
    private List<String> logEntries = Collections.synchronizedList(new ArrayList<String>());
    private List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public void postOutputObjects(List<? extends ClcObject> objects, Algo producer, OutputPostingInfo outputPostingInfo) throws AlgoException, InterruptedException {
        output.addAll(objects);

        // outputPostingInfo must be non-null; objects whose info is null land only in the flat
        // list.
        final OutputInfo info = outputPostingInfo.getOutputInfo();
        if(info != null)
            outputByInfo.addAll(info, objects);
    }

    public void postStatus(String status, Algo producer) {
        logEntries.add(status);
    }

    public void postMessage(String message, Algo producer) {
        messages.add(message);
    }

    public List<ClcObject> getOutputObjects() {
        synchronized (output) {
            return new ArrayList<ClcObject>(output);
        }
    }

    public MapOfLists<OutputInfo, ClcObject> getOutputObjectsByInfo() {
        synchronized (outputByInfoMap) {
            // The HashMap copy duplicates only the map itself, so the returned wrapper shares its
            // per-info lists with this handler.
            return MapOfLists.createWrapping(new HashMap<OutputInfo, List<ClcObject>>(outputByInfoMap));
        }
    }

    public List<String> getLogEntries() {
        synchronized (logEntries) {
            return new ArrayList<String>(logEntries);
        }
    }

    public List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<String>(messages);
        }
    }

    /**
     * Calls increaseUsage and then decreaseUsage once on each collected object before dropping all
     * output; log entries and messages are kept.
     */
    void disposeObjects() {
        for(ClcObject object : output) {
            object.increaseUsage();
            object.decreaseUsage();
        }
        output.clear();
        outputByInfoMap.clear();
    }

    @Override
    public String toString() {
        return "CollectingOutputHandler[" + output + ", " + messages + ", " + logEntries + "]";
    }
}
