package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.base.misc.Cleanupable;

import java.util.Map;

/**
 * Provides abstraction for lazy loading and saving of arrays.
 */
abstract public interface IoArray {

	/**
	 * This is the contract shared by every lazy array. T is the backing array type, such as int[],
	 * and is bounded by Cloneable because every Java array is Cloneable.
	 */
	interface Base<T extends Cloneable> extends Cleanupable {

		int length();

		/**
		 * Copies length elements from this array, starting at from, into dest starting at to. Both
		 * sides share the same array type T.
		 */
		void arrayCopy(int from, Base<T> dest, int to, int length);

		Session.Base<T> createSession();

		/**
		 * The range includes start and excludes end; the implementations give a session the length
		 * end - start.
		 */
		Session.Base<T> createSession(int start, int end);
	}

	/**
	 * Each typed subinterface narrows createSession so that callers get the matching typed session
	 * without a cast.
	 */
	public interface Object<E> extends Base<E[]> {
		Session.Object<E> createSession();

		Session.Object<E> createSession(int startValueAtIndex, int stopAtIndex);
	}

	public interface Boolean extends Base<boolean[]> {
		Session.Boolean createSession();

		Session.Boolean createSession(int startValueAtIndex, int stopAtIndex);
	}

	public interface Byte extends Base<byte[]> {
		Session.Byte createSession();

		Session.Byte createSession(int startValueAtIndex, int stopAtIndex);
	}

	public interface Short extends Base<short[]> {
		Session.Short createSession();

		Session.Short createSession(int startValueAtIndex, int stopAtIndex);
	}

	public interface Char extends Base<char[]> {
		Session.Char createSession();

		Session.Char createSession(int startValueAtIndex, int stopAtIndex);
	}

	public interface Int extends Base<int[]> {
		Session.Int createSession();

		Session.Int createSession(int startValueAtIndex, int stopAtIndex);
	}

	public interface Long extends Base<long[]> {
		Session.Long createSession();

		Session.Long createSession(int startValueAtIndex, int stopAtIndex);
	}

	public interface Float extends Base<float[]> {
		Session.Float createSession();

		Session.Float createSession(int startValueAtIndex, int stopAtIndex);
	}

	public interface Double extends Base<double[]> {
		Session.Double createSession();

		Session.Double createSession(int startValueAtIndex, int stopAtIndex);
	}

	/**
	 * Provides a session based way to access the data in an IoArray.
	 * Subinterfaces must override return types of the accessor methods to
	 * return correct types.
	 */

	public interface Session {

		/**
		 * Object and Boolean sessions offer only get and set; no arithmetic is defined for them.
		 */
		public interface Object<E> extends Base<E[]> {
			IoArray.Object<E> getIoArray();
			E get(int index);
			void set(int index, E value);
		}

		public interface Boolean extends Base<boolean[]> {
			IoArray.Boolean getIoArray();
			boolean get(int index);
			void set(int index, boolean value);
		}

		public interface Byte extends Base<byte[]> {
			IoArray.Byte getIoArray();
			byte get(int index);
			void set(int index, byte value);
			/**
			 * Byte, Short and Char take int operands because Java arithmetic promotes these types
			 * to int anyway.
			 */
			void add(int index, int value);
			void mult(int index, int value);
			void div(int index, int value);
		}

		public interface Short extends Base<short[]> {
			IoArray.Short getIoArray();
			short get(int index);
			void set(int index, short value);
			void add(int index, int value);
			void mult(int index, int value);
			void div(int index, int value);
		}

		public interface Char extends Base<char[]> {
			IoArray.Char getIoArray();
			char get(int index);
			void set(int index, char value);
			void add(int index, int value);
			void mult(int index, int value);
			void div(int index, int value);
		}

		public interface Int extends Base<int[]> {
			IoArray.Int getIoArray();
			int get(int index);
			void set(int index, int value);
			void add(int index, int value);
			void mult(int index, int value);
			void div(int index, int value);
		}

		public interface Long extends Base<long[]> {
			IoArray.Long getIoArray();
			long get(int index);
			void set(int index, long value);
			/**
			 * Long, Float and Double take operands of their own type, so an argument is never
			 * narrowed to int.
			 */
			void add(int index, long value);
			void mult(int index, long value);
			void div(int index, long value);
		}

		public interface Float extends Base<float[]> {
			IoArray.Float getIoArray();
			float get(int index);
			void set(int index, float value);
			void add(int index, float value);
			void mult(int index, float value);
			void div(int index, float value);
		}

		public interface Double extends Base<double[]> {
			IoArray.Double getIoArray();
			double get(int index);
			void set(int index, double value);
			void add(int index, double value);
			void mult(int index, double value);
			void div(int index, double value);
		}

		/**
		 * Iteration is over T, the array type, so each step yields an array rather than a single
		 * element.
		 */
		public interface Base<T extends Cloneable> extends Iterable<T> {

			/**
			 * Returns the properly typed Session's IoArray.
			 * 
			 * @return the Session's IoArray.
			 */
			IoArray.Base<T> getIoArray();

			/**
			 * Closes this Session.
			 */

			void close();

			/**
			 * Returns the length.
			 * 
			 * @return the length.
			 */
			int length();

			/**
			 * Returns the contents of this Session as an array.
			 * 
			 * @return the array.
			 */
			T toArray();

			/**
			 * Copies from this Session into an array on the VM heap.
			 * 
			 * @param from the start of the copy operation in this session.
			 * @param dest the destination of the operation.
			 * @param to the start in the destination.
			 * @param length the length of the copy operation.
			 */
			void arrayCopy(int from, T dest, int to, int length);

			/**
			 * Copies from an array on the VM heap into this Session.
			 * 
			 * @param src the source array of the copy operation.
			 * @param from the starting position in the source.
			 * @param to the start in this session
			 * @param length the length of the operation.
			 */
			void arrayCopy(T src, int from, int to, int length);
			
			/**
			 * Returns the aggregate values for this session.
			 * 
			 * @return the aggregates values mapped to their corresponding keys.
			 */
			Map<Aggregate, Number> getAggregates();
		}
	}
}
