package com.zalvevio.algorithms.translation;

import com.zalvevio.api.base.translation.CodonFrequencyTable;
import com.zalvevio.api.base.translation.CodonFrequencyTableDB;

import java.util.Iterator;
import java.util.List;

/**
 * Holds one database instance, created on first use and then reused.
 */
public class CodonFrequencyTableStdDB 
{
    /** instance of database */
    private static CodonFrequencyTableDB db = null;
    
    /** get static instance */
    public static CodonFrequencyTableDB getDB()
    {
        if (db == null)
            init();
        
        return db;
    }
    
    /**
     * create the static instance
     *
     */
    private static void init()
    {
        // reads the resources from ${PRODUCTHOME}/res/codonfreq
        db = new CodonFrequencyTableDBImpl();
    }
    
    /**
     * does the DB contain that specific organism table?
     *
     * @param organism name of table
     * @return set to true, if it is loaded
     */
    public static boolean hasOrganism(String organism)
    {
    	// Makes sure the instance exists before the field is read directly below.
    	getDB();
        List<CodonFrequencyTable> tables = db.getAllTables();
        for (Iterator<CodonFrequencyTable> iterator = tables.iterator(); iterator.hasNext();)
        {
            CodonFrequencyTable table = iterator.next();
            // Names must match exactly, including case. Null entries are skipped.
            if (table != null && table.getName().compareTo(organism) == 0)
                return true;
        }
        
        return false;
        
    }
    
}
