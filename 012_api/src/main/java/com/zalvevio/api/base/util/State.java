package com.zalvevio.api.base.util;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Stores the state of an object as a map of serializable values.
 * Child states are stored as their underlying maps and enums are stored by name.
 */
public final class State {

  /**
   * Warnings for type mismatches in get go to this logger unless debug mode turns them into
   * exceptions.
   */
  private static final Logger LOGGER = ClcLogger.getLogger(
    ClcLogger.Core,
    State.class);
  
  private final Map<String, Serializable> map;

  public State() {
    map = new HashMap<String, Serializable>();
  }

  /**
   * The given map is wrapped without copying, so a child State shares its map with the parent, and
   * writes through it show up in the parent.
   */
  private State(Map<?, ?> v) {
    if (v == null) {
      map = new HashMap<String, Serializable>();
    } else {
      //Cast down map types as we assume it is serializable
      @SuppressWarnings("unchecked")
      Map<String, Serializable> temp = (Map<String, Serializable>) v;
      map = temp;
    }
  }

  public boolean isEmpty() {
    return map.isEmpty();
  }

  public boolean containsKey(String key) {
    return map.containsKey(key);
  }
  
  /** @return The keys this state object contains values for */
  public Set<String> keySet() {
    return map.keySet();
  }

  public void putAll(State v) {
    map.putAll(v.map);
  }

  public State getChild(String key) {
    Object v = map.get(key);
    if (v instanceof Map<?, ?>) {
      return new State((Map<?, ?>) v);
    } else {
      return new State();
    }
  }
  
  /**
   * Retrieves a value for an object represented in the state object
   * @param type The expected type of the give value
   * @param key Key idetifying the given value in the state object
   * @return Either the value found or null if no value of the given type is found
   */
  public <T> T get(String key, Class<T> type) {
    return get(key, type, null);
  }
  
  /**
   * Retrieves a value for an object represented in the state object
   * @param type The expected type of the give value
   * @param key Key idetifying the given value in the state object
   * @param defaultValue Value to return if no object of the given type is found for the given key
   * @return Either the value found or the default value if no value of the given type is found
   */
  public <T> T get(String key, Class<T> type, T defaultValue) {
    Object actual = map.get(key);
    // A missing key or a stored null never passes isInstance, so it falls through and returns the
    // default without a warning.
    if (type.isInstance(actual)) {
      return type.cast(actual);
    } else if (type.isEnum() && actual instanceof String) {
      try {
      @SuppressWarnings("unchecked")
      T result = (T) Enum.valueOf((Class<Enum>) type, (String) actual);
      return result;
      } catch (IllegalArgumentException e) {
        //Not a constant of the enum; treated as a type mismatch below
      }
    }
    if (actual != null) {
      String message = "Default value used because of type mismatch. Key: "
              + key + ". Expected type: " + type.getSimpleName() + ". Actual type: " + actual.getClass().getSimpleName() + ". Value: " + actual + ". Default: " + defaultValue + ".";
      // In debug mode a mismatch throws instead of quietly using the default, so wrong key types
      // surface early.
      if (ApplicationContext.DEBUGMODE) {
        throw new IllegalStateException(message);
      } else {
        LOGGER.warn(message);
      }
    }
    return defaultValue;
  }

  // Child states are stored as their underlying map, enums are stored by name
  public void put(String key, Object value) {
    if (value instanceof State) {
      map.put(key, ((State) value).asSerializable());
    } else if (value instanceof Enum) {
      map.put(key, ((Enum<?>) value).name());
    } else {
      // Any other value must be Serializable or the cast throws ClassCastException; null is stored
      // as a key with a null value.
      map.put(key, (Serializable) value);
    }
  }

  /**
   * Null children are kept as null entries so positions are preserved; getChildren reads them back
   * as empty states.
   */
  public void putChildren(String key, List<State> value) {
    //Makes sure we get serializable
    List<Serializable> values = new ArrayList<Serializable>();
    for (State child: value) {
      if (child == null) {
        values.add(null);
      } else {
        values.add(child.asSerializable());
      }
    }
    put(key, values);
  }

  @SuppressWarnings("unchecked")
  public List<State> getChildren(String key) {
    List<State> result = new ArrayList<State>();
    // A missing key yields an empty list; a non-list value yields an empty list and a mismatch
    // warning.
    for (Object child: get(key, List.class, Collections.emptyList())) {
      result.add(fromSerializable((Serializable) child));
    }
    return result;
  }

  public void putChild(String key, State value) {
    put(key, value);
  }

  /**
   * This is the live backing map, not a copy; changes to it change this State.
   */
  public Map<String, Serializable> asMap() {
    return map;
  }

  public static State fromSerializable(Serializable v) {
    if (v instanceof Map) {
      return new State((Map<?, ?>) v);
    } else {
      return new State();
    }
  }

  /**
   * Returns the live map, so a parent holding it sees later changes made through this State.
   */
  public Serializable asSerializable() {
    return (Serializable) map;
  }

  public State createDeepClone() {
    return new State(CollectionTools.createDeepCloneOf(map));
  }

  @Override
  public String toString() {
    return "State[" + map + "]";
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof State)) {
      return false;
    }
    State other = (State) obj;
    return deepEquals(this.map, other.map);
  }

  private boolean deepEquals(Object e1, Object e2) {
    //True both if null or identity
    if (Null.equals(e1, e2)) {
      return true;
    }
    //Both null can not happen till here
    if (e1 == null || e2 == null) {
      return false;
    }
    if (e1 instanceof Map<?, ?> && e2 instanceof Map<?, ?>) {
      return deepEquals((Map<?, ?>) e1, (Map<?, ?>) e2);
    } else if (e1 instanceof Iterable<?> && e2 instanceof Iterable<?>) {
      return deepEquals((Iterable<?>) e1, (Iterable<?>) e2);
    } else if (e1 instanceof Object[] && e2 instanceof Object[]) {
      //Object arrays are compared element by element as lists
      return deepEquals(Arrays.asList((Object[]) e1), Arrays.asList((Object[]) e2));
    } else if (e1 instanceof boolean[] && e2 instanceof boolean[]) {
      return Arrays.equals((boolean[]) e1, (boolean[]) e2);
    } else if (e1 instanceof byte[] && e2 instanceof byte[]) {
      return Arrays.equals((byte[]) e1, (byte[]) e2);
    } else if (e1 instanceof short[] && e2 instanceof short[]) {
      return Arrays.equals((short[]) e1, (short[]) e2);
    } else if (e1 instanceof char[] && e2 instanceof char[]) {
      return Arrays.equals((char[]) e1, (char[]) e2);
    } else if (e1 instanceof int[] && e2 instanceof int[]) {
      return Arrays.equals((int[]) e1, (int[]) e2);
    } else if (e1 instanceof long[] && e2 instanceof long[]) {
      return Arrays.equals((long[]) e1, (long[]) e2);
    } else if (e1 instanceof float[] && e2 instanceof float[]) {
      return Arrays.equals((float[]) e1, (float[]) e2);
    } else if (e1 instanceof double[] && e2 instanceof double[]) {
      return Arrays.equals((double[]) e1, (double[]) e2);
    } else {
      // Mismatched kinds, such as a list against an array, are unequal.
      return false;
    }
  }

  private boolean deepEquals(Map<?,?> m1, Map<?,?> m2) {
    if (!deepEquals(m1.keySet(), m2.keySet())) {
      return false;
    }
    for (Map.Entry<?,?> e : m1.entrySet()) {
      if (!deepEquals(e.getValue(), m2.get(e.getKey()))) {
        return false;
      }
    }
    return true;
  }

  private boolean deepEquals(Iterable<?> c1, Iterable<?> c2) {
    Iterator<?> it1 = c1.iterator();
    Iterator<?> it2 = c2.iterator();
    while (it1.hasNext() && it2.hasNext()) {
      if (!deepEquals(it1.next(), it2.next())) {
        return false;
      }
    }
    // Both iterators must run out together; one longer sequence makes the two unequal.
    return it1.hasNext() == it2.hasNext();
  }

  @Override
  public int hashCode() {
    return map.hashCode();
  }
}
