/*
 * Serves codon frequency tables from the single shared database kept by CodonFrequencyTableStdDB,
 * which is created on the first request. An unknown name raises IllegalArgumentException from
 * getTable.
 */
package com.zalvevio.algorithms.translation;

import com.zalvevio.api.base.translation.CodonFrequencyTable;
import com.zalvevio.api.base.translation.CodonFrequencyTableDB;
import com.zalvevio.api.base.translation.CodonFrequencyTableFactory;

public class FreeCodonFrequencyTableFactory extends CodonFrequencyTableFactory 
{
    
    public CodonFrequencyTable getCodonFrequencyTable(String name)
    {
        return CodonFrequencyTableStdDB.getDB().getTable(name);
    }
    
    public CodonFrequencyTableDB getCodonFrequencyTableDB()
    {
        return CodonFrequencyTableStdDB.getDB();
    }
    
}
