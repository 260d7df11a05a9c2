package com.zalvevio.api.clc.util.namedpipes;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

import java.nio.Buffer;

/*
 * Library for working with windows named pipe from java using JNA
 */

@ClcObfuscationExclude
interface Win32 extends Kernel32 {

	/*
	 * Loaded version of this interface
	 */
	final static Win32 INSTANCE = (Platform.isWindows()) ? ((Win32) Native.loadLibrary("kernel32", Win32.class, W32APIOptions.UNICODE_OPTIONS)) : null;

	/**
	 * Prefix for all named pipe paths on windows
	 */
	static final String PIPE_PATH_PREFIX = "\\\\.\\pipe\\";

	/**
	 * Allow reading from this pipe handle
	 */
	static final int PIPE_ACCESS_INBOUND = 0x00000001;

	/**
	 * Allow writing to this pipe handle
	 */
	static final int PIPE_ACCESS_OUTBOUND = 0x00000002;

	/**
	 * Allow both reading and writing to this pipe handle
	 */
	static final int PIPE_ACCESS_DUPLEX = 0x00000003;

	/**
	 * The wait, read-mode and type flags use separate bits, so one value from each group can be
	 * OR-ed into a single pipe mode.
	 */
	static final int PIPE_WAIT = 0x00000000;

	static final int PIPE_NOWAIT = 0x00000001;

	static final int PIPE_READMODE_BYTE = 0x00000000;

	static final int PIPE_READMODE_MESSAGE = 0x00000002;

	static final int PIPE_TYPE_BYTE = 0x00000000;

	static final int PIPE_TYPE_MESSAGE = 0x00000004;

	/**
	 * Unlimited number of pipe instances
	 */
	static final int PIPE_UNLIMITED_INSTANCES = 255;

	/**
	 * Initial output/input buffer size
	 */
	static final int PIPE_INITIAL_BUFFER_SIZE = 2 << 12;

	/**
	 * Win32NamedPipe only passes direct buffers here, so the kernel reads straight from the
	 * buffer's native memory.
	 */
	public boolean WriteFile(WinNT.HANDLE hFile, Buffer lpBuffer, int numberOfBytesToWrite, IntByReference lpNumberOfBytesWritten, WinBase.OVERLAPPED ldOverlapped);

	public boolean ReadFile(WinNT.HANDLE hFile, Buffer lpBuffer, int numberOfBytesToRead, IntByReference lpNumberOfBytesRead, WinBase.OVERLAPPED lpOverlapped);

	/**
	 * With wait set to true, this blocks until the overlapped operation finishes and stores its
	 * byte count.
	 */
	public boolean GetOverlappedResult(WinNT.HANDLE hFile, WinBase.OVERLAPPED ldOverlapped, IntByReference lpNumberOfBytesTransferred, boolean wait);

	public boolean CancelIo(WinNT.HANDLE hFile);

	public WinNT.HANDLE CreateNamedPipe(String pipePath, int dwOpenMode, int dwPipeMode, int noInstances, int outBufferSize, int inBufferSize, int defaultTimeout, WinBase.SECURITY_ATTRIBUTES securityAttributes);

	/**
	 * With an overlapped structure this can return false while the connect is still pending, so
	 * callers must check GetLastError.
	 */
	public boolean ConnectNamedPipe(WinNT.HANDLE pipeHandle, WinBase.OVERLAPPED overlapped);

	public boolean DisconnectNamedPipe(WinNT.HANDLE pipeHandle);
}
