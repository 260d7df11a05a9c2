/*
 * Lets an object report which named view it shows now and which views it offers. View maps display
 * names to constants, and three of them reuse the strings of the constants above.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.experiment;

import com.zalvevio.api.base.util.Named;

import java.util.Set;

public interface ExpressionView
{
	
		String DEFAULT_VIEW= "Default";
		String GENE_LEVEL_VIEW = "Genes";
		String TRANSCRIPT_LEVEL_VIEW = "Transcripts";
		
		String getView();
		
		Set<String> getPossibleViews();
		
		public enum View implements Named
		{
			DEFAULT("Default"), GENE_LEVEL("Genes"), TRANCRIPT_LEVEL("Transcripts"), SMALL_RNA_MATURE("Mature small RNA"), SMALL_RNA_SEED("Small RNA seeds"), ISOMIR("IsomiR");
			
			final String name;
			public String getName(){return name;}
			
			private View(String name)
			{
				this.name = name;
			}
			
			/**
			 * The match ignores case, so "genes" gives GENE_LEVEL; a null or unknown name returns
			 * DEFAULT instead of throwing.
			 */
			public static View valueOfName(String name)
			{
				for(View v : View.values())
					if(v.getName().equalsIgnoreCase(name))
						return v;
				return DEFAULT;
			}
			
		}
}
