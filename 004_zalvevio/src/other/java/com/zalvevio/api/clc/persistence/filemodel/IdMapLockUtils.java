package com.zalvevio.api.clc.persistence.filemodel;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;

/**
 * Gives each file one lock that works across threads (a ReadWriteLock in this JVM) and across
 * processes (an OS lock on a sibling ".lock" file).
 */
public class IdMapLockUtils {

	private final static Logger LOGGER =  ClcLogger.getLogger(ClcLogger.Persistence, "IdMapLockUtils");
	
	/**
	 * Keyed by absolute path and guarded by the class monitor through getFileLock. Entries are
	 * never removed, so a path keeps its channel for the life of the JVM.
	 */
	private static Map<String,ReentrantFileChannel> channelMap = new HashMap<String,ReentrantFileChannel>();
	
	/**
	 * Uses the same key as channelMap, so every lock for a path shares one rwlock and one channel.
	 */
	private static Map<String,ReadWriteLock> rwlocks = new HashMap<String,ReadWriteLock>();
	
	/**
	 * Retrieve lock on a file.
	 * 
	 * Locks are re-entrant, i.e. can be acquired multiple times be the same thread as long as all acquired
	 * locks are also released.
	 * 
	 * Locks are held until they are released, the file is closed or the JVM exits (hosting thread will not die while
	 * locks are held).
	 * 
	 * @param file The file to lock
	 * @param shared If true, get shared lock, else exclusive lock.
	 * @return the acquired lock
	 */
	static synchronized Lock getFileLock(File file, boolean shared) {
		
		// The file channel is a exclusive file lock spanning waits, TODO: maybe we need to extend the file lock to span extra wait
		ReentrantFileChannel channel = channelMap.get(file.getAbsolutePath());
		if (channel == null)
		{
			// The OS lock is taken on "name.lock" beside the target, so the target file itself is
			// never opened here.
			File tmpFile = new File(file.getParent(), file.getName()+".lock");
			channel = new ReentrantFileChannel(tmpFile); 
			channelMap.put(file.getAbsolutePath(),channel);
		}
		
		// The read/write lock is just to span thread shared/exclusive access
		ReadWriteLock rwlock = rwlocks.get(file.getAbsolutePath());
		if (rwlock == null) {
			rwlock = new ReentrantReadWriteLock();
			rwlocks.put(file.getAbsolutePath(),rwlock);
		}
		// Each call returns a new object, but all objects for a path share state. unlock must be
		// called on the object whose lock was called, so the shared flag matches.
		return new ExtendedFileLock(channel, rwlock, shared);	
	}
	
	// Race conditions are not duly handled, if locks are taken from same channel by threads in same host, a file locks can be returned which is not valid
	private static class ReentrantFileChannel {
		File lockFile; // file of the lockfile
		FileLock fileLock; // the filelocker
		boolean shared; // flag to indicate if shared lock mode
		int referenceCount = 0; // keeps track of how many times the lock is acquired (re-entring)
		private final static Logger LOGGER =  ClcLogger.getLogger(ClcLogger.Core, ReentrantFileChannel.class);
		boolean errorMessageWritten = false;
		
		/**
		 * Creates and re-entrant file lock 
		 * @param lockFile The file to lock, shall not exist
		 */
		public ReentrantFileChannel(File lockFile) {
			this.lockFile = lockFile;
		}
		
		public synchronized void lockShared() {
			FileChannel channel = null;
			try {
				//1. 	If it is shared mode and it doesnt have an existing lock, lock it
				if (referenceCount==0) {
					channel = new RandomAccessFile(lockFile, "rw").getChannel();
					// The range 0..Long.MAX_VALUE covers the whole file at any length. This call
					// blocks until the OS grants the lock.
					fileLock = channel.lock(0, Long.MAX_VALUE, true);
					shared = true;
				}
//				2. 	If it is shared mode and it has an existing shared lock, do nothing
//				3. 	If it is shared mode but it has an existing exclusive lock, do nothing				
//				4.	If it is exclusive mode but it has an existing exclusive lock, do nothing					
//				5. 	If it is exclusive mode but it has an existing shared lock, drop the lock and try to lock in exclusive mode. If no exclusive, keep without lock and issue warning
			}
			catch (Exception e) {
				// 6. If an exception occurs (e.g. lack of cappabilities), then write a single error message, close resources, and continue without further errors TODO: maybe we should break and not continue?
				if (!errorMessageWritten) {
					LOGGER.warn("Could not lock file {}: {}", lockFile.getName(), e.getMessage());
					LOGGER.warn("", e);
					errorMessageWritten = true;
				}
				// When the lock call failed, fileLock was not reassigned, so release() later only
				// lowers the count.
				if (channel!=null) {
					try {
						channel.close();
						lockFile.delete();
					} catch (IOException e1) {
						LOGGER.warn("",e1);
					}
				}
			}
			//7. Increase referencecount
			referenceCount++;
		}
		
		public synchronized void lockExclusive() {
			FileChannel channel = null;
			try {
				//1. 	If it is shared mode and it doesnt have an existing lock, lock it
				if (referenceCount==0) {
					channel = new RandomAccessFile(lockFile, "rw").getChannel();
					fileLock = channel.lock(0, Long.MAX_VALUE, false);
					shared = false;
				}
				//2. 	If it is shared mode and it has an existing shared lock, do nothing
				//3. 	If it is shared mode but it has an existing exclusive lock, do nothing				
				//4.	If it is exclusive mode but it has an existing exclusive lock, do nothing					
				//5. 	If it is exclusive mode but it has an existing shared lock, drop the lock and try to lock again in exclusive mode. If no exclusive, keep without lock and issue warning
				else if (shared) {
					LOGGER.warn("WARNING: released shared file lock to acquire exclusive lock. NOT SAFE!");
					fileLock.release();
					fileLock.channel().close();
					channel = new RandomAccessFile(lockFile, "rw").getChannel();
					fileLock = channel.lock(0, Long.MAX_VALUE, false);
					shared = false;
				}
			}
			catch (Exception e) {
				// 5. If an exception occurs (e.g. lack of cappabilities), then write a single error message, close resources, and continue without further errors TODO: maybe we should break and not continue?
				if (!errorMessageWritten) {
					LOGGER.warn("Could not lock file {}: {}", lockFile.getName(), e.getMessage());
					LOGGER.warn("", e);
					errorMessageWritten = true;
				}
				if (channel!=null) {
					try {
						channel.close();
						lockFile.delete();
					} catch (IOException e1) {
						LOGGER.warn("",e1);
					}
				}
			}
			//6. Increase referencecount
			referenceCount++;
		}
		
		public synchronized void release() throws IOException {
			//1. If Reference count > 0 then lower reference count end return
			referenceCount--;
			// When holds remain, or no OS lock was obtained, only the count changes.
			if (referenceCount!=0 || fileLock==null)
			{
				//2. if referencecount < 0 throw error
				if (referenceCount<0) throw new IllegalStateException("Reference count < 0");
			}
			else {
				//3. If reference count == 0 then release resources
				fileLock.release();
				// Closing the channel also closes its RandomAccessFile. The lock file stays on
				// disk.
				fileLock.channel().close();
				fileLock = null;
				//4. Keep lockfile since it is an existent empty file
			}
		}
	}
	
	private static class ExtendedFileLock implements Lock {
		
		private final ReentrantFileChannel channel;
		private final ReadWriteLock rwLock;
		final boolean shared;
		
		public ExtendedFileLock(ReentrantFileChannel channel, ReadWriteLock rwLock, boolean shared) {
			this.channel = channel;
			this.rwLock = rwLock;
			this.shared =shared;
		}

		@Override
		public void lock() {
			// 1. Lock the rwlock 		
			// 2. Lock the fileLock
			if (shared) {
				// The thread lock comes before the file lock. An exclusive holder in this JVM
				// therefore owns the channel before the OS lock is requested.
				rwLock.readLock().lock();
				channel.lockShared();
			}
			else {
				rwLock.writeLock().lock();
				channel.lockExclusive();
			}

		}

		// not supported, does nothing
		@Override
		public void lockInterruptibly() throws InterruptedException {
		}

		@Override
		public Condition newCondition() {
			throw new IllegalArgumentException("Not implemented");
		}

		@Override
		public boolean tryLock() {
			return false;
		}

		@Override
		public boolean tryLock(long time, TimeUnit unit)
				throws InterruptedException {
			return false;
		}

		@Override
		public void unlock() {
			// 3. First release the fileLock
			try {
				// Release happens in reverse order of lock(). An IOException is logged, and the
				// thread lock is still released.
				channel.release();
			} catch (IOException e) {
				LOGGER.error("",e);
			}
			
			// 4. Next release the read/write lock
			if (shared) {
				rwLock.readLock().unlock();
			}
			else {
				rwLock.writeLock().unlock();				
			}
		}
	}
}
