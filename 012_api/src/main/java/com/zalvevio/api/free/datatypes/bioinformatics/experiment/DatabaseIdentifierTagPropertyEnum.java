/*
 * Keys for database identifier values that a Tag stores as strings, each with a public comparator
 * over ClcKeyValue entries. Only ENSEMBL ranks keys; the other four comparators treat every pair
 * as equal. toString returns the display name, so "RefSeq" is printed rather than "REFSEQ".
 */
package com.zalvevio.api.free.datatypes.bioinformatics.experiment;

import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.util.Comparator;

public enum DatabaseIdentifierTagPropertyEnum implements TagPropertyEnum<String>
{
		/**
		 * Because it always returns 0, a stable sort such as List.sort leaves these entries in
		 * their input order.
		 */
		REFSEQ("RefSeq", new Comparator<ClcKeyValue>()
				{
					public int compare(ClcKeyValue o1, ClcKeyValue o2)
					{
						return 0;
					}
				}
				),
		MIRBASE("miRBase", new Comparator<ClcKeyValue>()
				{
					public int compare(ClcKeyValue o1, ClcKeyValue o2)
					{
						return 0;
					}
				}
				),
		ENSEMBL("ENSEMBL", new Comparator<ClcKeyValue>()
				{
					// Keys must be non-null Strings, or the cast or equals fails. The order is
					// transcript_id, then gene_id, then exon_id, then all other keys as equal. For
					// example, ("exon_id", "gene_id") passes both transcript checks, reaches o2
					// equal to gene_id, and returns 1.
					public int compare(ClcKeyValue o1keyValue, ClcKeyValue o2keyValue)
					{
						String o1 = (String) o1keyValue.getKey();
						String o2 = (String) o2keyValue.getKey();
						if(o1.equals(o2))
							return 0;
						if(o1.equals("transcript_id"))
							return -1;
						if(o2.equals("transcript_id"))
							return 1;
						if(o1.equals("gene_id"))
							return -1;
						if(o2.equals("gene_id"))
							return 1;
						if(o1.equals("exon_id"))
							return -1;
						if(o2.equals("exon_id"))
							return 1;
						return 0;
					}
				}
				),
		ENTREZ("ENTREZ", new Comparator<ClcKeyValue>()
				{
					public int compare(ClcKeyValue o1, ClcKeyValue o2)
					{
						return 0;
					}
				}
				),
		HUGO("HUGO", new Comparator<ClcKeyValue>()
				{
					public int compare(ClcKeyValue o1, ClcKeyValue o2)
					{
						return 0;
					}
				}
				),
		
		;
		private final String name;
		public final Comparator<ClcKeyValue> keyComparator;
		DatabaseIdentifierTagPropertyEnum(String n, Comparator<ClcKeyValue> keyComparator)
		{
			name = n;
			this.keyComparator = keyComparator;
		}
		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public String getDescription()
		{
			return name;
		}
		
		public String toString()
		{
			return name;
		}
	


}
