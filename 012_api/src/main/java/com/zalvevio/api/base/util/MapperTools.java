/*
 * Supplies ready-made Mapper instances for common conversions: text via toString or
 * String.valueOf, enum names, names, descriptions, identity, ids, string length and a constant.
 * The stateless mappers are single shared instances that each typed accessor returns after an
 * unchecked cast. Because of erasure, the same object serves any key type. Overloads taking a
 * Class only fix the type argument and never use the class itself.
 */
package com.zalvevio.api.base.util;

import com.zalvevio.api.base.persistence.model.Identified;

public class MapperTools {
    private MapperTools() {}

    /**
     * Null maps to null here, while STRING_VALUE_MAPPER turns null into the text "null".
     */
    private static final Mapper<Object,String> TO_STRING_MAPPER = new Mapper<Object, String>() {
        public String getMappingOf( Object source ) {
            return source==null ? null : source.toString();
        }
    };

    @SuppressWarnings( {"unchecked"} )
    public static <K> Mapper<K,String> toStringMapper( Class<K> keyType ) {
        return (Mapper<K,String>)TO_STRING_MAPPER;
    }

    @SuppressWarnings( {"unchecked"} )
    public static <K> Mapper<K,String> toStringMapper() {
        return (Mapper<K,String>)TO_STRING_MAPPER;
    }
    
    private static final Mapper<Object,String> STRING_VALUE_MAPPER = new Mapper<Object, String>() {
        public String getMappingOf( Object source ) {
            return String.valueOf(source);
        }
    };
    
    @SuppressWarnings( {"unchecked"} )
    public static <K> Mapper<K,String> stringValueMapper( Class<K> keyType ) {
        return (Mapper<K,String>)STRING_VALUE_MAPPER;
    }

    @SuppressWarnings( {"unchecked"} )
    public static <K> Mapper<K,String> stringValueMapper() {
        return (Mapper<K,String>)STRING_VALUE_MAPPER;
    }

    /**
     * Uses name(), so an enum's overridden toString is ignored; null maps to null.
     */
    private static final Mapper<? extends Enum<?>,String> ENUM_NAME_MAPPER =
        new Mapper<Enum<?>, String>() {
            public String getMappingOf( Enum<?> source ) {
                return source==null ? null : source.name();
            }
        };

    /**
     * The cast through the raw Mapper type only changes the static type, and the shared instance
     * itself is returned.
     */
    @SuppressWarnings( {"unchecked","CastToConcreteClass"} )
    public static <E extends Enum<E>> Mapper<E,String> enumNameMapper( Class<E> keyType ) {
        return (Mapper<E,String>)(Mapper)ENUM_NAME_MAPPER;
    }

    @SuppressWarnings( {"unchecked","CastToConcreteClass"} )
    public static <E extends Enum<E>> Mapper<E,String> enumNameMapper() {
        return (Mapper<E,String>)(Mapper)ENUM_NAME_MAPPER;
    }

    /**
     * A constant of an enum that implements Named yields getName(), and other constants fall back
     * to toString(). Null fails the instanceof test and maps to null.
     */
    private static final Mapper<? extends Enum<?>,String> ENUM_STRING_MAPPER =
        new Mapper<Enum<?>, String>() {
            public String getMappingOf( Enum<?> source ) {
                if ( source instanceof Named )  return ((Named)source).getName();
                return source==null ? null : source.toString();
            }
        };

    @SuppressWarnings( {"unchecked","CastToConcreteClass"} )
    public static <E extends Enum<E>> Mapper<E,String> enumStringMapper( Class<E> keyType ) {
        return (Mapper<E,String>)(Mapper)ENUM_STRING_MAPPER;
    }

    @SuppressWarnings( {"unchecked","CastToConcreteClass"} )
    public static <E extends Enum<E>> Mapper<E,String> enumStringMapper() {
        return (Mapper<E,String>)(Mapper)ENUM_STRING_MAPPER;
    }

    private static final Mapper<Named,String> NAME_MAPPER = new Mapper<Named, String>() {
        public String getMappingOf( Named source ) {
            return source==null ? null : source.getName();
        }
    };

    @SuppressWarnings( {"unchecked","CastToConcreteClass"} )
    public static <K extends Named> Mapper<K,String> nameMapper( Class<K> keyType ) {
        return (Mapper<K,String>)(Mapper)NAME_MAPPER;
    }

    @SuppressWarnings( {"unchecked","CastToConcreteClass"} )
    public static <K extends Named> Mapper<K,String> nameMapper() {
        return (Mapper<K,String>)(Mapper)NAME_MAPPER;
    }

    private static final Mapper<Described,String> DESCRIPTION_MAPPER = new Mapper<Described, String>() {
        public String getMappingOf( Described source ) {
            return source==null ? null : source.getDescription();
        }
    };

    @SuppressWarnings( {"unchecked","CastToConcreteClass"} )
    public static <K extends Described> Mapper<K,String> descriptionMapper( Class<K> keyType ) {
        return (Mapper<K,String>)(Mapper)DESCRIPTION_MAPPER;
    }

    @SuppressWarnings( {"unchecked","CastToConcreteClass"} )
    public static <K extends Described> Mapper<K,String> descriptionMapper() {
        return (Mapper<K,String>)(Mapper)DESCRIPTION_MAPPER;
    }

    /**
     * Returns its argument unchanged, null included.
     */
    private static final Mapper<Object,Object> ID_MAPPER = new Mapper<Object, Object>() {
        public Object getMappingOf( Object source ) {
            return source;
        }
    };

    @SuppressWarnings( {"unchecked"} )
    public static <T> Mapper<T,T> idMapper( Class<T> keyType ) {
        return (Mapper<T,T>)ID_MAPPER;
    }

    @SuppressWarnings( {"unchecked"} )
    public static <T> Mapper<T,T> idMapper() {
        return (Mapper<T,T>)ID_MAPPER;
    }

    /**
     * Requires a non-null source, since it calls getId() directly.
     */
    private static final Mapper<Identified,String> IDENTIFIED_MAPPER = new Mapper<Identified, String>() {
        public String getMappingOf( Identified source ) {
            return source.getId();
        }
    };

    /**
     * Same shared-instance cast as the other accessors, bound to Identified subtypes.
     */
    public static <K extends Identified> Mapper<K,String> identifiedMapper() {
        return (Mapper<K,String>)(Mapper)IDENTIFIED_MAPPER;
    }

    /**
     * Creates a new mapper on each call; the source string must not be null.
     */
    public static Mapper<String,Integer> stringLengthMapper() {
        return new Mapper<String, Integer>() {
            public Integer getMappingOf( String source ) {
                return source.length();
            }
        };
    }

    /**
     * The constant is captured at creation, and every call returns that same reference whatever
     * the source, null included.
     */
    public static <K,T> Mapper<K,T> constantMapper(final T constantValue) {
      return new Mapper<K, T>() {
        public T getMappingOf(K source) {
          return constantValue;
        }
      };
    }
}
