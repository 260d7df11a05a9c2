/*
 * Defines a fixed set of annotation-field constants for expression samples, using a class with a
 * private constructor rather than a Java enum. Each constant carries a display name, a longer
 * description and the Java class its values take. The constructor stamps each constant with a
 * running index from a shared static counter, and compareTo orders constants by that index. VALUES
 * offers the constants as one read-only list for callers that iterate over fields. Everything is
 * assigned during class initialization, so the textual order of the static fields decides both the
 * indices and the contents of VALUES.
 */
package com.zalvevio.api.main.base.data.experiment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Enumeration of the standardized GEO sample annotation fields
 *
 */
public final class ExpressionSampleAnnotationEnum implements Comparable<ExpressionSampleAnnotationEnum> {
    /**
     * Shared counter that every constructor call reads and increments; it starts at 0, so
     * constants get indices 0, 1, 2 and so on in declaration order.
     */
    private static int instanceCount = 0;
    /**
     * Declared first, so it receives index 0 and sorts before every other field.
     */
    public static final ExpressionSampleAnnotationEnum TITLE = 
        new ExpressionSampleAnnotationEnum("Sample title", "Sample title", String.class);
    
    public static final ExpressionSampleAnnotationEnum GEO_ACC = 
        new ExpressionSampleAnnotationEnum("GEO accession", "accession number in GEO", String.class);
    
    public static final ExpressionSampleAnnotationEnum SUBM_DATE = 
        new ExpressionSampleAnnotationEnum("submission date", "date of submission to GEO", String.class);
    
    /**
     * The only constant typed as Integer; fields typed String[] below hold several values per
     * sample, while String and Integer ones hold a single value.
     */
    public static final ExpressionSampleAnnotationEnum NUM_CHANNELS = 
        new ExpressionSampleAnnotationEnum("number channels", "number channels", Integer.class);
    
    public static final ExpressionSampleAnnotationEnum SOURCE_NAMES = 
        new ExpressionSampleAnnotationEnum("source name(s)", "biological material description(s)", String[].class);
    
    public static final ExpressionSampleAnnotationEnum SAMPLE_ORGANISMS = 
        new ExpressionSampleAnnotationEnum("sample organism(s)", "organism(s) from which hybridised material originated", String[].class);
    
    public static final ExpressionSampleAnnotationEnum SAMPLE_CHARACTERISTICS = 
        new ExpressionSampleAnnotationEnum("sample characteristic(s)", "characteristics of the samples(s), e.g., gender, disease state", String[].class);
    
    public static final ExpressionSampleAnnotationEnum MATERIAL_PROVIDERS = 
        new ExpressionSampleAnnotationEnum("material provider(s)", "providers of the sample material", String[].class);
    
    public static final ExpressionSampleAnnotationEnum TREATMENT_PROTOCOLS = 
        new ExpressionSampleAnnotationEnum("treatment protocol(s)", "treatment protocol(s)", String[].class);
    
    public static final ExpressionSampleAnnotationEnum GROWTH_PROTOCOLS = 
        new ExpressionSampleAnnotationEnum("growth protocol(s)", "growth protocol(s)", String[].class);
    
    public static final ExpressionSampleAnnotationEnum MOLECULES = 
        new ExpressionSampleAnnotationEnum("sample molecule(s)", "type(s) of molecules extracted from the sample", String[].class);
    
    public static final ExpressionSampleAnnotationEnum EXTRACT_PROTOCOLS = 
        new ExpressionSampleAnnotationEnum("extraction protocol(s)", "sample extraction protocol(s)", String[].class);
    
    public static final ExpressionSampleAnnotationEnum LABELS = 
        new ExpressionSampleAnnotationEnum("labelling compound(s)", "compound(s) used to label the samples(s)", String[].class);
    
    public static final ExpressionSampleAnnotationEnum LABEL_PROTOCOLS = 
        new ExpressionSampleAnnotationEnum("labelling protocol(s)", "sample labelling protocol(s)", String[].class);
    
    public static final ExpressionSampleAnnotationEnum HYBR_PROTOCOLS = 
        new ExpressionSampleAnnotationEnum("hybridization protocol(s)", "sample bybridization protocol(s)", String[].class);
    
    public static final ExpressionSampleAnnotationEnum SCAN_PROTOCOLS = 
        new ExpressionSampleAnnotationEnum("scanning protocol(s)", "sample scanning protocol(s)", String[].class);
    
    /**
     * Unlike most of its neighbours, this field is typed as a single String.
     */
    public static final ExpressionSampleAnnotationEnum DATA_PROC = 
        new ExpressionSampleAnnotationEnum("data value processing method", "data value generation procedure ", String.class);
    
    public static final ExpressionSampleAnnotationEnum DESCRIPTIONS = 
        new ExpressionSampleAnnotationEnum("sample description(s)", "broad sample description(s)", String[].class);
    
    public static final ExpressionSampleAnnotationEnum PLATFORM_ID = 
        new ExpressionSampleAnnotationEnum("platform ID", "platform identifier", String.class);
    
    /**
     * Declared last, so it gets index 19 and sorts after every other field.
     */
    public static final ExpressionSampleAnnotationEnum OTHERS = 
        new ExpressionSampleAnnotationEnum("other fields", "additional fields", String[].class);
    
    
    /**
     * Must stay below all the constants: static fields initialize in textual order, so otherwise
     * initValues would read constants that are still null.
     */
    public static final List<ExpressionSampleAnnotationEnum> VALUES = initValues();
    
    /**
     * Collects the constants into a fresh list in the order listed here, then wraps the list so
     * that callers of VALUES cannot add or remove entries.
     */
    private static List<ExpressionSampleAnnotationEnum> initValues() {
        final List<ExpressionSampleAnnotationEnum> values = new ArrayList<ExpressionSampleAnnotationEnum>();
        values.add(TITLE);
        values.add(GEO_ACC);
        values.add(SUBM_DATE);
        values.add(NUM_CHANNELS);
        values.add(SUBM_DATE);
        values.add(NUM_CHANNELS);
        values.add(SOURCE_NAMES);
        values.add(SAMPLE_ORGANISMS);
        values.add(SAMPLE_CHARACTERISTICS);
        values.add(MATERIAL_PROVIDERS);
        values.add(TREATMENT_PROTOCOLS);
        values.add(GROWTH_PROTOCOLS);
        values.add(MOLECULES);
        values.add(EXTRACT_PROTOCOLS);
        values.add(LABELS);
        values.add(LABEL_PROTOCOLS);
        values.add(HYBR_PROTOCOLS);
        values.add(SCAN_PROTOCOLS);
        values.add(DATA_PROC);
        values.add(DESCRIPTIONS);
        values.add(PLATFORM_ID);
        values.add(OTHERS);
        // The wrapper is a read-only view of the backing list; that list is local to this method,
        // so nothing else holds a reference that could change it.
        return Collections.unmodifiableList(values);
    }
    

    /**
     * The description of this annotation field
     */
    private final String description;

    /**
     * The name of this annotation field
     */
    private final String name;
    
    /**
     * The type of this field
     * (for typing UI components)
     *
     */
    private final Class<?> type;
    
    
    /**
     * The index of this constant
     * (for implementing Comparable)
     */
    private final int index;

    /**
     * A private constructor used for creating the constants of this enumerated type
     * @param name
     * @param desc
     * @param type
     */
    private ExpressionSampleAnnotationEnum(final String name, final String desc, final Class<?> type) {
        this.name = name;
        description = desc;
        this.type = type;

        // The post-increment gives this constant the current count and then advances the counter,
        // so indices follow the order in which the constants are created.
        index = instanceCount++;
    }

    /** 
     * @return The description of this annotation field
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return The name of this annotation field
     */
    public String getName() {
        return name;
    }

    /**
     * @return the class representing the type of this field
     */
    public Class<?> getType() {
        // Returns the Class given at construction, for example String[].class for SOURCE_NAMES or
        // Integer.class for NUM_CHANNELS.
        return type;
    }
    
    /**
     * @return The index of this constant
     */
    public int getIndex() {
        return index;
    }

    @Override
    public int compareTo(final ExpressionSampleAnnotationEnum other) {
        // Plain subtraction of indices, which cannot overflow because only the few constants above
        // exist; for example, GEO_ACC (1) compared with NUM_CHANNELS (3) gives -2, so GEO_ACC
        // sorts first.
        return this.index - other.index;
    }
}
