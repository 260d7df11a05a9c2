package com.zalvevio.api.clc.util.namedpipes;

import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.spi.AbstractInterruptibleChannel;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A class to handle JNA based communication between Java and native sides For
 * Windows
 */
class Win32NamedPipe extends AbstractInterruptibleChannel implements ByteChannel {

	/**
	 * JNA interface extending win32
	 */
	private static final Win32 WIN32 = Win32.INSTANCE;

	/**
	 * Direct staging buffer of 131072 bytes for heap buffers. One read fills at most this much,
	 * and writes are split into chunks of this size.
	 */
	private static final int INTERNAL_PIPE_BUFFER_SIZE = 128 * 1024;

	/**
	 * The file of the pipe
	 */
	private final File pipePath;

	/**
	 * Handle to pipe end
	 */
	private final WinNT.HANDLE pipeHandle;

	/**
	 * Buffer for use by reading/writing
	 */
	private final ByteBuffer pipeBuffer;

	/**
	 * Handle for overlapped IO
	 */
	private final WinBase.OVERLAPPED overlapped;

	/**
	 * Byte-count slot shared by every ReadFile, WriteFile and GetOverlappedResult call. This only
	 * works because each of those calls runs under activeInNativeIo.
	 */
	private final IntByReference txedBytes;

	private volatile boolean isConnected;

	/**
	 * Held for the whole of each native operation. implCloseChannel uses isLocked to tell whether
	 * a call is still inside one.
	 */
	private final ReentrantLock activeInNativeIo;

	/**
	 * Create a new JNA poipe for communication
	 */
	public Win32NamedPipe(String pipeName) throws IOException {
		/*
		 * Create path
		 */
		this.pipePath = new File(Win32.PIPE_PATH_PREFIX + pipeName);

		/*
		 * Create a pipe handle
		 */
		this.pipeHandle = Win32.INSTANCE.CreateNamedPipe(pipePath.getAbsolutePath(),
		/*
		 * Set duplex access with overlapped IO (0x40000000)
		 */
		Win32.PIPE_ACCESS_DUPLEX | 0x40000000, //dwOpenMode
		                                       /*
		                                        * Set blocking
		                                        */
		Win32.PIPE_WAIT, //pipe mode
		                 /*
		                  * Set number of instances
		                  */
		1, //max instances
		   /*
		    * Set buffer sizes
		    */
		Win32.PIPE_INITIAL_BUFFER_SIZE, //out buffer size
		Win32.PIPE_INITIAL_BUFFER_SIZE, //in buffer size
		1000, //timeout for wait
		null //default security attributes
		);

		/*
		 * Validate
		 */
		if (WinBase.INVALID_HANDLE_VALUE.equals(this.pipeHandle)) {
			throw new IOException(this.getWin32ErrorMessage(Win32.INSTANCE.GetLastError()));
		}

		/*
		 * Create our buffer
		 */
		this.pipeBuffer = ByteBuffer.allocateDirect(Win32NamedPipe.INTERNAL_PIPE_BUFFER_SIZE);

		/*
		 * Assemble an overlapped structure for overlapped IO
		 */
		this.overlapped = new WinBase.OVERLAPPED();
		// A single manual-reset event, created signalled, with one OVERLAPPED reused by every
		// operation. The lock therefore allows only one outstanding operation at a time.
		this.overlapped.hEvent = Win32NamedPipe.WIN32.CreateEvent(null, true, true, null);
		// Turns off JNA's automatic copying of the structure around each call, since the kernel
		// may still be writing it while an operation is pending.
		this.overlapped.setAutoSynch(false);
		this.txedBytes = new IntByReference(0);

		this.isConnected = false;
		this.activeInNativeIo = new ReentrantLock(false);
	}

	/**
	 * Get the path of the named pipe
	 * @return the pipePath
	 */
	public File getPipePath() {
		return this.pipePath;
	}

	/**
	 * Waits for a client to connect and may be called again after an earlier connection. Holding
	 * the lock for the whole wait blocks read and write until a client arrives.
	 */
	public void connectClient() throws IOException {
		this.activeInNativeIo.lock();
		try {
			/*
			 * Make sure we are open
			 */
			if (!this.isOpen()) {
				throw new ClosedChannelException();
			}

			/*
			 * Note: we do support repeat connections so we do not
			 * assert if we are connected
			 */

			/*
			 * Connect
			 */
			if (!Win32NamedPipe.WIN32.ConnectNamedPipe(this.pipeHandle, this.overlapped)) {
				// expected to pause
				if (Win32NamedPipe.WIN32.GetLastError() != 997 || !this.waitForOverlappedIO()) {
					// when wait for connection the pipe is already connected
					if (Win32NamedPipe.WIN32.GetLastError() != 535) {
						// otherwise invalid
						throw new IOException(this.getWin32ErrorMessage(Win32NamedPipe.WIN32.GetLastError()));
					}
				}
			}

			/*
			 * Ok indicate that we are connected
			 */
			this.isConnected = true;
		} finally {
			this.activeInNativeIo.unlock();
		}
	}

	/**
	 * Get the win32 error message from the supplied error code
	 */
	private String getWin32ErrorMessage(int errCode) {
		return Kernel32Util.formatMessage(errCode) + " (errCode=" + errCode + ")";
	}

	/**
	 * Implemented close
	 */
	@Override
	protected void implCloseChannel() throws IOException {
		// Only the first failure is kept, but every later step still runs so that both handles are
		// always released.
		String error = null;

		/*
		 * Cancel io
		 */
		if (!Win32NamedPipe.WIN32.CancelIo(this.pipeHandle) && error == null) {
			// Runs without taking activeInNativeIo, so close can go ahead while another thread is
			// blocked in a native wait.
			error = "CancelIO: " + this.getWin32ErrorMessage(Win32NamedPipe.WIN32.GetLastError());
		}

		/*
		 * Disconnect pipe
		 */
		if (this.activeInNativeIo.isLocked() && !Win32NamedPipe.WIN32.DisconnectNamedPipe(this.pipeHandle) && error == null) {
			// Only reached while another call holds activeInNativeIo, for example when an
			// interrupt closes the channel during a wait.
			error = "DisconnectNamedPipe: " + this.getWin32ErrorMessage(Win32NamedPipe.WIN32.GetLastError());
		}

		/*
		 * Close pipe
		 */
		if (!Win32NamedPipe.WIN32.CloseHandle(this.pipeHandle) && error == null) {
			error = "ClosePipeHandle: " + this.getWin32ErrorMessage(Win32NamedPipe.WIN32.GetLastError());
		}

		if (!Win32NamedPipe.WIN32.CloseHandle(this.overlapped.hEvent) && error == null) {
			error = "CloseEventHandle: " + this.getWin32ErrorMessage(Win32NamedPipe.WIN32.GetLastError());
		}

		/*
		 * Throw error if needed
		 */
		if (error != null) {
			// Thrown only after all four release steps have been attempted.
			throw new IOException(error);
		}
	}

	/**
	 * Heap buffers go through pipeBuffer, so each call reads at most 131072 bytes. Zero bytes
	 * transferred is returned as -1.
	 */
	@Override
	public int read(ByteBuffer arg0) throws IOException {
		/*
		 * Lock
		 */
		this.activeInNativeIo.lock();
		try {
			/*
			 * Assert we are open
			 */
			if (!this.isOpen()) {
				throw new ClosedChannelException();
			}

			/*
			 * Assert connected
			 */
			if (!this.isConnected) {
				throw new NotYetConnectedException();
			}

			/*
			 * Chose how to read from the pipe
			 */
			if (arg0.isDirect()) {
				return this.readDirect(arg0);
			} else {
				this.pipeBuffer.clear();
				// The limit is capped at what arg0 can hold so the put below cannot overflow. For
				// example, with 10 bytes free, at most 10 bytes are read. If arg0 has no space,
				// readDirect throws BufferUnderflowException.
				this.pipeBuffer.limit(Math.min(arg0.remaining(), this.pipeBuffer.capacity()));
				final int rv = this.readDirect(this.pipeBuffer);
				this.pipeBuffer.flip();
				arg0.put(this.pipeBuffer);
				// rv can be -1 when nothing was copied into arg0.
				return rv;
			}
		} finally {
			this.activeInNativeIo.unlock();
		}
	}

	/**
	 * Heap buffers are written in chunks, and each chunk must be written in full. A heap buffer
	 * with nothing remaining returns 0, while an empty direct buffer throws
	 * BufferOverflowException.
	 */
	@Override
	public int write(ByteBuffer arg0) throws IOException {
		/*
		 * Lock
		 */
		this.activeInNativeIo.lock();
		try {
			/*
			 * Assert we are open
			 */
			if (!this.isOpen()) {
				throw new ClosedChannelException();
			}

			/*
			 * Assert connected
			 */
			if (!this.isConnected) {
				throw new NotYetConnectedException();
			}

			/*
			 * Chose how to write to the pipe
			 */
			if (arg0.isDirect()) {
				/*
				 * Write directly
				 */
				return this.writeDirect(arg0);
			} else {
				/*
				 * Write via buffer
				 */
				final int limit = arg0.limit();
				final int remaining = arg0.remaining();
				int totalWriteSize = 0;
				while (arg0.hasRemaining()) {
					this.pipeBuffer.clear();

					/*
					 * If arg0 is larger than our buffer
					 * we need to temporarily reduce the limit
					 */
					if (this.pipeBuffer.capacity() < arg0.remaining()) {
						// For example, with 300000 bytes remaining, the chunks are 131072, 131072
						// and 37856 bytes.
						arg0.limit(arg0.position() + this.pipeBuffer.capacity());
					}

					/*
					 * Copy to pipe buffer
					 */
					this.pipeBuffer.put(arg0);

					/*
					 * Restore limit if needed
					 */
					if (arg0.limit() != limit) {
						// The put above has already moved arg0's position. Only the limit needs
						// restoring for the next pass and for the caller.
						arg0.limit(limit);
					}

					this.pipeBuffer.flip();
					final int requestWriteSize = this.pipeBuffer.remaining();

					/*
					 * Perform the write
					 */
					final int writeSize = this.writeDirect(this.pipeBuffer);

					/*
					 * Check write size matching requested write size
					 */
					if (writeSize != requestWriteSize) {
						// By this point arg0's position has already moved past the whole chunk.
						throw new IOException(String.format("wrote %d of %d bytes requested to be written", writeSize, requestWriteSize));
					}

					totalWriteSize += writeSize;
				}

				/*
				 * Check total write size matching requested total size
				 */
				if (totalWriteSize != remaining) {
					throw new IOException(String.format("wrote %d of %d bytes requested to be written in total", totalWriteSize, remaining));
				} else {
					return totalWriteSize;
				}
			}
		} finally {
			this.activeInNativeIo.unlock();
		}
	}

	/**
	 * Perform a direct read on the supplied buffer
	 * @param readBuffer the supplied buffer
	 * @return the number of bytes read, or -1 if none were read
	 * @throws IOException
	 */
	private int readDirect(ByteBuffer readBuffer) throws IOException {
		/*
		 * Validate supplied buffer
		 */
		if (!readBuffer.isDirect()) {
			// read and write route heap buffers through pipeBuffer, so this check only fails for
			// other direct callers.
			throw new RuntimeException("readBuffer must be direct");
		}

		/*
		 * Validate status of buffer
		 */
		if (!readBuffer.hasRemaining()) {
			throw new BufferUnderflowException();
		}

		if (!Win32NamedPipe.WIN32.ReadFile(this.pipeHandle, readBuffer, readBuffer.remaining(), this.txedBytes, this.overlapped)) {
			/*
			 * If the operation is still pending the last error
			 * from above will be 997.
			 * Wait for overlapped io
			 */
			if (Win32NamedPipe.WIN32.GetLastError() != 997 || !this.waitForOverlappedIO()) {
				/*
				 * Otherwise we got another or an unexpected error
				 * so we throw an exception
				 * 
				 * Errors 234 and 109 are not treated as failures
				 */
				if (Win32NamedPipe.WIN32.GetLastError() != 234 && Win32NamedPipe.WIN32.GetLastError() != 109) {
					// For errors 234 and 109, no exception is thrown and whatever count txedBytes
					// holds is used.
					throw new IOException(this.getWin32ErrorMessage(Win32NamedPipe.WIN32.GetLastError()));
				}
			}
		}
		final int txedBytes = this.txedBytes.getValue();

		/*
		 * Commit the bytes and return it
		 */
		readBuffer.position(readBuffer.position() + txedBytes);
		// Returning -1 for zero bytes matches the end-of-stream value of ReadableByteChannel.
		return (txedBytes == 0) ? -1 : txedBytes;
	}

	/**
	 * Write the supplied bytes directly onto the buffer
	 * @param writeBuffer the supplied buffer
	 * @return the number of bytes written
	 * @throws IOException
	 */
	private int writeDirect(ByteBuffer writeBuffer) throws IOException {
		/*
		 * Assert direct buffer
		 */
		if (!writeBuffer.isDirect()) {
			throw new RuntimeException("writeBuffer must be direct");
		}

		/*
		 * Assert remaining in buffer
		 */
		if (!writeBuffer.hasRemaining()) {
			throw new BufferOverflowException();
		}

		/*
		 * Write to pipe else wait for overlapped io
		 */
		if (!Win32NamedPipe.WIN32.WriteFile(this.pipeHandle, writeBuffer, writeBuffer.remaining(), this.txedBytes, this.overlapped)) {
			if (Win32NamedPipe.WIN32.GetLastError() != 997 || !this.waitForOverlappedIO()) {
				/*
				 * Otherwise we got an unexpected error
				 * so we throw an exception
				 */
				throw new IOException(this.getWin32ErrorMessage(Win32NamedPipe.WIN32.GetLastError()));
			}
		}
		final int txedBytes = this.txedBytes.getValue();

		/*
		 * Commit the bytes and return it
		 */
		writeBuffer.position(writeBuffer.position() + txedBytes);
		// This can be less than requested. write treats a short write as an error only for heap
		// buffers.
		return txedBytes;
	}

	/**
	 * Wait for overlapped io to finish
	 * @return true if operation completed, false if the operation failed
	 */
	private boolean waitForOverlappedIO() throws IOException {
		try {
			// begin and end make the blocking wait interruptible. An interrupt closes the channel,
			// and end(false) then throws if the channel was closed during the wait.
			this.begin();

			/*
			 * Block until the overlapped io returns a result
			 */
			return Win32NamedPipe.WIN32.GetOverlappedResult(this.pipeHandle, this.overlapped, this.txedBytes, true);
		} finally {
			this.end(false);
		}
	}

}
