/*
 * Keeps an id-to-location map in memory and stores it as one Java-serialized file. Every map
 * operation first calls readIdMap, which reloads the whole map when the file's last-modified time
 * differs from the time recorded at the last read or write. Operations that change the map call
 * markIdMapChanged to set a dirty flag. The first such call starts a timer that writes the map
 * every 10 seconds when it is dirty, and registers a shutdown hook that writes it once more at JVM
 * exit. idFileLastModified holds the recorded timestamp and is also the lock around file reads and
 * writes.
 */
package com.zalvevio.api.clc.persistence.filemodel;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class IdMapOneFile implements IdMap {
    
    static private final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, IdMapOneFile.class.getSimpleName());

	/**
	 * Delegates to File.canWrite, which reports false while the map file does not yet exist.
	 */
	@Override
	public boolean canWrite() {
		return idMapFile.canWrite();
	}
    
    /**
     * Id to locations
     */
    private Map<Object,Object> id2file = new HashMap<Object,Object>();
    /**
     * Zero until the first read or write, so the first readIdMap loads any existing file; it also
     * serves as the monitor guarding file access.
     */
    private AtomicLong idFileLastModified = new AtomicLong();
    /**
     * Set by markIdMapChanged and cleared by writeIdMap just before it writes, so a change made
     * during a write is saved by the next timer run.
     */
    private boolean id2fileChanged = false;
    /**
     * Ensures the timer and the shutdown hook are created at most once per instance.
     */
    private boolean idWriteProcessStarted = false;
    
    private File idMapFile;

    public IdMapOneFile(File idMapFile) {
        this.idMapFile = idMapFile;
    }
    
    private synchronized void markIdMapChanged() {
        id2fileChanged = true;
        if (!idWriteProcessStarted) {
            // 10000 ms is used both as the first delay and as the interval between writes.
            startWriteIdMapProcess(10000);
        }
    }
    
    /**
     * Loads only when the file exists and its timestamp changed; the loaded map replaces id2file
     * as a whole, and with no file the in-memory map is kept.
     */
    @SuppressWarnings("unchecked")
    private void readIdMap() {
        synchronized (idFileLastModified) {
            if(idMapFile.exists() && idFileLastModified.get() != idMapFile.lastModified()) {
                ObjectInputStream in = null;
                try {
                    in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(idMapFile)));
                    id2file = (Map<Object,Object>)in.readObject();
                    // Recording the timestamp makes later calls skip reloading until the file is
                    // rewritten.
                    idFileLastModified.set(idMapFile.lastModified());
                } catch (FileNotFoundException e) {
                    throw new PersistenceExceptionUnchecked(e);
                } catch (IOException e) {
                    throw new PersistenceExceptionUnchecked(e);
                } catch (ClassNotFoundException e) {
                    throw new PersistenceExceptionUnchecked(e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            LOGGER.error("",e);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Package-private and called from the timer thread and the shutdown hook; it returns at once
     * when nothing changed, and IOExceptions are logged rather than thrown.
     */
    void writeIdMap(){        
        if (!id2fileChanged) {
            return;
        }
        id2fileChanged = false;
        
        ObjectOutputStream out = null;
        try {
            synchronized (idFileLastModified) {
                // createNewFile only creates the file when absent; the FileOutputStream below
                // truncates an existing one.
                idMapFile.createNewFile();
                                
                out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(idMapFile)));
                out.writeObject(id2file);
                // Stores the timestamp of this write so the next readIdMap does not reload the
                // data it just wrote.
                idFileLastModified.set(idMapFile.lastModified());
            }
        } catch (IOException e) {
            LOGGER.error("",e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOGGER.error("",e);
                }
            }
        }
    }
    
    /**
     * period is in milliseconds.
     */
    private void startWriteIdMapProcess(int period) {
        // Start TimerTask that periodically saves the id map
        TimerTask tt = new TimerTask() {
            
            @Override
            public void run() {
                writeIdMap();
            }
        };
        Timer timer = new Timer("Write Id Map");
        timer.scheduleAtFixedRate(tt, period, period);
        
        // Start shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(){
            public void run() {
                writeIdMap();
            };
        });

        // markIdMapChanged holds this object's lock while calling here, so only one timer and hook
        // are set up.
        idWriteProcessStarted = true;
    }

    @Override
    public void clear() {
        // Reading first makes the cleared map the one saved, rather than a stale copy being
        // replaced later by the file contents.
        readIdMap();
        id2file.clear();
        markIdMapChanged();
    }

    @Override
    public boolean containsKey(Object arg0) {
        readIdMap();
        return id2file.containsKey(arg0);
    }

    @Override
    public boolean containsValue(Object arg0) {
        readIdMap();
        return id2file.containsValue(arg0);
    }

    /**
     * The returned entry, key and value views are live views of the HashMap; changes made through
     * them do not set the dirty flag.
     */
    @Override
    public Set<Entry<Object,Object>> entrySet() {
        readIdMap();
        return id2file.entrySet();
    }

    @Override
    public Object get(Object key) {
        readIdMap();
        return id2file.get(key);
    }

    @Override
    public boolean isEmpty() {
        readIdMap();
        return id2file.isEmpty();
    }

    @Override
    public Set<Object> keySet() {
        readIdMap();
        return id2file.keySet();
    }

    @Override
    public Object put(Object key, Object value) {
        readIdMap();
        Object toBeReturned = id2file.put(key, value);
        // Marks the map changed even when the value stored was equal to the previous one.
        markIdMapChanged();
        return toBeReturned;
    }

    @Override
    public void putAll(Map<?, ?> t) {
        readIdMap();
        id2file.putAll(t);
        markIdMapChanged();
    }

    @Override
    public Object remove(Object arg0) {
        readIdMap();
        Object toBeReturned = id2file.remove(arg0);
        markIdMapChanged();
        return toBeReturned;
    }

    @Override
    public int size() {
        readIdMap();
        return id2file.size();
    }

    @Override
    public Collection<Object> values() {
        readIdMap();
        return id2file.values();
    }

    /**
     * Rewrites each entry whose location contains oldAbsPath anywhere: the new location is
     * newAbsPath plus the text after the first match, stored as a File. Keys must be Strings and
     * values Files or Strings, or a ClassCastException is thrown.
     */
    @Override
    public void containerMoved(String oldAbsPath, String newAbsPath) {
        readIdMap();
        Map<Object, Object> newId2FileEntries = new HashMap<Object, Object>();
        synchronized (idFileLastModified) {
            for (Iterator<Entry<Object, Object>> iterator = id2file.entrySet().iterator(); iterator.hasNext();) {
                Entry<Object, Object> entry = iterator.next();
                String id = (String) entry.getKey();
                Object o = entry.getValue();
                String location;
                if (o instanceof File) {
                    location = ((File) o).getAbsolutePath();
                } else {
                    location = (String) o;
                }
                int startIndex = location.indexOf(oldAbsPath);
                if (startIndex != -1) {
                    iterator.remove();
                    // Example: location "/mnt/data/a/x.txt", old "/data/a", new "/data/b" gives
                    // "/data/b/x.txt"; the text before the match is dropped.
                    Object newLocation = new File(newAbsPath + location.substring(startIndex + oldAbsPath.length()));
                    newId2FileEntries.put(id, newLocation);
                }
            }
            // New entries are collected separately and added after iterating, because adding keys
            // during iteration would break the iterator.
            id2file.putAll(newId2FileEntries);
            // Marks the map changed even when no entry matched.
            markIdMapChanged();
        }
    }

	@Override
	public synchronized List<String> removeContainer(String containerAbsPath) {
		readIdMap();
		List<String> removedIds = new ArrayList<String>();
		for (Iterator<Entry<Object, Object>> iterator = id2file.entrySet().iterator(); iterator.hasNext();) {
			Entry<Object, Object> entry = iterator.next();
			Object o = entry.getValue();
			String location;
			if (o instanceof File) {
				location = ((File) o).getAbsolutePath();
			} else {
				location = (String) o;
			}
			int startIndex = location.indexOf(containerAbsPath);
			if (startIndex != -1) {
				iterator.remove();
				String id = (String) entry.getKey();
				removedIds.add(id);
			}
		}
		// The dirty flag is set only when at least one entry was removed.
		if (removedIds.size() > 0) {
			markIdMapChanged();
		}
		return removedIds;
	}
}
