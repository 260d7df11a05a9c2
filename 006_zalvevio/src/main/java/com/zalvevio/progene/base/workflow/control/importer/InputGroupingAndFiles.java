/*
 * Pairs an input grouping with its list of file URLs, both fixed at construction; the list is kept
 * and returned exactly as the caller passed it, without copying.
 */
package com.zalvevio.progene.base.workflow.control.importer;

import com.zalvevio.api.base.util.clcurl.ClcFileUrl;

import java.util.List;

class InputGroupingAndFiles {

	private final InputGrouping inputGrouping;
	private final List<ClcFileUrl> files;

	public InputGroupingAndFiles(InputGrouping inputGrouping, List<ClcFileUrl> files) {
		this.inputGrouping = inputGrouping;
		this.files = files;
	}

	public InputGrouping getInputGrouping() {
		return inputGrouping;
	}

	public List<ClcFileUrl> getFiles() {
		return files;
	}
}
