/*
 * Loads protease definitions from a classpath resource and finds where they cut a sequence.
 * getProteases reads the resource on first use and caches the array in a static field for later
 * calls. getCuts scans the upper-cased sequence with each enzyme's regex. It keeps an enzyme's
 * matches only when their count lies within the given range, and returns all kept cuts sorted by
 * start position.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.protcleavage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProteaseTools
{
	private static Protease[] proteases = null;
	
	public static Protease[] getProteases() throws IOException 
	{
		try
        {
		    if (proteases==null)
              init();
      	}
        catch (IOException e)
        {
            throw e;   
        }
		
		return proteases;
	}
	
	private static void init() throws IOException 
	{
	    URL u = Thread.currentThread().getContextClassLoader().getResource("proteases/proteases.txt");
	    BufferedReader r = new BufferedReader(new InputStreamReader(u.openStream()));
	    
		List<Protease> prots = new ArrayList<Protease>();
		String line;
		// each line: name ; regex ; cut offset
		while( (line = r.readLine()) != null )
		{
			String[] r1 = line.split("\\s*;\\s*");
			String name = r1[0];
			String regex = r1[1];
			int cut = Integer.parseInt(r1[2]);
			
			prots.add(new Protease(name, cut, regex));
		}
		r.close();
		
		proteases = prots.toArray(new Protease[prots.size()]);
	}

	public static List<ProtCleavage> getCuts(Protease[] enzymes, String seq, int minProt, int maxProt)
	{
		List<ProtCleavage> protCuts = new ArrayList<ProtCleavage>();
		
		for (int i = 0; i < enzymes.length; i++)
		{
			Pattern recProt = Pattern.compile(enzymes[i].getRegEx());
			Matcher recogProt = recProt.matcher( seq.toUpperCase() );

			List<ProtCleavage> cuts = new ArrayList<ProtCleavage>();
			int pos=0;
			while (recogProt.find(pos))
			{
				pos = recogProt.start();
				int matchLength = recogProt.end()-pos;
				ProtCleavage cut = new ProtCleavage(pos, matchLength, enzymes[i]);

				// Keeps a match only when its end exceeds the enzyme's cut offset and either at
				// least two residues follow it or the offset is zero.
				if ((recogProt.end() < seq.length()-1 || enzymes[i].getCut() ==0)
						&& recogProt.end() > enzymes[i].getCut())
				{
						cuts.add(cut);
				}
				// Restarting one past each match start lets overlapping matches be found.
				pos++;
			}
				// The whole enzyme is dropped if its kept cut count is outside minProt..maxProt,
				// inclusive.
				if (cuts.size()>=minProt && cuts.size()<=maxProt)
				{
					
					protCuts.addAll(cuts);
				}
		}
		
		// Sorting by match start interleaves the cuts of all enzymes in the order the table model
		// walks them.
		Collections.sort(protCuts, new Comparator<ProtCleavage>() {
			@Override
			public int compare(ProtCleavage o1, ProtCleavage o2)
			{
				return o1.position - o2.position;
			}
		});
		return protCuts;
	}
}
