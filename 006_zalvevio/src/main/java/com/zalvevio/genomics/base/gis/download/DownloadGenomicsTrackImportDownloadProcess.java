/*
 * Supplies a fixed process name and a fixed collection of file sources to its
 * FileBasedTrackImportDownloadProcess parent. Every other collaborator is passed straight through
 * to the parent constructor.
 */
package com.zalvevio.genomics.base.gis.download;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.download.FileSource;
import com.zalvevio.api.clc.download.Source;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.genomics.base.gis.download.model.SourceOrganism;
import com.zalvevio.genomics.base.gis.download.process.FileBasedTrackImportDownloadProcess;
import com.zalvevio.genomics.base.gis.download.tasks.DownloadTaskProvider;

import java.util.Collection;
import java.util.concurrent.ExecutorService;

public class DownloadGenomicsTrackImportDownloadProcess extends
		FileBasedTrackImportDownloadProcess<FileSource> {

	private final String name;
	private final Collection<FileSource> sources;

	public DownloadGenomicsTrackImportDownloadProcess(SourceOrganism organism,
			DownloadGenomeItemType genomeItemType, Activity activity,
			AlgoMessenger algoPoster,
			DownloadTaskProvider taskProvider,
			ExecutorService executorService,
			ApplicationContext applicationContext, SymbolTrack reTrack,
			String name, Source baseSource, Collection<FileSource> sources, boolean deleteFilesAfterImport) {
		// The parent takes name and deleteFilesAfterImport before baseSource, which is a different
		// order from this constructor's parameters.
		super(organism, genomeItemType, activity, algoPoster, taskProvider, executorService,
				applicationContext, reTrack, name, deleteFilesAfterImport, baseSource);
		this.name = name;
		// The caller's collection is kept by reference, so later changes to it show up in
		// sources().
		this.sources = sources;
	}

	@Override
	protected String name() {
		return this.name;
	}

	@Override
	public Collection<FileSource> sources() {
		return this.sources;
	}

}
