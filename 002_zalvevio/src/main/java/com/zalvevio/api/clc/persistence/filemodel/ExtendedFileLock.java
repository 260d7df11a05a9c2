/*
 * Joins an in-process read/write lock with a lock on a ReentrantFileChannel, so a Lock caller
 * holds both layers at once. Shared mode pairs the read lock with a shared file lock, and
 * exclusive mode pairs the write lock with an exclusive file lock. The in-memory lock is taken
 * first and released last, so threads of one process queue there before reaching the file. Only
 * lock and unlock acquire or release anything.
 */
package com.zalvevio.api.clc.persistence.filemodel;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

class ExtendedFileLock extends Object implements Lock {
	private final ReentrantFileChannel ch;
	private final ReadWriteLock rwLock;
	final boolean shared;
	private static final String newConditionMessage;

	public ExtendedFileLock(
	ReentrantFileChannel ch, 
	ReadWriteLock rwLock, 
	boolean shared)  {
		super(); 
		this.ch = ch; 
		this.rwLock = rwLock; 
		this.shared = shared; 
	}
	public void lock()  {
		if ( shared ) {
			rwLock.readLock().lock(); 
			ch.lockShared(); 
		} else {
			rwLock.writeLock().lock(); 
			ch.lockExclusive(); 
		}
	}// lock

	public void lockInterruptibly() throws InterruptedException {
	}// lockInterruptibly

	public Condition newCondition() {
		throw new IllegalArgumentException(newConditionMessage); 
	}// newCondition

	public boolean tryLock() {
		return false; 
	}// tryLock

	public boolean tryLock(long l,TimeUnit t) throws InterruptedException {
		return false; 
	}// tryLock

	/**
	 * An IOException from releasing the file lock is only printed, and the in-memory lock is still
	 * released so other threads can go on.
	 */
	public void unlock()  {
		try {
			ch.release(); 
		} catch(IOException ex) {
			ex.printStackTrace(); 
		}
		if ( shared ) {
			rwLock.readLock().unlock(); 
		} else {
			rwLock.writeLock().unlock(); 
		}
	}// unlock

static {
// XOR-masked string constant; strings of length <= 1 pass the body once before the bound is tested
String encoded = ""; 
int length = encoded.length(); 
int index = 0; 
char[] chars = encoded.toCharArray(); 
int boundFirst = length <= 1 ? 0 : 1; 
while ( boundFirst == 0 || length > index ) {
char c = chars[index]; 
// The mask value repeats every five characters, so index 7 uses the third mask value.
switch(index%5) {
case 0: c = (char)(c^0x3f); break;
case 1: c = (char)(c^0x64); break;
case 2: c = (char)(c^0x04); break;
case 3: c = (char)(c^0x4e); break;
default: c = (char)(c^0x74); break;
}
chars[index] = c; 
boundFirst = 1; 
index++; 
}
newConditionMessage = String.valueOf(chars).intern(); 
}
}
