/*
 * Singleton entry point for tree creation. INSTANCE is built by reflection from a named
 * implementation class when this class loads. If that fails, the error is logged and getInstance
 * returns null. The public parsing methods all delegate to the abstract parse, which returns a
 * list because one Newick input may hold several trees.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.tree;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.List;

import org.slf4j.Logger;

public abstract class PhyloTreeFactoryFacade {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, PhyloTreeFactoryFacade.class);
	private static final PhyloTreeFactoryFacade INSTANCE = createInstance();

	private static PhyloTreeFactoryFacade createInstance() {
		try {
			return (PhyloTreeFactoryFacade) Class.forName("com.zalvevio.datatypes.bioinformatics.tree.PhyloTreeFactory").getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			LOGGER.error("Problem instantiating 'com.zalvevio.datatypes.bioinformatics.tree.PhyloTreeFactory'", e);
		}
		return null;
	}

	public static PhyloTreeFactoryFacade getInstance() {
		return INSTANCE;
	}

	public List<PhyloTree> getTreeFromNewick(Reader newickString) throws ParseException, IOException {
		return parse(newickString);
	}

	public List<PhyloTree> getTreeFromNewick(String newickString) throws ParseException, IOException {
		return parse(new StringReader(newickString));
	}

	/**
	 * Parses a fixed seven-leaf Newick sample and returns the first tree.
	 */
	public PhyloTree getDefaultTree() throws ParseException, IOException {
		String org = "(Bovine:0.69395,(Gibbon:0.36079,"
				+ "(Orang:0.33636,(Gorilla:0.17147,"
				+ "(Chimp:0.19268,Human:0.11927):"
				+ "0.08386):0.06124):0.15057):"
				+ "0.54939,Mouse:1.21460):0.11;";
		return parse(new StringReader(org))
				.get(0);
	}

	protected abstract List<PhyloTree> parse(Reader newickString) throws ParseException, IOException;

	public abstract PhyloTree createEmptyPhyloTree();
}
