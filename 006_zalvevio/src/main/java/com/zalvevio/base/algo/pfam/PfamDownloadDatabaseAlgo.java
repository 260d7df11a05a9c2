/*
 * Downloads the newest published Pfam database and imports it as one database object. calculate
 * looks up the latest resource description, then downloads and verifies each source file, with
 * progress weighted by the declared sizes. It then feeds the gunzipped files to a database builder
 * and posts the finished object with a history entry listing the source locations. Downloaded
 * files and the unfinished builder are registered with a temporary-object manager that is disposed
 * in a finally block.
 */
package com.zalvevio.base.algo.pfam;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.algorithms.OutputHandlerPoster;
import com.zalvevio.api.clc.download.DownloadUtil;
import com.zalvevio.api.clc.download.FileBasedDownloadProvider;
import com.zalvevio.api.clc.download.ProtocolDownload;
import com.zalvevio.api.clc.download.Source;
import com.zalvevio.api.clc.download.SourceDownloadException;
import com.zalvevio.api.clc.download.UserAbortedDownloadException;
import com.zalvevio.api.free.datatypes.bioinformatics.pfam.PfamDatabase;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.datatypes.bioinformatics.pfam.PfamDatabaseImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class PfamDownloadDatabaseAlgo extends Algo implements NoInputAlgo {
	public static final ChannelDescription<PfamDatabase> DATABASE_OUTPUT = ChannelDescription.create("Database", PfamDatabase.class, "db");

	public static long algoVersionUID = 109L;


	public PfamDownloadDatabaseAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		addOutputChannel(DATABASE_OUTPUT.createDefaultOutputChannel());
	}

	@Override
	public String getName() {
		return "Download Pfam Database";
	}

	@Override
	public String getClassKey() {
		return "download_pfam_database";
	}

	@Override
	public double getVersion() {
		return 2;
	}

	/**
	 * Sets the progress label and posts the same text as a status message, so the two always
	 * match.
	 */
	private void setActivity(OutputHandler handler, String activityStr) {
		getActivity().setCurrentActivity(activityStr);
		handler.postStatus(activityStr, this);
	}


	@Override
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		// The lookup runs before the try block, so its AlgoException propagates directly and
		// nothing needs disposing yet.
		PfamDatabaseResource db = PfamDatabaseResourceYamlTools.getLatest();
		
		TemporaryObjectManager tom = new TemporaryObjectManager();
		FileBasedDownloadProvider downloadProvider = new FileBasedDownloadProvider(ClcLogger.Algo, new OutputHandlerPoster(this, handler));
		List<String> problems = CreateList.of();
		try {
			// The sum of declared source sizes is the denominator for both phases. Sources of 300
			// and 100 bytes get 0.75 and 0.25 of each phase.
			long sizeSum = 0;
			for (Source s : db.getSources()) {
				sizeSum += s.getSize();
			}

			setActivity(handler,"Downloading version "+ PfamDatabaseResource.formatVersion(db.getVersion()));
			Map<CleanupableFile, Source> downloadedFiles = CreateMap.of();

			// Downloading takes 0.8 of the overall progress and importing takes 0.2. With the
			// sizes above, the first source's download covers 0.8 × 0.75 = 0.6 of the total.
			Activity downloadActivity = getActivity().getChildActivity(0.8);

			for (Source dbSource : db.getSources()) {
				ProtocolDownload<File> download = downloadProvider.create(dbSource);
				Activity sourceDownloadActivity = downloadActivity.getChildActivity(((double)dbSource.getSize())/sizeSum);
				download.download(sourceDownloadActivity);

				CleanupableFile f = new CleanupableFile(download.result());
				// Verification problems collect into the shared list. The first file that fails
				// ends the step with a warning that carries those problems.
				if (!DownloadUtil.verifyDownload(dbSource, f.getFile(), new ListTarget(problems))) {
					throw new AlgoWarningException(problems);
				}

				downloadedFiles.put(f, dbSource);
				// Each verified file is registered, so disposeAll deletes it whether the import
				// succeeds or fails.
				tom.registerCleanupable(f);
			}

			setActivity(handler,"Importing");
			PfamDatabaseImpl.PfamDatabaseBuilder dbBuilder = PfamDatabaseImpl.PfamDatabaseBuilder.createBuilder();
			// The builder is registered so that a failed import cleans it up. It is deregistered
			// after finish so that disposeAll leaves the finished database alone.
			tom.registerCleanupable(dbBuilder);
			Activity importActivity = getActivity().getChildActivity(0.2);
			for (Map.Entry<CleanupableFile, Source> entry : downloadedFiles.entrySet()) {
				Activity sourceImportActivity = importActivity.getChildActivity(((double)entry.getValue().getSize())/sizeSum);
				Source s = entry.getValue();
				File f = entry.getKey().getFile();
				// addEntry takes the uncompressed length as an int, so any file that expands past
				// Integer.MAX_VALUE bytes aborts the step with a warning.
				long uncompressedLength = FileUtil.getUncompressedLength(f);
				if (uncompressedLength > Integer.MAX_VALUE) {
					throw new AlgoWarningException("File is too large. At most "+Integer.MAX_VALUE + " bytes are allowed.");
				}

				String name = s.getName();
				GZIPInputStream input = new GZIPInputStream(new FileInputStream(f));
				dbBuilder.addEntry(name, (int) uncompressedLength, input, sourceImportActivity);
			}

			PfamDatabase dbObject = dbBuilder.finish(db.getName(), db.getVersion());
			tom.deregisterCleanupable(dbBuilder);
			HistoryEntry history = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(dbObject, this);

			// The history comment lists each source location on its own line, in the resource's
			// source order.
			history.setComment(db.getSources().stream().map(Source::getLocation).collect(Collectors.joining("\n")));
			dbObject.startNoUndoBlock();
			dbObject.addHistory(history);
			dbObject.endNoUndoBlock();
			postToChannel(DATABASE_OUTPUT, dbObject);
			handler.postOutputObjects(dbObject, this);
		} catch (UserAbortedDownloadException downloadExc) {
			// ignore
		} catch (IOException e) {
			// Read and decompression failures after the download become a hard AlgoException. A
			// user abort, caught above, ends the step quietly with no output.
			throw new AlgoException("Failed to handle pfam database after download", e);
		} catch (SourceDownloadException downloadExc) {
			// A failed download is logged and reported to the user as a message, not thrown, so
			// the step finishes without posting a database.
			ClcLogger.Algo.warn(downloadExc.getMessage());
			handler.postMessage("Failed to download pfam database. Please check the internet connection and try again. If the problem continues please report this as a bug.", this);

		} finally {
			// Runs on every path, including the caught download failures, and deletes the
			// registered files and any builder that is still registered.
			tom.disposeAll();
		}

	}
}
