package com.zalvevio.api.clc.algorithms.newhmm.hmm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps a double array so that it can be compared and hashed by its contents.
 */
public class KeyValue {

    private List<Double> listArray;
    
    private double[] array;

    /**
     * Makes a collection out of the double[] for equals and hashCode.
     * @param ms argument.
     */
    public KeyValue(double[] ms) {
        // The array is kept by reference, but the list is built now, so changing the array later
        // alters equals but not hashCode.
        array = ms;
        listArray = new ArrayList<Double>();
        if(ms == null) {
            return;
        }
        for(double d : ms){
            listArray.add(new Double(d));
        }
        
    }
    
    @Override
    public boolean equals(Object obj){
        if(!(obj instanceof KeyValue)){
            return false;
        }
        KeyValue o = (KeyValue)obj;
        // Arrays.equals treats NaN as equal to NaN and 0.0 as differing from -0.0, consistent with
        // the list's hash.
        return Arrays.equals(array, o.array);
    }

    @Override
    public int hashCode(){
        return listArray.hashCode();
    }
    
    
}
