/*
 * Keeps graphlet specifications that are looked up either by name or by class, and builds each one
 * by reflecting over the registered class. The constructor registers ShapeGraphlet under
 * "ShapeGraphlet" before any lookup can run. registerGraphletClass finds the annotated parameter
 * fields and checks their types, then requires a public no-arg constructor and stores the
 * resulting GraphletSpec in both maps. The getters take the same lock as registration, so a lookup
 * cannot run between the two map writes of one registration.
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

/**
 * This is a implementation of <code>GraphletRegistry</code> which uses the
 * classes that corresponds to the Graphlet definitions.
 */
public class GraphletClassRegistry extends GraphletRegistry {
	
	/**
	 * Both maps are written together on each registration, and a repeated key replaces the earlier
	 * spec. The two maps can diverge: registering "A" with class X and then "B" with class X
	 * leaves X mapped to B's spec while "A" still maps to its own spec.
	 */
	private Map<String, GraphletSpec> graphletSpecsByName = new HashMap<String, GraphletSpec>();
	private Map<Class<? extends Graphlet>, GraphletSpec> graphletSpecsByClass = new HashMap<Class<? extends Graphlet>, GraphletSpec>();
	
	public GraphletClassRegistry(){
		
		registerDefaults();
	}

	/**
	 * Registers the default shape graphlet.
	 */
	void registerDefaults() {
		registerGraphletClass("ShapeGraphlet", ShapeGraphlet.class);
	}
	
	/**
	 * Register a graphlet class.
	 * 
	 * @param 	graphletName				the name of the graphlet
	 * @param 	graphletClass			the class of the graphlet
	 * 
	 * @throws 	IllegalArgumentException if a Graphlet is found to 
     * 									have illegal parameters or no no-arg constructor.
	 */
	public synchronized void registerGraphletClass(String graphletName, Class<? extends Graphlet> graphletClass){
		
		List<Field> parameterFields = new ArrayList<Field>();
		Set<Field> requiredParameterFields = new HashSet<Field>();
		
		GraphletParameter graphletParameter;
		Class<?> fieldClass;
		
		// getFields returns only public fields, including inherited ones. Fields without the
		// GraphletParameter annotation are ignored.
		for(Field field : graphletClass.getFields()){
			graphletParameter = field.getAnnotation(GraphletParameter.class);
			if(graphletParameter != null){
				fieldClass = field.getType();
				// Allowed types are a primitive, String, or a one-level array of primitive or
				// String; for example, int[] and String[] pass, while Integer or int[][] throw,
				// because the component of int[][] is int[].
				if(fieldClass.isPrimitive() || fieldClass.equals(String.class)
						|| (fieldClass.isArray() && (fieldClass.getComponentType().isPrimitive() || fieldClass.getComponentType().equals(String.class)))){
					if(!Modifier.isPublic(field.getModifiers())) throw new IllegalArgumentException("Graphlet parameter '" + field.getName() + "' must be public.");
					// This lets later reflective reads and writes of the field skip the language
					// access check.
					field.setAccessible(true);
					parameterFields.add(field);
					// Every required field is also added to parameterFields, so the required set
					// is always a subset of the parameter list.
					if(graphletParameter.required()) requiredParameterFields.add(field);
				} else {
					throw new IllegalArgumentException("Graphlet parameter '" + field.getName() + "' has illegal type. Must be primitive, String, or array of primitive or String.");
				}
			}
		}
		
		Constructor<? extends Graphlet> constructor = null;
		// getConstructor finds only public constructors. A missing no-arg constructor leaves the
		// variable null, so it falls into the single error on the next line.
		try{ constructor = graphletClass.getConstructor(); } catch (NoSuchMethodException nsme){}
		if(constructor == null || !Modifier.isPublic(constructor.getModifiers())) throw new IllegalArgumentException("Graphlet has no public no-arg constructor.");
		
		constructor.setAccessible(true);
		
		// The spec keeps references to the list and set built above, not copies.
		GraphletSpec graphletSpec = new GraphletSpec(graphletName, graphletClass, parameterFields, requiredParameterFields, constructor);
		
		graphletSpecsByName.put(graphletName, graphletSpec);
		graphletSpecsByClass.put(graphletClass, graphletSpec);
	}
	
	synchronized GraphletSpec getSpecByName(String graphletName) {
		return graphletSpecsByName.get(graphletName);
	}

	synchronized GraphletSpec getSpecByClass(Class<? extends Graphlet> graphletClass) {
		return graphletSpecsByClass.get(graphletClass);
	}
	
	/**
	 * Inner, non-static holder of one registration's reflected pieces, with public mutable fields
	 * read directly by package code.
	 */
	class GraphletSpec{
		public String name;
		public Class<? extends Graphlet> graphletClass;
		public List<Field> parameters;
		public Set<Field> requiredParameters;
		public Constructor<? extends Graphlet> constructor;
		
		public GraphletSpec(String name, Class<? extends Graphlet> graphletClass, List<Field> parameters, Set<Field> requiredParameters, Constructor<? extends Graphlet> constructor){
			this.name = name;
			this.graphletClass = graphletClass;
			this.parameters = parameters;
			this.requiredParameters = requiredParameters;
			this.constructor = constructor;
		}
	}
}
