/*
 * Looks up a barrier height and periodicity for a torsion defined by four atom types, using a
 * comma-separated table read from a classpath resource into a static list on first use.
 * findParameters fills the list once under the class lock. It then scores every entry against the
 * torsion, first in forward order and then in reverse order, and keeps the highest-scoring entry
 * whose middle two types match. When no entry qualifies it falls back to fixed defaults.
 * TorsionEntry holds one table row, and TorsionResult carries the chosen pair back to the caller.
 */
package com.zalvevio.structure.base.forcefields;

import com.zalvevio.api.structure.base.datatypes.TriposAtomType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class TorsionParameters {
	private static class TorsionEntry {
		public final TriposAtomType atomType1;
		public final TriposAtomType atomType2;
		public final TriposAtomType atomType3;
		public final TriposAtomType atomType4;
		public final double barrier;
		public final int periodicity;

		public TorsionEntry(TriposAtomType atomType1, TriposAtomType atomType2,
				TriposAtomType atomType3, TriposAtomType atomType4,
				double barrier, int periodicity) {
			this.atomType1 = atomType1;
			this.atomType2 = atomType2;
			this.atomType3 = atomType3;
			this.atomType4 = atomType4;
			this.barrier = barrier;
			this.periodicity = periodicity;
		}
	}

	/**
	 * Stays null until the first findParameters call. loadTable appends to this list, so the list
	 * must exist before loadTable runs.
	 */
	private static List<TorsionEntry> entries;

	private TorsionParameters() {
		super();
	}

	/**
	 * Reads the resource line by line, skips the first line, and takes seven comma-separated
	 * fields per row: four atom type names, a flag, the barrier and the periodicity. Only rows
	 * whose flag is exactly "1" are kept. Any read or parse error, including a missing resource or
	 * a row with too few fields, is rethrown as an AssertionError carrying the message.
	 */
	private static void loadTable(String path) {
		InputStream inStream = TorsionParameters.class
				.getResourceAsStream(path);
		try {
			BufferedReader breader = new BufferedReader(new InputStreamReader(
					inStream));
			String line = "";
			int rowcount = 0;
			while ((line = breader.readLine()) != null) {
				rowcount++;
				// skip the header row
				if (rowcount == 1)
					continue;
				StringTokenizer st = new StringTokenizer(line, ",");
				// Because of this inner loop, a row holding fourteen fields yields two entries.
				while (st.hasMoreTokens()) {
					String atom1String = st.nextElement().toString();
					String atom2String = st.nextElement().toString();
					String atom3String = st.nextElement().toString();
					String atom4String = st.nextElement().toString();
					String back = st.nextElement().toString();
					double barrier = Double.parseDouble(st.nextElement()
							.toString());
					int periodicity = Integer.parseInt(st.nextElement()
							.toString());
					if (back.equals("1"))
						entries.add(new TorsionEntry(TriposAtomType
								.getTypeFromString(atom1String),
								TriposAtomType.getTypeFromString(atom2String),
								TriposAtomType.getTypeFromString(atom3String),
								TriposAtomType.getTypeFromString(atom4String),
								barrier, periodicity));

				}
			}
			breader.close();
		} catch (Exception e) {
			throw new AssertionError(
					"Unable to read Torsion Parameters from resource: "
							+ e.getMessage());
		}
	}

	public static class TorsionResult {
		public final double barrier;
		public final int periodicity;

		public TorsionResult(double barrier, int periodicity) {
			super();
			this.barrier = barrier;
			this.periodicity = periodicity;
		}
	}

	public static TorsionResult findParameters(TriposAtomType atomType1,
			TriposAtomType atomType2, TriposAtomType atomType3,
			TriposAtomType atomType4) {
		int bestMatchIndex = -1;
		double bestMatchCount = 0;
		// The list is built while holding the class lock, so only one caller creates and fills it.
		synchronized (TorsionParameters.class) {
			if (entries == null) {
				entries = new ArrayList<TorsionEntry>();
				loadTable("/Data/TorsionalParameters.csv");
			}
		}

		for (int i = 0; i < entries.size(); i++) {

			double count = 0;
			TorsionEntry ent = entries.get(i);

			// rev marks entries whose middle two types equal the query's. Only such entries can
			// become the best match, whatever their outer score.
			boolean rev = false;

			if ((ent.atomType2 == atomType2)
					&& (ent.atomType3 == atomType3))
				rev = true;

			// An outer position scores 1 for an exact type and 0.5 for the OTHER wildcard, while a
			// middle position scores only on an exact match. For example, entry (OTHER, X, Y,
			// OTHER) against query (A, X, Y, B) scores 0.5+1+1+0.5 = 3, so an exact (A, X, Y, B)
			// entry, which scores 4, wins over it.
			if (ent.atomType1 == atomType1) {
				count++;
			} else {
				if (ent.atomType1 == TriposAtomType.OTHER) {
					count += 0.5;
				}
			}
			if (ent.atomType2 == atomType2) {
				count++;
			}
			if (ent.atomType3 == atomType3) {
				count++;
			}
			if (ent.atomType4 == atomType4) {
				count++;
			} else {
				if (ent.atomType4 == TriposAtomType.OTHER) {
					count += 0.5;
				}
			}

			// The comparison is strictly greater, so on a tie the earlier entry is kept, and a
			// forward-pass match is kept over a reverse-pass one.
			if (count > bestMatchCount) {
				if (rev) {
					bestMatchCount = count;
					bestMatchIndex = i;
				}
			}

		}

		// match the torsion in reverse atom order
		for (int i = 0; i < entries.size(); i++) {

			double count = 0;
			TorsionEntry ent = entries.get(i);

			boolean rev = false;

			// Uses the same scoring with the query read backwards: entry positions 1 to 4 are
			// compared with query atoms 4, 3, 2, 1.
			if ((ent.atomType2 == atomType3)
					&& (ent.atomType3 == atomType2))
				rev = true;

			if (ent.atomType1 == atomType4) {
				count++;
			} else {
				if (ent.atomType1 == TriposAtomType.OTHER) {
					count += 0.5;
				}
			}
			if (ent.atomType2 == atomType3) {
				count++;
			}
			if (ent.atomType3 == atomType2) {
				count++;
			}
			if (ent.atomType4 == atomType1) {
				count++;
			} else {
				if (ent.atomType4 == TriposAtomType.OTHER) {
					count += 0.5;
				}
			}

			if (count > bestMatchCount) {
				if (rev) {
					bestMatchCount = count;
					bestMatchIndex = i;
				}
			}

		}

		// Any entry that passes the middle-pair check scores at least 2. A zero here therefore
		// means no entry matched the central pair in either direction, and bestMatchIndex is still
		// -1.
		if (bestMatchCount == 0)
			// return default values if no match
			return new TorsionResult(0.2, 3);

		return new TorsionResult(entries.get(bestMatchIndex).barrier,
				entries.get(bestMatchIndex).periodicity);
	}
}
