package com.zalvevio.algorithms;

import com.zalvevio.api.base.translation.CodonFrequencyTable;
import com.zalvevio.api.base.translation.CodonFrequencyTableDB;

import java.util.List;

public class CodonTableRegistry {
	
	/**
	 * Lazily creates the single shared database on first access; every caller after that gets the
	 * same instance.
	 */
	public static CodonFrequencyTableDB getDatabase(){
		if(database==null)
			CodonTableRegistry.createDatabase();		
		return database;
	}
	
	
	private static void createDatabase(){
		database = new CodonTableDatabaseImpl();
	}
	
	
	private static CodonFrequencyTableDB database = null;

    /**
     * Check whether table with the specified name can be obtained
     * @param tableName
     * @return true if table with this tableName is available
     */
    public static boolean hasTable(String tableName){
        // Called for its side effect so that the database field is non-null before it is read
        // directly.
        CodonTableRegistry.getDatabase();
        List<CodonFrequencyTable> tables = CodonTableRegistry.database.getAllTables();
        for (CodonFrequencyTable t : tables) {
            // Null entries in the table list are skipped rather than dereferenced.
            if (t == null) continue;
            // Names must match exactly and are case-sensitive.
            if (t.getName().compareTo(tableName) == 0) return true;
        }
        return false;
    }
}
