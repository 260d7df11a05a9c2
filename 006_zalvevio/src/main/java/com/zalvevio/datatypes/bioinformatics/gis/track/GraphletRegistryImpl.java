/*
 * Keeps a name-to-entry and a class-to-entry lookup for graphlet classes, each entry holding the
 * class, its parameter fields, which of them are required, and its public no-arg constructor.
 * Registration validates the class by reflection; the tracklet code uses forClass when writing a
 * graphlet as a feature and forName when reading it back. Every method that touches the maps
 * synchronizes on the registry.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.GraphletParameter;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.GraphletRegistry;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GraphletRegistryImpl extends GraphletRegistry {

    // Look up Entries by name or class
    private Map<String, Entry> nameToEntry = new HashMap<String, Entry>();
    private Map<Class<? extends Graphlet>, Entry> classToEntry = new HashMap<Class<? extends Graphlet>, Entry>();

    public GraphletRegistryImpl() {
        // ShapeGraphlet is registered under the name "ShapeGraphlet" when the registry is built.
        registerDefaultGraphlets();
    }

    void registerDefaultGraphlets() {
    	registerGraphletClass("ShapeGraphlet", ShapeGraphlet.class);
    }

    /**
     * Collects the public fields marked with GraphletParameter in the order getFields returns
     * them, checks each type and requires a public no-arg constructor; registering a name or class
     * again replaces its earlier entry in that map.
     */
    public synchronized void registerGraphletClass(String name, Class<? extends Graphlet> graphletClass) {
        List<Field> parameters = new ArrayList<Field>();
        Set<Field> required = new HashSet<Field>();
        for (Field f : graphletClass.getFields()) {
            GraphletParameter p = f.getAnnotation(GraphletParameter.class);
            if (p!=null) {
                // check type is persistable
            	Class<?> paramType = f.getType();
                // Allowed types are primitives, String, and arrays of primitives or String: int
                // and int[] pass, while Integer, String[][] or a List throw.
                if (!paramType.isPrimitive() && !paramType.equals(String.class) && (
                	!paramType.isArray() || (
                			!paramType.getComponentType().isPrimitive() && 
                			!paramType.getComponentType().equals(String.class)
                	))
                	)
                	throw new IllegalArgumentException("Graphlet parameter '"+f.getName()+"' has illegal type. Must be primitive, String, or array of primitive or String.");
                if (!Modifier.isPublic(f.getModifiers()))
                    throw new IllegalArgumentException("Graphlet parameter '"+f.getName()+"' must be public.");
                f.setAccessible(true);
                parameters.add(f);
                // Required fields must have a value when a graphlet is rebuilt from a stored
                // feature.
                if (p.required())
                    required.add(f);
            }
        }
        Constructor<? extends Graphlet> cons = null;
        try {
			// getConstructor finds only public constructors, so a missing one is caught here and
			// reported below.
			cons = graphletClass.getConstructor();
		} catch (NoSuchMethodException e) {
		}
        if (cons==null || !Modifier.isPublic(cons.getModifiers()))
            throw new IllegalArgumentException("Graphlet has no public no-arg constructor.");
        cons.setAccessible(true);

        Entry entry = new Entry(name, graphletClass, parameters, required, cons);
        nameToEntry.put(name, entry);
        classToEntry.put(graphletClass, entry);

    }


    synchronized Entry forName(String name) {
        return nameToEntry.get(name);
    }

    synchronized Entry forClass(Class<? extends Graphlet> graphletClass) {
        return classToEntry.get(graphletClass);
    }

    /**
     * The name is stored as the feature name; parameters gives the fields copied in and out, and
     * required the subset that must be present.
     */
    class Entry {
        public String name;
        public Class<? extends Graphlet> graphletClass;
        public List<Field> parameters;
        public Set<Field> required;
        public Constructor<? extends Graphlet> constructor;
        public Entry(String name, Class<? extends Graphlet> graphletClass, List<Field> parameters, Set<Field> required, Constructor<? extends Graphlet> constructor) {
            this.name = name;
            this.graphletClass = graphletClass;
            this.parameters = parameters;
            this.required = required;
            this.constructor = constructor;
        }
    }

}
