package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builder utility for creating new keys
 * 
 */
public final class Keys {

  /**
   * Only static factories; no instances.
   */
  private Keys() {}

  /**
   * Every builder from an interpreter is bound to its parameter object and gets the name as mapped
   * by getUniqueKey, not the raw name passed in.
   */
  public static BooleanKeyBuilder newBooleanKey(AlgoParametersInterpreter interpreter, String key) {
    return new BooleanKeyBuilder(interpreter.getAlgoParameters(), interpreter.getUniqueKey(key));
  }

  /**
   * This factory method creates a new builder initialised from an existing Boolean key.
   */
  public static BooleanKeyBuilder newBooleanKey(BooleanKey copyKey) throws IllegalArgumentException {
    // The copy constructors take their settings from the given key instead of an interpreter.
    return new BooleanKeyBuilder(copyKey);
  }

  public static <E extends Enum<E>> EnumKeyBuilder<E> newEnumKey(AlgoParametersInterpreter interpreter, String key,
      Class<E> enumType) {
    return new EnumKeyBuilder<>(interpreter.getAlgoParameters(), interpreter.getUniqueKey(key), enumType);
  }

  /**
   * This factory method creates a new builder initialised from an existing Enum key.
   */
  public static <E extends Enum<E>> EnumKeyBuilder<E> newEnumKey(EnumKey<E> copyKey) throws IllegalArgumentException {
    return new EnumKeyBuilder<>(copyKey);
  }

  public static ByteKeyBuilder newByteKey(AlgoParametersInterpreter interpreter, String key) {
    return new ByteKeyBuilder(interpreter.getAlgoParameters(), interpreter.getUniqueKey(key));
  }

  /**
   * This factory method creates a new builder initialised from an existing Byte key.
   */
  public static ByteKeyBuilder newByteKey(ByteKey copyKey) throws IllegalArgumentException {
    return new ByteKeyBuilder(copyKey);
  }

  public static IntegerKeyBuilder newIntegerKey(AlgoParametersInterpreter interpreter, String key) {
    return new IntegerKeyBuilder(interpreter.getAlgoParameters(), interpreter.getUniqueKey(key));
  }

  /**
   * This factory method creates a new builder initialised from an existing Integer key.
   */
  public static IntegerKeyBuilder newIntegerKey(IntegerKey copyKey) throws IllegalArgumentException {
    return new IntegerKeyBuilder(copyKey);
  }

  public static LongKeyBuilder newLongKey(AlgoParametersInterpreter interpreter, String key) {
    return new LongKeyBuilder(interpreter.getAlgoParameters(), interpreter.getUniqueKey(key));
  }

  /**
   * This factory method creates a new builder initialised from an existing Long key.
   */
  public static LongKeyBuilder newLongKey(LongKey copyKey) throws IllegalArgumentException {
    return new LongKeyBuilder(copyKey);
  }

  public static StringKeyBuilder newStringKey(AlgoParametersInterpreter interpreter, String key) {
    return new StringKeyBuilder(interpreter.getAlgoParameters(), interpreter.getUniqueKey(key));
  }

  /**
   * This factory method creates a new builder initialised from an existing String key.
   */
  public static StringKeyBuilder newStringKey(StringKey copyKey) throws IllegalArgumentException {
    return new StringKeyBuilder(copyKey);
  }

  public static TokenKeyBuilder newTokenKey(AlgoParametersInterpreter interpreter, String key) {
    return new TokenKeyBuilder(interpreter.getAlgoParameters(), interpreter.getUniqueKey(key));
  }

  /**
   * This factory method creates a new builder initialised from an existing Token key.
   */
  public static TokenKeyBuilder newTokenKey(TokenKey copyKey) throws IllegalArgumentException {
    return new TokenKeyBuilder(copyKey);
  }

  public static GeneticCodeKeyBuilder newGeneticCodeKey(AlgoParametersInterpreter interpreter, String key) {
    return new GeneticCodeKeyBuilder(interpreter.getAlgoParameters(), interpreter.getUniqueKey(key));
  }

  public static GeneticCodeKeyBuilder newGeneticCodeKey(GeneticCodeKey copyKey) throws IllegalArgumentException {
    return new GeneticCodeKeyBuilder(copyKey);
  }

  public static FileKeyBuilder newFileKey(AlgoParametersInterpreter interpreter, String key) {
    return new FileKeyBuilder(interpreter.getAlgoParameters(), interpreter.getUniqueKey(key));
  }

  /**
   * This factory method creates a new builder initialised from an existing File key.
   */
  public static FileKeyBuilder newFileKey(FileKey copyKey) throws IllegalArgumentException {
    return new FileKeyBuilder(copyKey);
  }

  public static DoubleKeyBuilder newDoubleKey(AlgoParametersInterpreter interpreter, String key) {
    return new DoubleKeyBuilder(interpreter.getAlgoParameters(), interpreter.getUniqueKey(key));
  }

  public static DoubleKeyBuilder newDoubleKey(DoubleKey copyKey) throws IllegalArgumentException {
    return new DoubleKeyBuilder(copyKey);
  }

  public static ClcObjectKeyBuilder newClcObjectKey(AlgoParametersInterpreter interpreter, String key) {
    return new ClcObjectKeyBuilder(interpreter.getAlgoParameters(), interpreter.getUniqueKey(key));
  }

  /**
   * This factory method creates a new builder initialised from an existing ClcObject key.
   */
  public static ClcObjectKeyBuilder newClcObjectKey(ClcObjectKey copyKey) throws IllegalArgumentException {
    return new ClcObjectKeyBuilder(copyKey);
  }

  /**
   * This factory method creates a new ClcObjectKey builder for selecting a track of the type, and optionally the track
   * types, given by the spec.
   */
  public static ClcObjectKeyBuilder newTrackKey(TypeTrackSpec spec, AlgoParametersInterpreter interpreter, String key) {
    // The description is set first so that both branches return a builder that carries it.
    ClcObjectKeyBuilder builder = new ClcObjectKeyBuilder(interpreter.getAlgoParameters(), interpreter.getUniqueKey(key))
        .allowedTypesDescription(spec.getDescription());
    if (spec.hasTrackTypes()) {
      // Collecting into a set merges duplicate track type names and does not keep the spec's
      // order.
      Set<String> trackTypeNames = spec.getTrackTypes().stream().map(t -> t.getName()).collect(Collectors.toSet());
      return builder.allowedType(spec.getTypeClass(), trackTypeNames.toArray(new String[] {}));
    } else {
      // Without track types, only the type class limits the selection.
      return builder.allowedType(spec.getTypeClass());
    }
  }

  /**
   * Get all Keys associated with an algorithm and its parameter set.
   */
  public static Collection<Key<?>> getAllKeys(Algo algo, AlgoParameters parameters) {
    // A null algorithm yields an empty collection rather than an exception.
    if (algo == null) {
      // Return an empty list
      return CreateList.of();
    }
    // Null parameters are replaced by a fresh default parameter object, so keys can be listed
    // before any values exist.
    if (parameters == null) {
      parameters = algo.createNewDefaultParameterObject();
    }
    Collection<Key<?>> allKeys = new ArrayList<>();
    Collection<? extends AlgoParametersInterpreter> interpreters = algo.getInterpreters(parameters);
    // Keys are gathered in interpreter order. A key reported by two interpreters appears twice.
    for (AlgoParametersInterpreter each : interpreters) {
      allKeys.addAll(each.getKeyObjects());
    }
    return allKeys;
  }

  
  
  /**
   * Password keys store their values encrypted; see PasswordKeyImpl.
   */
  public static PasswordKeyBuilder newPasswordKey(AlgoParametersInterpreter interpreter, String key) {
    return new PasswordKeyBuilder(interpreter.getAlgoParameters(), interpreter.getUniqueKey(key));
  }

  /**
   * This factory method creates a new builder initialised from an existing Password key.
   */
  public static PasswordKeyBuilder newPasswordKey(PasswordKey copyKey) throws IllegalArgumentException {
    return new PasswordKeyBuilder(copyKey);
  }
  
  public static PageSetupKeyBuilder newPageSetupKey(AlgoParametersInterpreter interpreter, String key) {
    return new PageSetupKeyBuilder(interpreter.getAlgoParameters(), interpreter.getUniqueKey(key));
  }

  /**
   * This factory method creates a new builder initialised from an existing PageSetup key.
   */
  public static PageSetupKeyBuilder newPageSetupKey(PageSetupKey copyKey) throws IllegalArgumentException {
    return new PageSetupKeyBuilder(copyKey);
  }
  
  
  /**
   * Same pattern as the other factories: one variant binds to an interpreter, the other copies an
   * existing key.
   */
  public static GuidedStringKeyBuilder newGuidedStringKey(AlgoParametersInterpreter interpreter, String key) {
    return new GuidedStringKeyBuilder(interpreter.getAlgoParameters(), interpreter.getUniqueKey(key));
  }
  
  /**
   * This factory method creates a new builder initialised from an existing GuidedStringKey key.
   */
  public static GuidedStringKeyBuilder newGuidedStringKey(GuidedStringKey copyKey) throws IllegalArgumentException {
    return new GuidedStringKeyBuilder(copyKey);
  }
  

  public static ViewSettingsKeyBuilder newViewSettingsKey(AlgoParametersInterpreter interpreter, String key) {
    return new ViewSettingsKeyBuilder(interpreter.getAlgoParameters(), interpreter.getUniqueKey(key));
  }
  
  /**
   * This factory method creates a new builder initialised from an existing ViewSettings key.
   */
  public static ViewSettingsKeyBuilder newViewSettingsKey(ViewSettingsKey copyKey) throws IllegalArgumentException {
    return new ViewSettingsKeyBuilder(copyKey);
  }
  
}
