/*
 * Writes a GraphTrack as wiggle text: one track header line, then for each chromosome of the
 * track's genome its values compressed into runs of equal consecutive values. Each run becomes one
 * value line, preceded by a fixedStep line whose start is the run's 1-based position and whose
 * step and span are the run length. That fixedStep line is left out when the previously written
 * run had the same length, since the next position then follows from start plus step. Runs of
 * infinite or NaN values are skipped and force a new fixedStep line afterwards.
 */
package com.zalvevio.api.clc.io.parser;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Locale;

/**
 * This class can export a track as a wiggle File
 */
public class WiggleWriter 
{
	
    private static final String LINE_SEPERATOR = Platform.getLineSeparator();
    /**
     * Up to 21 fraction digits with US symbols, so the decimal separator is always '.' and whole
     * numbers lose their fraction: 3.0 prints as 3, 2.25 as 2.25.
     */
    private static final DecimalFormat FORMATTER = new DecimalFormat("#.#####################", DecimalFormatSymbols.getInstance(Locale.US));
    

    public static final void writeWig(GraphTrack gt, OutputStream out, Activity pm, Collection<String> warnings) throws IOException 
    {
        final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
        try
        {
            writeHeader(writer, gt.getName(), warnings);
            final Genome genome = gt.getGenome();
            for (Chromosome chr : genome)
            {
                final DoubleSource ds = gt.getTracklet(chr).asDoubleSource();
                // Each chromosome's share of the overall progress is its length divided by the
                // genome length.
                final Activity ca = pm.getChildActivity((double)chr.getLength()/(double)genome.getLength());
                writePack(writer, chr, ds, ca, warnings);
                ca.setProgress(1.0);
            }
        }
        catch (InterruptedException e) 
        {
            // Cancellation ends the export early with a warning instead of an exception; what was
            // written so far is still flushed.
            warnings.add("Error occurred while exporting wiggle file: "+e.getMessage());
        }
        // The stream is flushed but not closed, so the caller keeps ownership of out.
        writer.flush();
    }
    
    private static final void writeHeader(BufferedWriter writer, String name, Collection<String> warnings) throws IOException 
    {
        writer.write("track type=wiggle_0 name=\"" + StringTools.removeQuotes(name) + "\"");
        writer.write(LINE_SEPERATOR);
    }
    
    private static final void writePack(BufferedWriter writer, Chromosome chr, DoubleSource ds, Activity ca, Collection<String> warnings) throws IOException, InterruptedException
    {
        // An empty source writes nothing for this chromosome, not even a fixedStep line.
        if(ds.length() < 1) 
        {
            return;
        }
        
        double currVal = ds.get(0);
        int currLen = 1;
        // -1 matches no run length, so the first written run always gets a fixedStep line.
        int prevLen = -1;
        boolean currFinite = !(Double.isInfinite(currVal) || Double.isNaN(currVal));
        if(!currFinite) 
        {
            warnings.add("The input track contained infinite and/or undefined values, which could not be exported.");
        }
        for (int i = 1; i < ds.length(); i++) 
        {
        	final double newVal = ds.get(i);
            // Double.MIN_VALUE is the smallest positive double, so this is in effect exact
            // equality; a non-finite current value ends its run at every step, even when the next
            // value is the same.
            if (!(currFinite && Math.abs(newVal - currVal) <= Double.MIN_VALUE)) 
            {
                //No constant region - end line
                if(currFinite) 
                {
                	// The run covers indices i-currLen to i-1, so its 1-based start is
                	// 1+(i-currLen). Example: values 2,2,5,5,7 write a fixedStep line with start=1
                	// step=2 span=2 and then 2, then only 5 since its span is again 2 and start 3
                	// is implied, and at the end start=5 step=1 span=1 followed by 7.
                	writeEntry(writer, chr, currVal, 1 + (i-currLen), currLen, prevLen);
                    prevLen = currLen;
                }
                else
                {
                    // Forgetting the span after a skipped run keeps the next finite run from
                    // reusing a fixedStep line whose positions would no longer line up.
                    prevLen = -1; //Undefined values
                }
                currVal = newVal;
                currFinite = !(Double.isInfinite(currVal) || Double.isNaN(currVal));
                currLen = 1;
            }
            else
            {
                //Constant region - continue line
                currLen++;
            }
            // Every 2048 positions the export checks for cancellation and reports progress
            // relative to the chromosome length.
            if ((i & 0x7FF) == 0) 
            {
                ca.checkStop();
                ca.setProgress((double)i / (double) chr.getLength());
            }
        }
        // The last run has no following value to end it, so it is written here with start
        // 1+(length-currLen).
        if(currFinite) 
        {
            writeEntry(writer, chr, currVal, 1 + (ds.length()-currLen), currLen, prevLen);
            prevLen = currLen;
        }
    }
    
    private static final void writeEntry(BufferedWriter writer, Chromosome chr, double value, int pos, int span, int prevspan) throws IOException
    {
        if(prevspan != span) 
        {
        	writer.write("fixedStep  chrom="+chr.getName()+" start=" + pos + " step="+span+" span="+span);
            writer.write(LINE_SEPERATOR);
        }
        writer.write(FORMATTER.format(value));
        writer.write(LINE_SEPERATOR);
    }
}
