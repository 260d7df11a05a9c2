/*
 * Supplies codon frequency tables by name from the database held by CodonTableRegistry, which
 * builds that database on first use; both methods go through the same registry accessor.
 */
package com.zalvevio.algorithms;

import com.zalvevio.api.base.translation.CodonFrequencyTable;
import com.zalvevio.api.base.translation.CodonFrequencyTableDB;
import com.zalvevio.api.base.translation.CodonFrequencyTableFactory;

public class DefaultCodonTableFactory extends CodonFrequencyTableFactory
{
	public CodonFrequencyTable getCodonFrequencyTable(String name) {
		CodonFrequencyTableDB db = CodonTableRegistry.getDatabase();
		CodonFrequencyTable table = db.getTable(name);
		return table;
	}

	public CodonFrequencyTableDB getCodonFrequencyTableDB() {
		return CodonTableRegistry.getDatabase();
	}
}
