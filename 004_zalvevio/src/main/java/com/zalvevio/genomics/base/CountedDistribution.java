/*
 * Keeps a named discrete distribution next to a parallel array of accumulated counts: addCount
 * builds up weight per symbol index, normalize replaces the probabilities with the count
 * proportions and clears the counts, and print or toString render both arrays on one line.
 */
package com.zalvevio.genomics.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

public class CountedDistribution {
	private String name;
	private double[] probabilities;
	private double[] counts;
	private int degreesOfFreedom;
	
	/**
	 * Degrees of freedom are the number of positive entries in ps minus one, so {0.5, 0.5, 0}
	 * gives 1 and an array with no positive entry gives -1.
	 */
	public CountedDistribution(String name2, double[] ps) {
		name = name2;
		probabilities = ps.clone();
		counts = new double[ps.length];
		for (int i=0; i<ps.length; i++) {
			if (ps[i] > 0) {
				degreesOfFreedom++;
			}
		}
		degreesOfFreedom--;
	}

	public int getDegreesOfFreedom() {
		return degreesOfFreedom;
	}

	public double getProbability(int i) {
		return probabilities[i];
	}

	/**
	 * b indexes counts directly, so it must lie between 0 and length-1; a negative byte throws.
	 */
	public void addCount(byte b, double c) {
		counts[b] += c;
	}

	public void normalize() {
		double total = 0;
		
		for (int i=0; i<counts.length; i++) {
			total += counts[i];
		}
		for (int i=0; i<counts.length; i++) {
			probabilities[i] = counts[i] / total;
		}
		Arrays.fill(counts, 0);
	}
	
	public void print() {
		printTo(System.out);
		System.out.println();
	}
	
	private void printTo(PrintStream s) {
		s.printf("%-10s", name);
		for (int i=0; i<probabilities.length; i++) {
			s.printf(" %8.6f", probabilities[i]);
			s.printf(" (%8.4f)", counts[i]);
		}
	}
	
	@Override
	public String toString() {
		try {
			byte [] b;
			
			try (ByteArrayOutputStream outp = new ByteArrayOutputStream()) {
				try (PrintStream s = new PrintStream(outp)) {
					printTo(s);
					b = outp.toByteArray();
				}
			}
			return new String(b);
		} catch (IOException e) {
			return "Error in toString";
		}
	}
}
