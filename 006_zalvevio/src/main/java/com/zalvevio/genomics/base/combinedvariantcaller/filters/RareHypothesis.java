/*
 * Holds one candidate mixture of symbols: a label, per-symbol frequencies and the fractional
 * counts gathered in an EM round. Callers accumulate with addCount and then call
 * updateFrequencies, which turns the counts into new frequencies and clears them for the next
 * round.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

public class RareHypothesis {

	private String name;
	private double[] frequencies;
	private double[] counts;
	private int degreesFreedom;
	
	public RareHypothesis(String name, double[] frequencies){
		this.name = name;
		// Cloned so the caller may reuse its array; degrees of freedom are the positive
		// frequencies minus one, e.g. 2 for A/C/G.
		this.frequencies = frequencies.clone();
		this.counts = new double[frequencies.length];
	
		for(int i=0; i < frequencies.length; i++)
			if (frequencies[i] > 0)
				degreesFreedom++;
		degreesFreedom--;
	}
	
	public int getDegreesFreedom() {
		return degreesFreedom;
	}
	
	public double getFrequency(int index){
		return frequencies[index];
	}
	
	public void addCount(byte symbolIndex, double count){
		counts[symbolIndex] += count;
	}
	
	public void updateFrequencies() {
		double totalCount = 0;
		for(int i=0; i < counts.length; i++)
			totalCount += counts[i];
		
		for(int i=0; i < counts.length; i++) {
			// Example: counts 30 and 10 give 0.75 and 0.25; counts are cleared afterwards because
			// addCount accumulates.
			frequencies[i] = counts[i] / totalCount;
		}
		Arrays.fill(counts, 0);
	}
	
	public void print() {
		print(System.out);
		System.out.println();
	}
	
	private void print(PrintStream ps) {
		ps.printf("%-10s", name);
		for(int i=0; i < frequencies.length; i++) {
			ps.printf(" %8.6f", frequencies[i]);
			ps.printf(" (%8.4f)", counts[i]);
		}			
	}
	
	
	@Override
	public String toString() {
		String result;
		// Renders the print text into a byte buffer, decoded with the platform default charset.
		try(ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			try(PrintStream ps = new PrintStream(outputStream)) {
				print(ps);
				result = new String(outputStream.toByteArray());
			}
		}  catch (IOException e) {
			result = "Error in toString";
		}
		return result;
	}
	
}
