/*
 * Integration test that imports the gzipped FASTA test file "generic/atp8a1.fa.gz" through the
 * shared TestManager and passes only when exactly one object comes back. The TestManager is
 * fetched once in the static block, and any exception there is ignored. Each of the two run
 * methods imports the same file. One selects the plugin by the key that a new FastaImportPlugin
 * reports from getClassKey. The other hands a plugin instance straight to importWithPlugin.
 */
package com.zalvevio.baseimplementation.importplugins.integrationtest;

import com.zalvevio.api.base.session.TestManager;
import com.zalvevio.api.base.test.TPResultType;
import com.zalvevio.api.base.test.TPResultTypeBad;
import com.zalvevio.api.base.test.TPResultTypeOK;
import com.zalvevio.api.base.test.Testable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.baseimplementation.importplugins.FastaImportPlugin;

public class FastaImportPluginIT {

	private static TestManager testManager;

	static {
		try {
			testManager = TestManager.getInstance();
		} catch (Exception e) {
		}
	}

	public static final int UNOBFUSCATED = 0;

	public static class FastaImportTest extends Testable {

		@Override
		public String getIdentifier() {
			return "FastaImport";
		}

		@Override
		public String getDescription() {
			return "Basic test of Fasta Importer";
		}

		@Override
		public Object getTestedComponent() {
			return new FastaImportPlugin();
		}

		public TPResultType runImportTest() throws Exception {
			ClcObject[] result = testManager.importWithPlugin(
					"generic/atp8a1.fa.gz", new FastaImportPlugin().getClassKey());
			// The check requires exactly one result, so two or more objects also produce this Bad
			// result, not only an empty array.
			if (result.length != 1) {
				return new TPResultTypeBad("Expected output but got none");
			}
			return new TPResultTypeOK();
		}

		public TPResultType runImportWithInstance() {
			FastaImportPlugin fi = new FastaImportPlugin();

			ClcObject[] result = testManager.importWithPlugin(
					"generic/atp8a1.fa.gz", fi);
			if (result.length != 1) {
				return new TPResultTypeBad("Expected output but got none");
			}
			return new TPResultTypeOK();

		}

	}
}
