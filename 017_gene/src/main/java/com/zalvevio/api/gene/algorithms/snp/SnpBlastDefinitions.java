/*
 * Loads the SNP BLAST database definitions once, in the static initializer, and groups them by
 * species for selection. A name containing at least two slashes takes the text between its first
 * and last slash as its species; any other name is used whole. Databases with the same species
 * that sit next to each other go into one ClcPair of species name and database list, in load
 * order. While grouping, it also records where the default database falls.
 */
package com.zalvevio.api.gene.algorithms.snp;

import com.zalvevio.api.progene.algorithms.blast.tools.NCBIBlastDefinitions;

public class SnpBlastDefinitions extends NCBIBlastDefinitions
{
	public static final Database[] SNP_DATABASE;
	public static final int[] snpDbDefaultIndex = {0};

	private static int snpSubDbDefaultIndex;
    private static int snpSpeciesDefaultIndex;

	private static final java.util.ArrayList SPECIES;

	/**
	 * SNP_DATABASE must be assigned before createSpecies runs, because createSpecies reads it;
	 * swapping these two lines would dereference a null array.
	 */
	static
	{
		SNP_DATABASE = loadDatabases("", snpDbDefaultIndex);
		SPECIES = createSpecies();
	}

	/**
	 * Returns snpSubDbDefaultIndex, the array position where the default database's species group
	 * starts, not snpDbDefaultIndex[0].
	 */
	public static int getSnpDbDefaultIndex()
	{
		return snpSubDbDefaultIndex;
	}

    public static int getSnpSpeciesDefaultIndex()
    {
        return snpSpeciesDefaultIndex;
    }

    private static java.util.ArrayList createSpecies()
    {
        java.util.ArrayList res = new java.util.ArrayList();
        java.util.Map index = new java.util.HashMap();
        String currentSpecies;
        String lookForSpecies;
        int tmpIndex = 0;

        //lookForSpecies is used to check for breaks between species, such that when a new species is detected in the db array then a new list will be opened
        lookForSpecies = SNP_DATABASE[0].getName();
        // Example: "a/human/b" gives species "human", while a name with one slash or none stays
        // whole. Reading element 0 means an empty database array would throw here.
        if (lookForSpecies.indexOf('/') != lookForSpecies.lastIndexOf('/'))
        {
            lookForSpecies = lookForSpecies.substring(lookForSpecies.indexOf('/') + 1, lookForSpecies.lastIndexOf('/'));
        }

        java.util.List tmpList = new java.util.ArrayList();
        for (int a = 0; a < SNP_DATABASE.length; a++)
        {
            String dbName = SNP_DATABASE[a].getName();
            currentSpecies = dbName.indexOf('/') != dbName.lastIndexOf('/') ? dbName.substring(
                    dbName.indexOf('/') + 1, dbName.lastIndexOf('/')) : dbName;
            if (!index.containsKey(currentSpecies))
            {
                // The index map only notes first sightings, so tmpIndex is the position where the
                // current species first appeared.
                tmpIndex = a;
                index.put(currentSpecies, new java.util.ArrayList());
            }
            // A change of species closes the open group and starts a new one, so a species that
            // reappears later, not next to its earlier entries, forms a separate group.
            if (!lookForSpecies.equals(currentSpecies))
            {
                res.add(new com.zalvevio.api.free.datatypes.ClcPair(lookForSpecies, tmpList));
                lookForSpecies = currentSpecies;
                tmpList = new java.util.ArrayList();
            }
            tmpList.add(SNP_DATABASE[a]);

            // Example: if the default database is at position 5 and its species first appeared at
            // 3, snpSubDbDefaultIndex becomes 3 and snpSpeciesDefaultIndex becomes 2, its offset
            // inside the group.
            if (a == snpDbDefaultIndex[0])
            {
                snpSubDbDefaultIndex = tmpIndex;
                snpSpeciesDefaultIndex = a - tmpIndex;
            }

        }
        // the last species group is still open after the loop
        res.add(new com.zalvevio.api.free.datatypes.ClcPair(lookForSpecies, tmpList));
        return res;
    }

	public static java.util.ArrayList getSpecies()
	{
		return SPECIES;
	}
}
