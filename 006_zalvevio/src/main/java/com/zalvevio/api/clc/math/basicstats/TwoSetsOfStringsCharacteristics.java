package com.zalvevio.api.clc.math.basicstats;

import java.util.ArrayList;
import java.util.Arrays;

/** This class computes all possible stats for two set of Strings. Both arrays are sorted in place. */
public class TwoSetsOfStringsCharacteristics {
	private String[] set1;
	private String[] set2;
	private String[] union;
	private String[] intersection;
	private String[] inSet1ButNotInSet2;
	private String[] inSet2ButNotInSet1;
	
	/** Constructs and initializes the class */
	public TwoSetsOfStringsCharacteristics(String[] set1, String[] set2) {
		this.set1 = set1;
		this.set2 = set2;
		
		// The caller's arrays are sorted in place and are the arrays getSet1 and getSet2 return. A
		// null element makes the sort throw.
		Arrays.sort(set1);
		Arrays.sort(set2);
		init();
	}
	
	private void init() {
		
		ArrayList<String> union = new ArrayList<String>();
		ArrayList<String> intersection = new ArrayList<String>();
		ArrayList<String> in1butnot2 = new ArrayList<String>();
		ArrayList<String> in2butnot1 = new ArrayList<String>();
		
		int currentIndexSet1 = 0;
		int currentIndexSet2 = 0;
		
		// This is a merge walk over two sorted arrays, so union comes out in ascending order.
		// Duplicates within one array are not merged: set1 {a,a} and set2 {a} give intersection
		// {a}, union {a,a} and in1butnot2 {a}.
		while (currentIndexSet1 < set1.length && currentIndexSet2 < set2.length) {
			
			if (set1[currentIndexSet1].equals(set2[currentIndexSet2])) {
				//identical
				
				//intersect 
				intersection.add(set1[currentIndexSet1]);
				
				//union
				union.add(set1[currentIndexSet1]);
				
				//increment
				currentIndexSet1++;
				currentIndexSet2++;
				
			} else if (set1[currentIndexSet1].compareTo(set2[currentIndexSet2] ) > 0 ) {
				//current from set 1 is greater then current from set 2
				
				//removed the ones in set 2 before
				
				while (currentIndexSet2 < set2.length && set1[currentIndexSet1].compareTo(set2[currentIndexSet2] ) > 0 ) {
					//in 2 but not in 1
					in2butnot1.add(set2[currentIndexSet2]);
					
					union.add(set2[currentIndexSet2]);
					
					currentIndexSet2++;
				}
				
			} else {
				//less
				//removed the ones in set 1 before
				
				while (currentIndexSet1 < set1.length && set1[currentIndexSet1].compareTo(set2[currentIndexSet2] ) < 0 ) {
					//in 1 but not in 2
					in1butnot2.add(set1[currentIndexSet1]);
					
					union.add(set1[currentIndexSet1]);
					
					currentIndexSet1++;
				}
			}

		}
		
		// Once set2 is exhausted, every remaining set1 element is exclusive to set1. At most one
		// of these two tail loops has work.
		while (currentIndexSet1 < set1.length) {
			in1butnot2.add(set1[currentIndexSet1]);
			
			union.add(set1[currentIndexSet1]);
			
			currentIndexSet1++;
		}
		
		while (currentIndexSet2 < set2.length) {
			in2butnot1.add(set2[currentIndexSet2]);
			
			union.add(set2[currentIndexSet2]);
			
			currentIndexSet2++;
		}
		
		// The getters return these arrays directly, without copying.
		this.union = new String[union.size()];
		for (int i  = 0; i < this.union.length ; i++) {
			this.union[i] = union.get(i);
		}
		
		this.intersection = new String[intersection.size()];
		for (int i = 0; i < intersection.size(); i++) {
			this.intersection[i] = intersection.get(i);
		}
		
		this.inSet1ButNotInSet2 = new String[in1butnot2.size()];
		for (int i = 0; i < in1butnot2.size();i++) {
			this.inSet1ButNotInSet2[i]=in1butnot2.get(i);
		}
		
		this.inSet2ButNotInSet1 = new String[in2butnot1.size()];
		for (int i = 0; i < in2butnot1.size();i++) {
			this.inSet2ButNotInSet1[i]=in2butnot1.get(i);
		}

	}
	
	/** Returns the original Strings from set 1 sorted via default java String ordering.*/
	public String[] getSet1() {return set1;}
	
	/** Returns the original Strings from set 2 sorted via default java String ordering.*/
	public String[] getSet2() {return set2;}
	
	/** Returns an array of Strings which contain all element from set1 and/or set2 */
	public String[] getUnion() {return union;}
	
	/** Returns an array of Strings which contain all String which are in set1 AND set2 */
	public String[] getIntersection() {return intersection;}

	/** Returns an array of Strings which contain the String which are in set1 BUT NOT in set2 */
	public String[] getInSet1ButNotInSet2() {return inSet1ButNotInSet2;}

	/** Returns an array of Strings which contain the String which are in set2 BUT NOT in set1*/
	public String[] getInSet2ButNotInSet1() {return inSet2ButNotInSet1;}
	
	
}
