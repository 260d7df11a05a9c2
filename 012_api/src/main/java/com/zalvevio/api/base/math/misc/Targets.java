package com.zalvevio.api.base.math.misc;

import java.util.Collection;
import java.util.List;

public class Targets {
	
	/**
	 * One shared instance per kind. Their put methods ignore their arguments, so the unchecked
	 * casts below hand out the same object for every type.
	 */
	private static Target<?> nullTarget;
	private static PairTarget<?,?> nullPairTarget;
	
	static {
		nullTarget = new Target<Object>() {

			@Override
			public void put(Object t) {}
			
		};
		
		nullPairTarget = new PairTarget<Object,Object>() {

			@Override
			public void put(Object l, Object r) {}
			
		};
	}
	
	private Targets() {
		// So that we do not get an eye-sore generated constructor method if we provide static methods
	}

	 /**
     * The resulting target will distribute any values received onto both of the provided targets, first t1 then t2.
     *
     * @param <T> the type of value to receive.
     * @param t1 the first target to receive values.
     * @param t2 the second target to receive values.
     * @return a target that distributes to both of the provided targets.
     */
    public static <T> Target<T> distributeTo(final Target<? super T> t1, final Target<? super T> t2) {
    	return new Target<T>() {

			@Override
			public void put(T t) {
				// t1 receives each value before t2; if t1 throws, t2 never sees that value.
				t1.put(t);
				t2.put(t);
			}
    		
    	};
    }

    /**
     * The resulting target will silently discard any values placed it.
     *
     * @param <T> the type of value to receive.
     * @return a target that silently discards any values placed onto it.
     */
    @SuppressWarnings("unchecked")
    public static <T> Target<T> nullTarget() {
        return (Target<T>) nullTarget;
    }

    /**
     * The resulting target will silently discard any values place onto it.
     *
     * @param <T> the value type this target is for.
     * @param type the type indicating what we want to discard. Not really used internally, but is there for convenience so that code type-inferencer can find the correct type easily.
     * @return a target that silently discards any objects placed onto it.
     */
    @SuppressWarnings("unchecked")
	public static <T> Target<T> nullTarget(Class<T> type) {
        // type is ignored; it only lets the compiler infer T.
        return (Target<T>) nullTarget;
    }

    /**
     * The resulting target will silently discard any pair placed onto it.
     *
     * @param <L> the type of the left element of the pair
     * @param <R> the type of the right element of the pair
     * @return a target that discards any pair placed onto it
     */
    @SuppressWarnings("unchecked")
	public static <L,R> PairTarget<L,R> nullPairTarget() {
        return (PairTarget<L,R>) nullPairTarget;
    }

    /**
     * The resulting target will silently discard any pair placed onto it
     *
     * @param <L> the left type of the pair
     * @param <R> the right type of the pair
     * @param leftClass the class indicating type of the left-most element of the pair to be discarded
     * @param rightClass the class indicating type of the right-most element of the pair to be discarded
     * @return a target that discards any pair placed onto it.
     */
    @SuppressWarnings("unchecked")
	public static <L,R> PairTarget<L,R> nullTarget(Class<L> leftClass, Class<R> rightClass) {
        // Returns the same shared instance as nullPairTarget(); the class arguments only guide
        // type inference.
        return (PairTarget<L, R>) nullPairTarget;
    }

    public static <T> Target<T> collectionTarget(final Collection<? super T> c) {
    	return new Target<T>() {
    		public void put(T t) {
    			// The result of add is ignored, so a value the collection rejects, such as a
    			// duplicate in a Set, is dropped without notice.
    			c.add(t);
    		}
    	};
    }
    
	public static <T> ListTarget<T> listTarget() {
        return new ListTarget<T>();
    }

    public static <T> ListTarget<T> listTarget(List<T> collection) {
        return new ListTarget<T>(collection);
    }

    public static <T> Target<T> countingTarget(final SingleInt counter) {
    	return new Target<T>() {

			public void put(T t) {
				// Counts every put, including null and repeated values; the value itself is never
				// stored.
				counter.n++;
			}
    		
    	};
    }

	public static <T> Target<T> countingTarget(final SingleInt counter, Class<T> cls) {
    	// cls is ignored; it only fixes T for inference.
    	return countingTarget(counter);
    }
}
