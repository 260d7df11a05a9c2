/*
 * Export plugin that writes assembly sequence clusters as ACE text and uses the import package's
 * AceFileFilter for file selection. doExport casts every input object to
 * AssemblySequenceClusterSource. It then passes the whole list, together with the product name and
 * the current time, to AceWriter in a single write call.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.baseimplementation.importplugins.AceFileFilter;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Export plugin for writing sequencing reads mapped to a reference or de novo contigs in ACE format.
 */
public class AceExportPlugin extends ExportPlugin {
	public static final String PLUGIN_GROUP = "progene";


	public ClcFileFilter createFileFilter() {
		return new AceFileFilter();
	}


	public String getClassKey() {
		return "ace";
	}


	public double getVersion() {
		return 1.0;
	}


	public String getName() {
		return "ACE";
	}


	public String getDescription() {
		return "Export sequencing reads mapped to a reference or de novo contigin ACE format";
	}


	@SuppressWarnings("unchecked")
	public boolean canExport(Class<?>[] exportedClasses) {
		// Accepts exactly one class, and only if it is AssemblySequenceClusterSource or a subtype;
		// a null, empty or multi-class array gives false.
		return exportedClasses != null && exportedClasses.length == 1 && AssemblySequenceClusterSource.class.isAssignableFrom(exportedClasses[0]);
	}


	@SuppressWarnings("unchecked")
	public ChannelDescription<AssemblySequenceClusterSource> canExport() {
		return new ChannelDescription<AssemblySequenceClusterSource>("Sequencing Reads", "Sequencing Reads", AssemblySequenceClusterSource.class, "input-elements");
	}


	@SuppressWarnings("unchecked")
	@Override
	public boolean doExport(ClcObject[] objects, BufferedOutputStream out, Map<String, Object> options, Activity  monitor) throws IOException, PersistenceException {
		// OutputStreamWriter is built without a charset, so the text is encoded with the platform
		// default.
		final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
		final List<AssemblySequenceClusterSource> clusters = new ArrayList<AssemblySequenceClusterSource>(objects.length);
		for (ClcObject object : objects) {
			// An object that is not an AssemblySequenceClusterSource fails here with
			// ClassCastException, before anything is written.
			clusters.add((AssemblySequenceClusterSource) object);
		}
		// One AceWriter is created for each export, with the product name and the moment of
		// export, and all clusters go through it in one call.
		final AceWriter aceWriter = new AceWriter(ProgramInfo.getProductName(), new Date());
		aceWriter.write(writer, clusters);
		// Returns true whenever write returns; failures show up only as exceptions.
		return true;
	}
}
