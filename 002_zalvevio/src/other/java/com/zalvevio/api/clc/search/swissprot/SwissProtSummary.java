package com.zalvevio.api.clc.search.swissprot;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.search.SeqDbSummary;
import com.zalvevio.api.clc.search.SeqDbTools;
import com.zalvevio.api.clc.search.SeqDbToolsFactory;

/**
 * Summary for a SwissProt search.
 * This class contains attributes for the summary of a single swissprot query.
 */
public class SwissProtSummary extends SeqDbSummary {
	/**
	 * the name of the summary
	 */
	public String name = "";
	/**
	 * the organism the sequence is from
	 */
	public String organism = "";

	/**
	 * name and organism start as empty strings, not null.
	 */
	public SwissProtSummary() {
		super();
	}

	@Override
	public SeqDbTools getSeqDbTools(ApplicationContext applicationContext) {
		return SeqDbToolsFactory.getInstance().getSwissProtTools(applicationContext);
	}

	@Override
	public String getDownloadId() {
		// Downloads are requested by id
		return id;
	}

}
