/*
 * Integration test that imports "genbank/8primers.gbk.gz" through the shared TestManager, naming
 * the plugin by the literal key "genbank". It passes only when the import yields a single
 * SequenceList holding exactly eight sequences. The TestManager is fetched once in the static
 * block, and an exception there is ignored.
 */
package com.zalvevio.baseimplementation.importplugins.integrationtest;

import com.zalvevio.api.base.session.TestManager;
import com.zalvevio.api.base.test.TPResultType;
import com.zalvevio.api.base.test.TPResultTypeBad;
import com.zalvevio.api.base.test.TPResultTypeOK;
import com.zalvevio.api.base.test.Testable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.baseimplementation.importplugins.GenBankImportPlugin;

public class GenbankImportTests {

	private static TestManager testManager;

	static {
		try {
			testManager = TestManager.getInstance();
		} catch (Exception e) {
		}
	}

	public static class GenbankImportTest extends Testable {

		@Override
		public String getIdentifier() {
			return "GenbankImport";
		}

		@Override
		public String getDescription() {
			return "Test Genbank Importer";
		}

		@Override
		public Object getTestedComponent() {
			return new GenBankImportPlugin();
		}

		public TPResultType runImportTest() throws Exception {
			ClcObject[] result = testManager.importWithPlugin(
					"genbank/8primers.gbk.gz", "genbank");
			try {
				// Count and type are both checked before the cast below, so that cast cannot throw
				// ClassCastException.
				if (result.length != 1 || !(result[0] instanceof SequenceList)) {

					return new TPResultTypeBad(
							"Did not get right amount or right type of object");
				}
				SequenceList list = (SequenceList) result[0];
				// The list must contain exactly eight sequences. Any other size is reported with
				// the actual count in the message.
				if (list.size() != 8) {

					return new TPResultTypeBad("Expected 8 got " + list.size());

				}
				return new TPResultTypeOK();
			} catch (Exception e) {
				throw e;
			}

		}

	}

}
