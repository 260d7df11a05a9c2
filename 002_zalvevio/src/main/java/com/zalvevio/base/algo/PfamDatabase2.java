/*
 * Enumerates supported Pfam releases, each with its version number and a list of download sources.
 * The constructor turns each location and size pair into an FTP source with a fixed name, provider
 * and type. Iterating an entry walks those sources through a read-only view.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.download.Source;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Enumeraton of supported Pfam values
 */
public enum PfamDatabase2 implements Iterable<Source>
{
	PFAM_29(29.0, CreateList.of("ftp.ebi.ac.uk/pub/databases/Pfam/releases/Pfam29.0/Pfam-A.hmm.gz",
			"ftp.ebi.ac.uk/pub/databases/Pfam/releases/Pfam29.0/Pfam-A.hmm.dat.gz"), CreateList.of(254622237, 429720));
	
	private final List<Source> sources = CreateList.of();
    private final double version;

    private PfamDatabase2(double version, List<String> locations, List<Integer> sizes) {
		// Locations and sizes are paired by index, so lists of unequal length are rejected before
		// any source is built.
		if( locations.size() != sizes.size() )
			throw new IllegalArgumentException("The number of locations and sizes must be the same");
		for( int i = 0; i < locations.size(); i++ )
		{
			final Source s = createSource(locations.get(i), sizes.get(i));
			this.sources.add(s);
		}
        this.version = version;
    }

	@Override
	public Iterator<Source> iterator() {
		return Collections.unmodifiableList(this.sources).iterator();
	}
	
	public double getVersion()
	{
		return version;
	}

	private static Source createSource(final String location, final int size) {
		Source s = new Source();
		s.setProtocol("ftp");
		s.setLocation(location);
		s.setName("Pfam-A");
		s.setProvider("pfam");
		s.setType("hmm");
		s.setSize(size);
		return s;
	}
}
