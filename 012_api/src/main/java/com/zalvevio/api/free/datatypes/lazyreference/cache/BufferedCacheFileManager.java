/*
 * Stores serialized objects of a lazy-reference cache in memory and in LZ4-compressed temp files,
 * and hands them back as deferred futures. writeToTempFile routes each object one of three ways:
 * large estimates go to the write-behind service as their own file, serialized objects over the
 * single-item threshold get a one-entry byte-map file, and the rest collect in an ordered buffer
 * that writeBuffer drains into batch files. The maps buffer, filed and filedDirect together record
 * where each key id lives, and delete, hasEntry and getTempFileReadHandle consult all three.
 */
package com.zalvevio.api.free.datatypes.lazyreference.cache;

import com.zalvevio.api.base.io.ObjectInputStream_Clc;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.misc.IdGenerator;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Futures;
import com.zalvevio.api.free.datatypes.lazyreference.ReusableBufferedInputStream;
import com.zalvevio.api.free.datatypes.lazyreference.ReusableByteArrayOutputStream;
import com.zalvevio.api.free.datatypes.lazyreference.WriteBehindService;
import com.zalvevio.api.free.datatypes.lazyreference.cache.lazycachekey.LazyCacheKey;
import com.zalvevio.data.BufferPool;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import net.jpountz.lz4.LZ4BlockInputStream;
import net.jpountz.lz4.LZ4BlockOutputStream;

final class BufferedCacheFileManager
{
	private static final int KILO = 1024;
	/**
	 * Size in bytes (100 KiB) above which an object skips the shared buffer; it is compared
	 * against both the caller's estimate and the real serialized length.
	 */
	private static final int SINGLE_ITEM_THRESHOLD = 100 * KILO;
	/**
	 * Target payload per batch file, 2.5 MiB; a batch stops taking entries once its running total
	 * reaches this, so it can overshoot by its last entry.
	 */
	private static final int FILE_BUFFER_SIZE = 2560 * KILO;

	/**
	 * Floor for the buffer limit, 5 MiB; the constructor keeps the larger of this and the
	 * requested cache size.
	 */
	private static final long MIN_BUFFER_SIZE = 5 * 1024 * 1024;

	/**
	 * At most this many decoded batch files stay in the read cache; removeEldestEntry drops the
	 * oldest inserted one when a fifth is added.
	 */
	private static final int MAX_BUFFERED_BYTE_MAPS = 4;

	/**
	 * Writes large objects to their own files in the background and counts the bytes it wrote,
	 * which bytesInFiles adds to the totals kept here.
	 */
	private final WriteBehindService wbs;

	/**
	 * Supplies the file names for batch files; direct and single-item files are instead named
	 * after the key id.
	 */
	private final IdGenerator idGen = new IdGenerator(12, "BF");

	private final long maxBufferSize;
	private final File tmpDir;

	private final Map<String, byte[]> buffer; // in-memory buffer for objects that haven't yet gone into files
	private long bufferSize; // content size in buffer, excluding per-object overhead

	private long bytesWrittenToFiles;
	private long bytesDeletedFromFiles;
	private int fileCount;

	private int serializationCount;
	/**
	 * The read and deserialization counters are atomic because they are bumped inside the deferred
	 * read handles, while the other counters change only in the writing methods.
	 */
	private final AtomicInteger deserializationCount = new AtomicInteger();
	private int writeCount;
	private final AtomicInteger readCount = new AtomicInteger();

	private final Map<String, Entry> filed; // objects from the in-memory buffer flushed to one of the temp files
	private final Map<String, Future<File>> filedDirect; // big objects that went directly to a separate temp file

	/**
	 * Synchronized because deferred read handles fill and read it while delete removes from it;
	 * eviction follows insertion order, not access order.
	 */
	private final Map<Entry, Map<String, byte[]>> recentlyReadByteArrayMapCache = Collections.synchronizedMap(new LinkedHashMap<Entry, Map<String, byte[]>>()
	{
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<BufferedCacheFileManager.Entry, Map<String, byte[]>> eldest)
		{
			return size() > MAX_BUFFERED_BYTE_MAPS;
		}
	});

	public BufferedCacheFileManager(File tmpDir, int saveBehindSlots, long maxCacheSize)
	{
		super();
		this.tmpDir = tmpDir;
		this.maxBufferSize = Math.max(MIN_BUFFER_SIZE, maxCacheSize);
		wbs = new WriteBehindService(saveBehindSlots);
		buffer = new LinkedHashMap<String, byte[]>();
		filed = new HashMap<String, BufferedCacheFileManager.Entry>();
		filedDirect = new HashMap<String, Future<File>>();
	}

	public int deserializationCount()
	{
		return deserializationCount.get();
	}

	public int serializationCount()
	{
		return serializationCount;
	}

	public int writeCount()
	{
		return writeCount;
	}

	public int readCount()
	{
		return readCount.get();
	}

	public int fileCount()
	{
		return fileCount;
	}

	public int objectsInFiles()
	{
		return filed.size() + filedDirect.size();
	}

	public int objectsInMemory()
	{
		return buffer.size();
	}

	public long bytesInFiles()
	{
		// Direct files are counted by the write-behind service, so its total joins the batch and
		// single-item bytes written here, less what delete has removed.
		return bytesWrittenToFiles + wbs.getBytesWritten() - bytesDeletedFromFiles;
	}

	public long bytesInMemory()
	{
		return bufferSize;
	}

	/**
	 * One temp file and the key ids still stored in it; a batch file holds many keys and is only
	 * deleted once the last of them is removed.
	 */
	private static final class Entry
	{
		final File file;
		final Set<String> activeKeys; // Lazy reference identifier. The record will be alive until key is deleted.

		public Entry(File file)
		{
			super();
			this.file = file;
			this.activeKeys = new LinkedHashSet<String>();
		}

	}

	public void flushBuffer()
	{
		writeBuffer(true);
	}

	public void delete(LazyCacheKey key)
	{
		delete(key.getId());
	}

	/**
	 * Removes the id from whichever store holds it; checking all three keeps the method harmless
	 * for ids that are not stored.
	 */
	private void delete(String id)
	{
		byte[] o = buffer.remove(id);
		if (o != null)
		{
			bufferSize -= o.length;
		}

		Future<File> ff = filedDirect.remove(id);
		if (ff != null)
		{
			File f = null;

			try
			{
				// Blocks until the background write finishes so the file's length can be
				// subtracted and the file removed; a failed write leaves f null.
				f = getWrittenTempFile(ff);
			}
			catch (RuntimeException e)
			{
				// don't worry at all about this one
				ClcLogger.Persistence.debug("Ignoring stored exception from file creation:", e);
			}
			if (f != null)
			{
				bytesDeletedFromFiles += f.length();
				f.delete();
			}
			// Counted down even when the write failed, since writeToTempFile counted the file when
			// the write was queued.
			fileCount--;
		}

		Entry e = filed.remove(id);
		if (e != null)
		{
			e.activeKeys.remove(id);
			// A shared batch file stays on disk until no key refers to it; its decoded copy in the
			// read cache is dropped along with it.
			if (e.activeKeys.isEmpty())
			{
				recentlyReadByteArrayMapCache.remove(e);
				bytesDeletedFromFiles += e.file.length();
				fileCount--;
				e.file.delete();
			}

		}
	}

	public void clear()
	{
		// The ids are copied first because delete removes from these same maps while the loop
		// runs.
		Set<String> ids = new HashSet<String>(buffer.keySet());
		ids.addAll(filedDirect.keySet());
		ids.addAll(filed.keySet());

		for (String id : ids)
		{
			delete(id);
		}
	}

	/**
	 * Looks in the buffer, then direct files, then batch files, and returns a future that decodes
	 * the value when evaluated; an unknown key fails at once rather than inside the future.
	 */
	public Future<Object> getTempFileReadHandle(LazyCacheKey key)
	{
		byte[] o = buffer.get(key.getId());
		if (o != null)
		{
			// The byte array is captured now, so the handle still works if the entry is flushed or
			// deleted before the future is evaluated.
			return Futures.deferred(new Source<Object>()
			{
				@Override
				public Object get()
				{
					return deserialize(o);
				}
			});
		}
		Future<File> ff = filedDirect.get(key.getId());
		if (ff != null)
		{
			return Futures.deferred(new Source<Object>()
			{
				@Override
				public Object get()
				{
					// Waits for the background write to complete before reading, so a handle taken
					// right after writeToTempFile still finds the file.
					return readDirect(getWrittenTempFile(ff));
				}
			});
		}
		final Entry e = filed.get(key.getId());
		if (e != null)
		{
			if (!e.activeKeys.contains(key.getId()))
			{
				throw new IllegalStateException("Unknown key: " + key);
			}

			return Futures.deferred(new Source<Object>()
			{
				@Override
				public Object get()
				{
					Map<String, byte[]> filedBuffer = null;
					// On a miss the whole batch file is decoded and cached, so reading another key
					// of the same batch soon after needs no disk access.
					filedBuffer = recentlyReadByteArrayMapCache.get(e);

					if (filedBuffer == null)
					{
						filedBuffer = readByteMap(e.file);
						recentlyReadByteArrayMapCache.put(e, filedBuffer);
					}

					byte[] filedObject = filedBuffer.get(key.getId());
					return deserialize(filedObject);
				}
			});
		}
		throw new IllegalStateException("Unknown key: " + key);
	}

	/**
	 * Waits for the write-behind result without giving up on interrupts: each interrupt is
	 * remembered, the wait is retried, and the interrupt flag is set again once the file is
	 * obtained.
	 */
	private File getWrittenTempFile(Future<File> ff)
	{
		boolean interrupted = false;
		while (true)
		{
			try
			{
				File f = ff.get();
				if (interrupted)
				{
					Thread.currentThread().interrupt();
				}
				return f;
			}
			// CHECKSTYLE OFF: EmptyBlock
			catch (InterruptedException e)
			{
				interrupted = true;
			}

			catch (ExecutionException e)
			{
				// Unwraps the background failure so callers see the original Error or
				// RuntimeException; checked causes are wrapped in IllegalStateException.
				Throwable t = e.getCause();
				if (t instanceof Error)
				{
					throw (Error) t;
				}
				if (t instanceof RuntimeException)
				{
					throw (RuntimeException) t;
				}
				throw new IllegalStateException(e);
			}
			// CHECKSTYLE ON EmptyBlock
		}
	}

	private File getTempFileForKey(LazyCacheKey key)
	{
		return new File(tmpDir, key.getId());
	}

	/**
	 * estSize picks the first route before any serialization, so a large estimate never builds a
	 * byte array here; smaller objects are serialized and then routed by their real length.
	 */
	public void writeToTempFile(LazyCacheKey key, Object o, int estSize)
	{
		if (SINGLE_ITEM_THRESHOLD < estSize)
		{
			File f = getTempFileForKey(key);
			filedDirect.put(key.getId(), wbs.writeBehind(f, o));
			fileCount++;
			writeCount++;
			return;
		}
		// Example: an object estimated at 50 KiB that serializes to 120 KiB gets its own file
		// holding a one-entry map, written synchronously; one that serializes to 30 KiB joins the
		// buffer.
		byte[] bytes = serializeWithRetry(o);
		if (SINGLE_ITEM_THRESHOLD < bytes.length)
		{
			Entry e = new Entry(getTempFileForKey(key));
			e.activeKeys.add(key.getId());
			filed.put(key.getId(), e);
			writeByteMap(e.file, Collections.singletonMap(key.getId(), bytes));

			return;
		}

		buffer.put(key.getId(), bytes);
		bufferSize += bytes.length;

		// A non-forced flush only drains the buffer until it is back under the limit.
		if (maxBufferSize < bufferSize)
		{
			writeBuffer(false);
		}
	}

	/**
	 * Drains the buffer in insertion order into batch files. With the 5 MiB floor, a buffer at 5.1
	 * MiB gives up about 2.5 MiB to one batch, the check below sees 2.6 + 2.5 above 5 and writes
	 * it, and the loop stops because 2.6 MiB is under the limit. With force set, batches are
	 * written until the buffer is empty.
	 */
	private void writeBuffer(boolean force)
	{
		do
		{
			Map<String, byte[]> toFile = new LinkedHashMap<String, byte[]>();
			Entry e = new Entry(new File(tmpDir, idGen.getNextId()));
			int cumFiledSize = 0;
			Iterator<Map.Entry<String, byte[]>> it = buffer.entrySet().iterator();
			while (it.hasNext() && cumFiledSize < FILE_BUFFER_SIZE)
			{
				Map.Entry<String, byte[]> entry = it.next();
				String bufferedKey = entry.getKey();
				byte[] bufferedBytes = entry.getValue();
				// Each entry leaves the buffer before the filed check, so a skipped key is dropped
				// from memory as well.
				it.remove();
				bufferSize -= bufferedBytes.length;
				if (filed.containsKey(bufferedKey))
				{
					// do nothing; this should never happen
					continue;
				}
				e.activeKeys.add(bufferedKey);
				toFile.put(bufferedKey, bufferedBytes);
				cumFiledSize += bufferedBytes.length;
				// Registered in filed before the write so all keys of the batch point at the same
				// Entry; the else branch below undoes this when the batch is not written.
				filed.put(bufferedKey, e);
				// A full-size item, exactly 100 KiB and the largest the buffer accepts, closes the
				// batch on its own.
				if (SINGLE_ITEM_THRESHOLD <= bufferedBytes.length)
				{
					break;
				}
			}
			// Without force, the batch is written only if buffer plus batch still exceed the
			// limit; otherwise the entries return to the buffer, now at its end, and their filed
			// records are removed.
			if (force || maxBufferSize < bufferSize + cumFiledSize)
			{
				writeByteMap(e.file, toFile);
			}
			else
			{
				filed.keySet().removeAll(e.activeKeys);
				buffer.putAll(toFile);
				bufferSize += cumFiledSize;
			}
		}
		while (maxBufferSize < bufferSize || force && !buffer.isEmpty());
	}

	/**
	 * File layout: the entry count, then each key string followed by its byte array, packed
	 * through a pooled buffer and LZ4 block compression; readByteMap reads the same order.
	 */
	private void writeByteMap(File file, Map<String, byte[]> map)
	{
		file.getParentFile().mkdirs();
		BytePackingOutputStream bpos = null;
		BufferPool.Buffer buffer = BufferPool.get();
		try
		{
			bpos = new BytePackingOutputStream(new LZ4BlockOutputStream(Files.newOutputStream(file.toPath())), buffer.getBytes());
			int n = map.size();
			bpos.packNonNegativeInt(n);
			for (Map.Entry<String, byte[]> entry : map.entrySet())
			{
				bpos.packUnsharedString(entry.getKey());
				bpos.packByteArray(entry.getValue());
			}
			bpos.flush();
			fileCount++;
			writeCount++;
		}
		catch (FileNotFoundException e)
		{
			throw new PersistenceExceptionUnchecked(e);
		}
		catch (IOException e)
		{
			throw new PersistenceExceptionUnchecked(e);
		}
		finally
		{
			try
			{
				if (bpos != null)
				{
					bpos.close();
				}
			}
			// CHECKSTYLE OFF: EmptyBlock
			catch (Exception e)
			{

			}
			// CHECKSTYLE ON
			finally
			{
				// The pooled buffer goes back to the pool even when closing the stream fails.
				buffer.release();
			}
		}
		// Measured after close so the length includes all compressed output.
		bytesWrittenToFiles += file.length();
	}

	/**
	 * Decodes a file written by writeByteMap into an ordered map from key id to serialized bytes,
	 * sized from the stored count.
	 */
	private Map<String, byte[]> readByteMap(File file)
	{
		BytePackingInputStream bpis = null;
		BufferPool.Buffer buffer = BufferPool.get();
		try
		{
			bpis = new BytePackingInputStream(new ReusableBufferedInputStream(new LZ4BlockInputStream(Files.newInputStream(file.toPath())), buffer.getBytes()), ApplicationContext.PLUGIN_CLASS_LOADER);
			int n = bpis.unpackNonNegativeInt();
			Map<String, byte[]> result = new LinkedHashMap<String, byte[]>(n);
			for (int i = 0; i < n; i++)
			{
				result.put(bpis.unpackUnsharedString(), bpis.unpackByteArray());
			}
			readCount.incrementAndGet();
			return result;
		}
		catch (FileNotFoundException e)
		{
			throw new PersistenceExceptionUnchecked(e);
		}
		catch (IOException e)
		{
			throw new PersistenceExceptionUnchecked(e);
		}
		finally
		{
			try
			{
				if (bpis != null)
				{
					bpis.close();
				}
			}
			// CHECKSTYLE OFF: EmptyBlock
			catch (IOException e)
			{

			}
			// CHECKSTYLE ON EmptyBlock
			finally
			{
				buffer.release();
			}
		}
	}

	/**
	 * Reads one Java-serialized object from an LZ4-compressed file through a pooled read buffer.
	 */
	private Object readDirect(File file)
	{
		ObjectInputStream ois = null;
		BufferPool.Buffer buffer = BufferPool.get();
		try
		{
			ois = new ObjectInputStream_Clc(new ReusableBufferedInputStream(new LZ4BlockInputStream(Files.newInputStream(file.toPath())), buffer.getBytes()));
			Object result = ois.readObject();
			readCount.incrementAndGet();
			return result;
		}
		catch (ClosedByInterruptException e)
		{
			// An interrupt that closed the channel is passed on by restoring the flag, and the
			// read yields null instead of an exception.
			Thread.currentThread().interrupt();
			return null;
		}
		catch (ClassNotFoundException e)
		{
			throw new PersistenceExceptionUnchecked("Error reading from tmp file " + file.getAbsolutePath(), e);
		}
		catch (IOException e)
		{
			throw new PersistenceExceptionUnchecked("Error reading from tmp file " + file.getAbsolutePath(), e);
		}
		finally
		{
			try
			{
				if (ois != null)
				{
					ois.close();
				}
			}
			// CHECKSTYLE OFF: EmptyBlock
			catch (IOException e)
			{

			}
			// CHECKSTYLE ON
			finally
			{
				buffer.release();
			}
		}
	}

	/**
	 * Retries failing serialization with exponential backoff: sleeps of 200, 400, 800, 1600 and
	 * 3200 ms follow the first five failures, and the sixth failure is rethrown.
	 */
	private byte[] serializeWithRetry(Object o)
	{
		int attempts = 0;
		while (true)
		{
			try
			{
				return serialize(o);
			}
			catch (RuntimeException e)
			{
				if (attempts == 5)
				{
					throw e;
				}
				attempts++;
				ClcLogger.Persistence.warn("Lazy-reference cache: redoing serialization (attempts: " + attempts + ")", e);
				try
				{
					// An interrupt during the sleep is swallowed, so the retries go on.
					Thread.sleep(100 * (1 << attempts));
				}
				catch (InterruptedException e1)
				{
					// ignore
				}
			}
		}
	}

	/**
	 * Uses standard Java serialization into a stream backed by a pooled array and returns the
	 * stream's toByteArray result; the pooled buffer is released on every path.
	 */
	private byte[] serialize(Object o)
	{
		BufferPool.Buffer buffer = BufferPool.get();
		try
		{
			ByteArrayOutputStream baos = new ReusableByteArrayOutputStream(buffer.getBytes());
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(o);
			oos.close();
			serializationCount++;
			byte[] result = baos.toByteArray();
			return result;
		}
		catch (IOException e)
		{
			throw new PersistenceExceptionUnchecked(e); // not expected when writing to a byte array
		}
		finally
		{
			buffer.release();
		}
	}

	/**
	 * Reverses serialize through ObjectInputStream_Clc and counts each successful decode.
	 */
	private Object deserialize(byte[] o)
	{
		try
		{
			ObjectInputStream ois = new ObjectInputStream_Clc(new ByteArrayInputStream(o));
			Object res = ois.readObject();
			ois.close();
			deserializationCount.incrementAndGet();

			return res;
		}
		catch (IOException e)
		{
			throw new PersistenceExceptionUnchecked(e); // should not have problems deserializing from byte array
		}
		catch (ClassNotFoundException e)
		{
			throw new PersistenceExceptionUnchecked(e); // code/binary version skew
		}
	}

	/**
	 * True when any of the three stores holds the id; after delete the id is in none of them.
	 */
	public boolean hasEntry(LazyCacheKey key)
	{
		if (buffer.containsKey(key.getId()))
		{
			return true;
		}
		if (filed.containsKey(key.getId()))
		{
			return true;
		}
		if (filedDirect.containsKey(key.getId()))
		{
			return true;
		}
		return false;
	}

}
