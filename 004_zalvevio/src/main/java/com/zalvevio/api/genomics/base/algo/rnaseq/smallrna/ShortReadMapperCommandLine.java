/*
 * Builds the argument strings for a short-read reference mapping executable. Reference runs only:
 * every de novo method returns null, and getHistory throws. Program-wide flags come from the
 * per-read parameters for an id and from global assembly settings. Per-file flags give paired
 * reads their orientation and distance range and mark other reads as unpaired. Every object gets
 * the same fixed read-file limit.
 */
package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.algorithm.parameter.interpreters.PowerAssemblyParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.genomics.base.algo.assembly.PowerAssemblyCommandLine;
import com.zalvevio.api.genomics.base.algo.assembly.PowerAssemblyTools;

import java.io.File;
import java.util.Map;

public class ShortReadMapperCommandLine implements PowerAssemblyCommandLine {

	private static final int SHORT_FILE_LIMIT = 50000000;

	private final PowerAssemblyParameters parms;
	private final ApplicationContext context;

	ShortReadMapperCommandLine(ApplicationContext context, PowerAssemblyParameters parms) {
		this.parms = parms;
		this.context = context;
	}

	@Override
	public String getProgramParametersReference(boolean isFiltrated) {
		// An empty id picks the read parameters that are not tied to a particular object.
		return getProgramParametersReference("", isFiltrated);
	}

	@Override
	public String getProgramParametersReference(ClcObject id) {
		// For a specific object the filtered form is always used.
		return getProgramParametersReference(id.getId(), true);
	}

	private String getProgramParametersReference(String id, boolean isFiltrated) {
		PowerAssemblyParameters.ReadsParameters rp = parms.getReadParameters(id);
		StringBuilder sb = new StringBuilder();

		// Must run before getShortLimit is read, so the -s value is the clamped one. It also
		// writes the lowered limit back into rp, so later reads of these parameters see it too.
		checkLimit(rp);

		sb.append(" -s ");
		sb.append(rp.getShortLimit());
		// Ungapped alignment sends only -u. Otherwise the insertion cost goes with -g and the
		// deletion cost with -e.
		if (rp.isShortUngappedAlignment()) {
			sb.append(" -u ");
		} else {
			sb.append(" -g ");
			sb.append(rp.getShortInsertionCost());
			sb.append(" -e ");
			sb.append(rp.getShortDeletionCost());
		}
		sb.append(" -a ");
		sb.append(rp.getShortAlignmentMode().getDescription());

		sb.append(" -x ");
		sb.append(rp.getShortMismatchCost());
		// -n is added only when the score offset is not zero.
		if (parms.getShortScoreOffset() != 0) {
			sb.append(" -n ");
			sb.append(parms.getShortScoreOffset());
		}
		// A strand flag appears only for strand-specific runs. FORWARD gives -f, and any other
		// strand gives -b.
		if (parms.isStrandSpecific()) {
			if (parms.getStrand() == PowerAssemblyParameters.Strand.FORWARD) {
				sb.append(" -f ");
			} else {
				sb.append(" -b ");
			}
		}
		sb.append(" -r ");
		sb.append(parms.getDoubleMatch().getDescription());
		sb.append(" -t ");
		sb.append(parms.getMaxAlignment());
		sb.append(" -m 0.5 ");
		sb.append(" --interactive-license ");
		// --cpus is added only when the maximum processor count differs from the current count,
		// and it passes the maximum.
		if (Platform.getMaxProcessorCount()!=Platform.getProcessorCount()) {
			sb.append(" --cpus "+ Platform.getMaxProcessorCount() +" ");
		}
		return sb.toString();
	}

	private void checkLimit(PowerAssemblyParameters.ReadsParameters rp) {
		// The limit is capped at four times (mismatch cost + 1), minus one. With mismatch cost 2
		// that is 4*3-1 = 11, so a short limit of 15 drops to 11 and a limit of 8 stays.
		int findLen = (4 * (rp.getShortMismatchCost() + 1)) - 1;
		if (findLen < rp.getShortLimit()) {
			rp.setShortLimit(findLen);
		}
	}

	@Override
	public String getProgramParametersDeNovo() {
		return null;
	}

	@Override
	public String getPerFileParametersDeNovo(ClcObject object) {
		return null;
	}

	private static String getPairedMode(ClcObject obj) {
		PairedSequenceListTools.ReadOrientation or = PairedSequenceListTools.getReadOrientation(obj);
		// UNKNOWN orientation is replaced by DEFAULT, so both abbreviation fields are always
		// present.
		if (or == PairedSequenceListTools.ReadOrientation.UNKNOWN) {
			or = PairedSequenceListTools.ReadOrientation.DEFAULT;
		}
		return or.abbrev + " " + or.distAbbrev;
	}

	@Override
	public String getPerFileParametersDeNovo() {
		return null;
	}

	@Override
	public String getPerFileParametersReference(ClcObject id) {
		PowerAssemblyTools.ReadType readType = PowerAssemblyTools.ReadType.getReadType(id);
		if (readType == PowerAssemblyTools.ReadType.PAIRED) {
			PowerAssemblyParameters.ReadsParameters rp = parms.getReadParameters(id.getId());
			int min, max;
			// User-set distances take precedence. Otherwise the range is read from the paired
			// list.
			if (rp.getOverrideDistance()) {
				min = rp.getMinDistance();
				max = rp.getMaxDistance();
			} else {
				min = PairedSequenceListTools.getMinDistance(id);
				max = PairedSequenceListTools.getMaxDistance(id);
			}
			// Yields e.g. " -q -p " + orientation abbreviations + " 200 400" for min 200 and max
			// 400. Unpaired reads get "-q -p no " instead.
			return " -q -p " + getPairedMode(id) + " " + min + " " + max;
		} else {
			return "-q -p no ";
		}
	}

	@Override
	public String getPerFileParametersReference() {
		return "-q -p no ";
	}

	@Override
	public File getProgramNameReference(ClcObject id) {
		return getProgramNameReference(true);
	}

	@Override
	public File getProgramNameReference(boolean isFiltrated) {
		// The same executable is returned whatever the flag.
		return PowerAssemblyTools.getExecutableFile(context, "clc_ref_assemble_short_ilo");
	}

	@Override
	public File getProgramNameDeNovo() {
		return null;
	}

	@Override
	public Map<String, String> getHistory(ClcObject id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getReadFileLimit(ClcObject id) {
		return SHORT_FILE_LIMIT;
	}
}
