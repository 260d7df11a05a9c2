/*
 * Computes the minimum, maximum, sum or average of bytes that arrive in pieces. The constants hold
 * no state. The running value lives in a session that each constant creates: a SingleInt, or for
 * AVERAGE a DoubleInt holding sum and count. Create or reset a session, feed it single bytes or
 * array ranges, then read the byte result. Pass a session only to the constant that made it, or
 * the cast fails.
 */
package com.zalvevio.api.base.math.misc;

/** Says how to compute aggregates of bytes, keeping the running state in session objects. */
public enum Aggregate {
	MINIMUM {
		// Starts at the largest byte value, so a session that has seen no bytes reports 127.
		@Override public Object createByteSession() { return new SingleInt(127); }
		@Override public void resetByteSession(Object session) {
			SingleInt s = (SingleInt) session;
			s.n = 127;
		}
		@Override public void updateByteSession(byte b, Object session) {
			SingleInt s = (SingleInt) session;
			if (b < s.n) s.n = b;
		}
		@Override public void updateByteSession(byte[] bytes, int offset, int count, Object session) {
			SingleInt s = (SingleInt) session;
			// A zero count leaves min at 127, so the merge below keeps the stored minimum
			// unchanged.
			int min = 127;
			for (int i = 0; i < count; i++) {
				if ((int) bytes[offset+i] < min) min = (int) bytes[offset+i];
			}
			s.n = Math.min(s.n, min);
		}
		@Override public byte getByteResult(Object session) {
			return (byte) ((SingleInt) session).n;
		}
	},
	

	MAXIMUM {
		@Override public Object createByteSession() { return new SingleInt(-128); }
		@Override public void resetByteSession(Object session) {
			SingleInt s = (SingleInt) session;
			s.n = -128;
		}
		@Override public void updateByteSession(byte b, Object session) {
			SingleInt s = (SingleInt) session;
			if (s.n < b) s.n = b;
		}
		@Override public void updateByteSession(byte[] bytes, int offset, int count, Object session) {
			SingleInt s = (SingleInt) session;
			// This mirrors MINIMUM: an empty range yields -128, which never raises the stored
			// maximum.
			int max = -128;
			for (int i = 0; i < count; i++) {
				if (max < (int) bytes[offset+i]) max = (int) bytes[offset+i];
			}
			s.n = Math.max(s.n, max);
		}
		@Override public byte getByteResult(Object session) {
			return (byte) ((SingleInt) session).n;
		}
	},
	
	SUM {
		@Override public Object createByteSession() { return new SingleInt(0); }
		@Override public void resetByteSession(Object session) {
			SingleInt s = (SingleInt) session;
			s.n = 0;
		}
		@Override public void updateByteSession(byte b, Object session) {
			SingleInt s = (SingleInt) session;
			// The total accumulates in an int, so it can exceed the byte range; only the final
			// result is narrowed.
			s.n += b;
		}
		@Override public void updateByteSession(byte[] bytes, int offset, int count, Object session) {
			SingleInt s = (SingleInt) session;
			int sum = 0;
			for (int i = 0; i < count; i++) sum += (int) bytes[offset+i];
			s.n += sum;
		}
		@Override public byte getByteResult(Object session) {
			// Narrowing keeps the low eight bits, so sums wrap: bytes 100 and 100 total 200, which
			// returns -56.
			return (byte) ((SingleInt) session).n;
		}
	},
	
	
	AVERAGE {
		@Override public Object createByteSession() { return new DoubleInt(0, 0); }
		@Override public void resetByteSession(Object session) {
			DoubleInt s = (DoubleInt) session;
			s.n1 = 0;
			s.n2 = 0;
		}
		@Override public void updateByteSession(byte b, Object session) {
			DoubleInt s = (DoubleInt) session;
			s.n1 += b;
			s.n2++;
		}
		@Override public void updateByteSession(byte[] bytes, int offset, int count, Object session) {
			DoubleInt s = (DoubleInt) session;
			int sum = 0;
			for (int i = 0; i < count; i++) sum += (int) bytes[offset+i];
			s.n1 += sum;
			s.n2 += count;
		}
		@Override public byte getByteResult(Object session) {
			DoubleInt s = (DoubleInt) session;
			if (s.n2 == 0) throw new IllegalStateException("Cannot compute average of 0 bytes");
			// Integer division truncates toward zero, so a sum of -7 over 2 bytes gives -3, not
			// -4.
			return (byte) (s.n1 / s.n2);
		}
	};
	

	abstract public Object createByteSession();
	abstract public void resetByteSession(Object session);
	abstract public void updateByteSession(byte b, Object session);
	abstract public void updateByteSession(byte[] bytes, int offset, int count, Object session);
	abstract public byte getByteResult(Object session); 

}
