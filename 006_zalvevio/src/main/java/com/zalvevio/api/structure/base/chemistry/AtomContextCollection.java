/*
 * Holds, per element, a list of atom contexts with a weight for each, and ranks those contexts
 * against a query context. A shared default is built once in the static initializer from a text
 * resource. It is then completed with generated neutral contexts for elements the resource lacks,
 * and sealed read-only. Other instances fill themselves through addMolecule, which counts
 * occurrences as weights and keeps up to 20 example atoms per context. Lookups go from
 * findCompatibleForElement to scoring and sorting in findRankedCompatibleForElement, and
 * findBestCompatible takes the top entry; showForDebug shows the contexts as a clickable Swing
 * grid.
 */
package com.zalvevio.api.structure.base.chemistry;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.Bond.BondType;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.depiction2d.Depiction2D;
import com.zalvevio.api.structure.base.depiction2d.Layout2D;
import com.zalvevio.api.structure.base.utils.Logger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * The purpose of this class is to allow an algorithm to obtain a list of
 * {@link AtomContext} from an {@link Element} in a molecule.
 * <p>
 *     The default instance is built from /Data/atomcontexts.txt and is accessed by {@link #getDefault() }
 */
public class AtomContextCollection {
	/**
	 * Set once by the static initializer and returned by getDefault; it is sealed, so its maps and
	 * lists reject changes.
	 */
	private static AtomContextCollection defaultAtomContextCollection;
	/**
	 * Each list holds the contexts for one element, and every context in it is expected to have an
	 * entry in weights, which the sorts in showForDebug and asSerializedString unbox.
	 */
	private Map<Element, List<AtomContext>> elementToContexts = new HashMap<Element, List<AtomContext>>();

	/**
	 * Weight per context: the number read from the resource, 0 for generated contexts, or the
	 * number of matching atoms counted by addMolecule.
	 */
	private transient Map<AtomContext, Double> weights = new HashMap<AtomContext, Double>();
	/**
	 * Holds up to 20 sample atoms per context. Only addMolecule fills it, and it is handed to the
	 * debug panel so a click can show where a context occurred.
	 */
	private transient Map<AtomContext, List<MoleculeAtom>> examples = new HashMap<AtomContext, List<MoleculeAtom>>();

	/**
	 * Gives every Element value that has no entry an empty list plus generated contexts, so after
	 * this step get never needs to insert a key, which it could not do once sealed.
	 */
	private void fillMissingAtomContexts() {
		for (Element e : Element.values()) {
			if (!elementToContexts.containsKey(e)) {
				elementToContexts.put(e, new ArrayList<AtomContext>());
				generateStandardAtomContexts(e);
			}
		}
	}

	/**
	 * Adds neutral contexts for one element from its common valency, using one bond pattern per
	 * listed case; for example, valency 3 yields SINGLE×3, DOUBLE+SINGLE and TRIPLE+SINGLE, each
	 * expanded by hydrogen count.
	 */
	private void generateStandardAtomContexts(Element e) {
		// Fx element not in use
		if (e.getCommonValency() > 4 || e.getCommonValency() == 0) {
			// Valency 0 or above 4 leaves the element with an empty list, so lookups for it find
			// nothing.
			return;
		}
		// Assume neutral, normal things...

		List<AtomContext> l = elementToContexts.get(e);

		if (e.getCommonValency() == 4) {
			l.addAll(generateNeutralHydrogenVariations(e, BasicAtomType.HybridizationType.SP3, BondType.SINGLE, BondType.SINGLE, BondType.SINGLE, BondType.SINGLE));
			l.addAll(generateNeutralHydrogenVariations(e, BasicAtomType.HybridizationType.SP2, BondType.DOUBLE, BondType.SINGLE, BondType.SINGLE));
			l.addAll(generateNeutralHydrogenVariations(e, BasicAtomType.HybridizationType.SP1, BondType.TRIPLE, BondType.SINGLE));
			l.addAll(generateNeutralHydrogenVariations(e, BasicAtomType.HybridizationType.SP1, BondType.DOUBLE, BondType.DOUBLE));
		} else if (e.getCommonValency() == 3) {
			l.addAll(generateNeutralHydrogenVariations(e, BasicAtomType.HybridizationType.SP3, BondType.SINGLE, BondType.SINGLE, BondType.SINGLE));
			l.addAll(generateNeutralHydrogenVariations(e, BasicAtomType.HybridizationType.SP2, BondType.DOUBLE, BondType.SINGLE));
			l.addAll(generateNeutralHydrogenVariations(e, BasicAtomType.HybridizationType.SP1, BondType.TRIPLE, BondType.SINGLE));
		} else if (e.getCommonValency() == 2) {
			l.addAll(generateNeutralHydrogenVariations(e, BasicAtomType.HybridizationType.SP3, BondType.SINGLE, BondType.SINGLE));
			l.addAll(generateNeutralHydrogenVariations(e, BasicAtomType.HybridizationType.SP2, BondType.DOUBLE));
		} else if (e.getCommonValency() == 1) {
			l.addAll(generateNeutralHydrogenVariations(e, BasicAtomType.HybridizationType.SP3, BondType.SINGLE));
		}
	}

	/**
	 * Returns one context per hydrogen count and registers each with weight 0, so these rank below
	 * any equally scored context with a positive weight. Example: DOUBLE, SINGLE, SINGLE has two
	 * singles, giving contexts with 0, 1 and 2 hydrogens.
	 */
	private List<AtomContext> generateNeutralHydrogenVariations(Element e, BasicAtomType.HybridizationType ht, BondType... bs) {

		List<AtomContext> l = new ArrayList<AtomContext>();
		// One context for each hydrogen count from zero up to the number of single bonds
		int singles = 0;
		for (BondType b : bs) {
			if (b == BondType.SINGLE) {
				singles++;
			}
		}
		for (int i = 0; i <= singles; i++) {
			AtomContext ac = new AtomContext(e, 0.0, BasicAtomType.HybridizationType.SP3, i, (BondType[])bs);
			l.add(ac);
			weights.put(ac,(double)0);
		}
		return l;

	}

	static {
		// Runs at class load: it reads every resource line, parses the lines, fills missing
		// elements and then seals. The order matters because seal makes the collections
		// unmodifiable; an IOException becomes an IllegalStateException, which fails class
		// initialization.
		Logger.clcInfo("AtomContextCollection: loading resources");
		InputStream r = AtomContextCollection.class.getResourceAsStream("/Data/atomcontexts.txt");
		Logger.dev("Initialized default AtomContextCollection: /Data/atomcontexts.txt");
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(r));){
			List<String> lines = new ArrayList<String>();
			String s ;
			while ((s = bufferedReader.readLine()) != null) {
				lines.add(s);
			}
			defaultAtomContextCollection = AtomContextCollection.fromStringList(lines);
			defaultAtomContextCollection.fillMissingAtomContexts();
			defaultAtomContextCollection.seal();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Logger.clcInfo("AtomContextCollection: loaded resources");
	}

	/**
	 * Wraps weights, each per-element list and then the map itself in unmodifiable views. After
	 * this, calling get for a new element or addMolecule on this instance throws
	 * UnsupportedOperationException.
	 */
	private void seal() {
		weights = Collections.unmodifiableMap(weights);
		Set<Entry<Element, List<AtomContext>>> entrySet = elementToContexts.entrySet();
		for (Entry<Element, List<AtomContext>> entry : entrySet) {
			// Replacing values through the entry keeps the iteration valid, since no key is added
			// or removed.
			entry.setValue(Collections.unmodifiableList(entry.getValue()));
		}
		elementToContexts = Collections.unmodifiableMap(elementToContexts);
	}

	public static AtomContextCollection getDefault() {
		return AtomContextCollection.defaultAtomContextCollection;
	}

	public void addMolecule(Molecule m) {
		addMolecule(m, null);
	}

	/**
	 * For each atom, builds its context and, unless skipThese already holds it, either adds the
	 * context to the element's list with weight 1 or raises its weight by 1. Matching atoms are
	 * kept as examples until a context has 20. Example: three atoms sharing one context give
	 * weight 3.0 and three examples.
	 */
	public void addMolecule(Molecule m, AtomContextCollection skipThese) {
		for (Atom a : m.getAtoms()) {
			AtomContext ac = AtomContext.fromAtom(m, a);
			if (skipThese != null && skipThese.contains(ac)) {
				continue;
			}
			List<AtomContext> list = get(a.getElement());
			if (!list.contains(ac)) {
				list.add(ac);
				weights.put(ac, 1.0);

				examples.put(ac, new ArrayList<MoleculeAtom>());
			} else {
				weights.put(ac, weights.get(ac) + 1.0);
			}
			if (examples.get(ac).size() < 20) {
				examples.get(ac).add(new MoleculeAtom(m, a));
			}

		}
	}

	/**
	 * Looks only in the element's own list and expects that element to have an entry, as every
	 * element has in the sealed default.
	 */
	private boolean contains(AtomContext ac) {
		return elementToContexts.get(ac.getElement()).contains(ac);
	}

	/**
	 * Opens a window with one row per element, ordered by atomic number, and one column per
	 * context, sorted by descending weight. Each cell shows the display string on top and the
	 * weight, truncated to an int, below. Cells are stored column-major at row + col*rows: with 3
	 * rows, row 1 and column 2 land at index 7. Shorter rows leave null cells, which the panel
	 * skips.
	 */
	public void showForDebug(Map<Object, Object> generalHints, final AtomSelectedSubscriber subscriber) {
		JFrame jf = new JFrame();
		jf.setSize(400, 400);

		Set<Entry<Element, List<AtomContext>>> entrySet = elementToContexts.entrySet();
		int rows = elementToContexts.size();
		int maxCols = 0;
		for (Entry<Element, List<AtomContext>> m : entrySet) {
			maxCols = Math.max( maxCols, m.getValue().size());
		}
		final int cols = maxCols;
		Depiction2D[] depictions = new Depiction2D[rows + cols * rows];
		final AtomContext[] contexts = new AtomContext[rows + cols *rows];
		String[] subString = new String[rows + cols * rows];
		String[] superString = new String[rows + cols * rows];
		int row = 0;

		List<Element>entries = new ArrayList<Element>(elementToContexts.keySet());
		Collections.sort(entries, new Comparator<Element>() {
			@Override
			public int compare(Element o1, Element o2) {
				return o1.getAtomNumber()-o2.getAtomNumber();
			}
		});

		for (Element m : entries){
			List<AtomContext> list = new ArrayList<AtomContext>(elementToContexts.get(m));
			Collections.sort(list, new Comparator<AtomContext>() {
				@Override
				public int compare(AtomContext o1, AtomContext o2) {
					// Orders by descending weight; equal weights compare as 0, and since
					// Collections.sort is stable they keep their list order.
					if (weights.get(o1).equals(weights.get(o2))) return 0;
					return (weights.get(o1) > weights.get(o2)) ? -1 : 1;
				}
			});
			for (int col = 0; col < list.size(); col++) {
				AtomContext ac = list.get(col);
				Depiction2D d = Layout2D.createDepiction(ac.getMoleculeFromContext(), false);
				d.setDrawAromatic(true);
				depictions[row + col*rows] = d;
				superString[row + col*rows] = ac.getDisplayString();
				double dd = weights.get(ac);
				int w = (int) dd;
				contexts[row + col*rows] = ac;
				subString[row + col*rows] = Integer.toString(w);
			}
			row++;
		}
		Logger.dev(String.format("Row: %s, Col: %s", rows, cols));
		JPanel jp = new AtomCollectionPanel(subString, depictions, cols, superString, rows, generalHints, contexts, subscriber, examples);
		// Each cell gets 100 by 100 preferred pixels, while the scroll pane prefers half that per
		// cell, so larger grids scroll.
		jp.setPreferredSize(new Dimension(cols * 100, rows * 100));

		JScrollPane scrollPane = new JScrollPane(jp);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setPreferredSize(new Dimension(cols * 50, rows * 50));
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		jf.add(scrollPane);

		jf.setAlwaysOnTop(true);
		jf.setVisible(true);
		Logger.dev("AC: " + asSerializedString());
	}

	/**
	 * Writes one line per context: its serialized form, a space and its weight. The lines are
	 * grouped under a "// Element:" header and closed by "//", and fromStringList skips both
	 * markers, so the output reads back. The assert, which only runs when assertions are enabled,
	 * checks that each context survives the round trip.
	 */
	public String asSerializedString() {
		StringBuilder sb = new StringBuilder();
		List<Element>entries = new ArrayList<Element>(elementToContexts.keySet());
		Collections.sort(entries, new Comparator<Element>() {
			@Override
			public int compare(Element o1, Element o2) {
				return o1.getAtomNumber()-o2.getAtomNumber();
			}
		});
		for (Element m : entries) {
			sb.append(String.format("// Element: %s%n", m.toString()));
			List<AtomContext> list = elementToContexts.get(m);
			for (AtomContext ac : list) {
				double w = weights.get(ac);
				sb.append(String.format("%s %s%n", ac.toSerializedString(), w));
				AtomContext copy = AtomContext.fromSerializedString(ac.toSerializedString());
				assert (copy.equals(ac));
			}
			sb.append(String.format("//%n"));
		}
		return sb.toString();
	}
	
	/**
	 * Parses the line format written by asSerializedString and ignores blank lines and lines
	 * starting with //. Contexts are appended in file order without any duplicate check.
	 */
	public static AtomContextCollection fromStringList(List<String>lines)
	{
		AtomContextCollection acc  = new AtomContextCollection();
		for (String s : lines) {
			if (s.startsWith("//") || s.trim().isEmpty()) {
				continue;
			}
			// The greedy first group takes everything up to the last whitespace and the second
			// group takes the final token, so "X Y 3.0" splits into "X Y" and "3.0". A line
			// without whitespace does not match and throws; an empty or bad number makes
			// parseDouble throw NumberFormatException.
			Pattern p = Pattern.compile("^(.*)\\s(\\S*)$");
			Matcher m = p.matcher(s);
			if (m.matches()) {
				AtomContext ac = AtomContext.fromSerializedString(m.group(1));
				double d = Double.parseDouble(m.group(2));
				if (!acc.elementToContexts.containsKey(ac.getElement())) {
					acc.elementToContexts.put(ac.getElement(), new ArrayList<AtomContext>());
				}
				acc.elementToContexts.get(ac.getElement()).add(ac);
				acc.weights.put(ac, d);
			} else {
				throw new IllegalArgumentException("Could not deserialize AtomContext: " + s);
			}
		}
		return acc;
	}

	/**
	 * Returns the live list, first creating an empty one for an unseen element; addMolecule adds
	 * to that list directly.
	 */
	public List<AtomContext> get(Element e) {
		if (!elementToContexts.containsKey(e)) {
			elementToContexts.put(e, new ArrayList<AtomContext>());
		}
		return elementToContexts.get(e);
	}

	/**
	 * If an AtomContext has too few bonds, it is possible to use one that is supersets. This will return those
	 */
	public List<AtomContext> findCompatibleForElement(AtomContext context, boolean includeIdentity) {
		// Returns an empty immutable list for an element without contexts. Otherwise it keeps, in
		// list order, each context whose isCompatibleWith accepts the query, and drops a context
		// equal to the query unless includeIdentity is set.
		Element element = context.getElement();
		List<AtomContext> list = elementToContexts.get(element);
		if (list == null || list.isEmpty()) {
			return Collections.emptyList();
		}
		List<AtomContext> filteredList = new ArrayList<AtomContext>();
		for (AtomContext ac : list) {
			if (!includeIdentity && ac.equals(context)) {
				continue;
			}
			if (!ac.isCompatibleWith(context))
				continue;
			filteredList.add(ac);
		}
		return filteredList;
	}

	/**
	 * Ranks the atom's own context against this collection and returns the top one, or null when
	 * nothing is compatible.
	 */
	public AtomContext findBestAtomContext(Molecule m, Atom a) {
		return findBestCompatible(AtomContext.fromAtom(m, a), false);
	}

	/**
	 * Pairs a context with its compatibility score and weight. The natural order is descending
	 * score and then descending weight, so a sorted list starts with the best candidate; for
	 * example, (score 2, weight 1) sorts before (score 1, weight 50).
	 */
	public static final class AtomContextWithScore implements Comparable<AtomContextWithScore> {
		private double score;
		private double weight;
		private AtomContext context;
		public AtomContextWithScore(double score, double weight, AtomContext context) {
			super();
			this.score = score;
			this.weight= weight;
			this.context = context;
		}
		@Override
		public int compareTo(AtomContextWithScore o) {
			int v = Double.compare(o.score, score);
			if (v != 0) return v;
			return Double.compare(o.weight, weight);
		}
		public double getScore() {
			return score;
		}
		public double getWeight() {
			return weight;
		}

		public AtomContext getContext() {
			return context;
		}
	}

	/**
	 * Receives the example atom picked by a click in the debug panel; the value is null when the
	 * click cycles past the last example.
	 */
	public static interface AtomSelectedSubscriber {

		void atomSelected(MoleculeAtom selected);

	}

	/**
	 * Draws the precomputed grid and maps each click back to a cell through the same column-major
	 * index.
	 */
	private static final class AtomCollectionPanel extends JPanel implements MouseListener{
		private static final long serialVersionUID = 1L;
		private final String[] subString;
		private final Depiction2D[] depictions;
		private final int cols;
		private final String[] superString;
		private final int rows;
		private final Map<Object, Object> generalHints;
		private final AtomContext[] contexts;
		private final AtomSelectedSubscriber subscriber;
		private final Map<AtomContext, List<MoleculeAtom>> examples;
		/**
		 * Holds the example chosen by the previous click; the next click steps past it to the
		 * following example.
		 */
		private MoleculeAtom lastSelected;

		AtomCollectionPanel(String[] subString,
				Depiction2D[] depictions, int cols, String[] superString,
				int rows, Map<Object, Object> generalHints,
				AtomContext[] contexts, AtomSelectedSubscriber subscriber,
				Map<AtomContext, List<MoleculeAtom>> examples) {
			this.subString = subString;
			this.depictions = depictions;
			this.cols = cols;
			this.superString = superString;
			this.rows = rows;
			this.generalHints = generalHints;
			this.contexts = contexts;
			addMouseListener(this);
			this.subscriber = subscriber;
			this.examples = examples;
		}
		
		@Override
		public void paint(Graphics gg) {
			// Nothing is drawn for an empty grid, which also avoids dividing by zero below.
			if (cols < 1 || rows < 1) return;
			Graphics2D g = (Graphics2D) gg;
			int w = getWidth() / cols;
			int h = getHeight() / rows;
			for (int col = 0; col < cols; col++) {
				for (int row = 0; row < rows; row++){
					// Each cell draws in translated coordinates. The saved transform is restored
					// at the end of the cell so the next translation starts from the panel origin.
					AffineTransform transform = g.getTransform();
					g.setBackground(Color.white);
					g.translate(col * w, row * h);
					g.clearRect(0, 0, w, h);
					Color gray = new Color(0.9f, 0.9f, 0.9f);
					g.setColor(gray);
					int arc = Math.min(20, Math.max(w / 5, h / 5));
					// The 6-pixel inset leaves a visible gap between neighbouring rounded cells.
					g.fillRoundRect(0,0,w - 6, h - 6,arc, arc);
					g.setBackground(gray);
					g.setRenderingHints(generalHints);
					g.setFont(getFont());
					String s = subString[row + col * rows];
					if (s != null) {
						g.setColor(Color.BLACK);
						g.drawString(s, 10,  h - 10);
					}
					String ss = superString[row + col * rows];
					if (ss != null) {
						g.setColor(Color.BLACK);
						g.drawString(ss, 10,  10);
					}

					Depiction2D d = depictions[row + col * rows];
					if (d != null) {
						d.draw(g,w - 6,h - 6);
					}
					g.setTransform(transform);
				}
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			// Converts the click to a cell using the same cell size as paint, then picks the
			// example after lastSelected in that context's list. With examples A, B, C, successive
			// clicks give A, B, C, then null, then A again, because a match with lastSelected
			// clears the choice so the next entry is taken.
			int w = getWidth() / cols;
			int h = getHeight() / rows;
			int col = e.getX() / w;
			int row = e.getY() / h;
			AtomContext atomContext = contexts[row + col * rows];
			List<MoleculeAtom> list = examples.get(atomContext);
			// Contexts read from the resource or generated have no examples, and empty cells hold
			// a null context, so clicks on them do nothing.
			if (list == null) return;
			MoleculeAtom selected = null;
			
			int counter = 0;
			for (MoleculeAtom ma : list) {
				counter++;
				
				if (selected == null) {
					selected = ma;
					Logger.dev("Selected c:" + counter);
				}
				
				if (ma == lastSelected) {
					selected = null;
				}
			}

			// Recorded even when there is no subscriber, so the cycle advances on every click.
			lastSelected = selected;
			if (subscriber== null) {
				return;
			}

			subscriber.atomSelected(selected);

			Logger.dev("Selected:" + selected);

			List<BondType[]> permutations = atomContext.getPermutations();
			for (BondType[] bt: permutations) {
				Logger.dev("Permutations:" + Arrays.toString(bt));
			}
			Logger.dev(atomContext);
		}

		@Override
		public void mousePressed(MouseEvent e) {
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {

		}

		@Override
		public void mouseExited(MouseEvent e) {

		}
	}

	public List<AtomContextWithScore> findRankedCompatibleForElement(AtomContext context)
	{
		// Scores every compatible context, including one equal to the query, and counts a context
		// without a weight as 0. The result is sorted best first by AtomContextWithScore's order.
		List<AtomContext> acs = findCompatibleForElement(context, true);
		List<AtomContextWithScore>contextScores = new ArrayList<AtomContextWithScore>();
		for (AtomContext ac : acs) {
			double score = ac.getCompatibilityScore(context);
			Double d = weights.get(ac);
			contextScores.add(new AtomContextWithScore(score, d == null ? 0 : d, ac));
		}
		Collections.sort(contextScores);
		return contextScores;
	}

	/**
	 * This method finds the best compatible context for the given context.
	 * If no suitable context is found, the supplied context is returned when
	 * returnQueryIfNoHits is set, otherwise null.
	 */
	public AtomContext findBestCompatible(AtomContext context, boolean returnQueryIfNoHits)
	{
		// Keeps only the first entry of the ranked list, which is the highest score, with the
		// higher weight breaking ties.
		List<AtomContextWithScore> r = findRankedCompatibleForElement(context);
		AtomContext best = null;
		for (AtomContextWithScore acws : r) {
			if (best == null) {
				best = acws.getContext();
			}
		}
		if (best == null && returnQueryIfNoHits) {
		
			return context;
		}
		return best;
	}
	

	public List<AtomContextWithScore> findRankedCompatibleForElement(AtomContext context, BondType forcedBondType)
	{
		// Works like the single-argument version, but drops contexts whose score is not positive
		// (NaN included) and contexts that lack forcedBondType.
		List<AtomContext> acs = findCompatibleForElement(context, true);
		List<AtomContextWithScore>contextScores = new ArrayList<AtomContextWithScore>();
		for (AtomContext ac : acs) {
			double score = ac.getCompatibilityScore(context);
			
			if (!(score > 0) || !ac.hasBondType(forcedBondType)) continue;
			
			Double d = weights.get(ac);
			contextScores.add(new AtomContextWithScore(score, d == null ? 0 : d, ac));
		}
		Collections.sort(contextScores);
		return contextScores;
	}
}
