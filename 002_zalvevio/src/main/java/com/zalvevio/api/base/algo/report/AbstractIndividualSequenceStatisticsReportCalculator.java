/*
 * Base for per-sequence statistics reports: keeps the sequence, a NumberFormat for the default
 * locale and an ambiguity flag computed once at construction, and offers builders for report
 * elements (dinucleotide/dipeptide tables, feature-type counts, atom composition, a general info
 * table). Subclasses collect elements from these builders and pass the list to createReport. The
 * builders change nf's digit settings in place, so how a cell is formatted can depend on which
 * builder ran before. getSeqInfo is the one overridable builder.
 */
package com.zalvevio.api.base.algo.report;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.clc.algorithms.report.AbstractReportCalculator;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.chemistry.Atom;
import com.zalvevio.api.free.datatypes.bioinformatics.chemistry.PeriodicTable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class AbstractIndividualSequenceStatisticsReportCalculator extends AbstractReportCalculator {
  protected final ApplicationContext applicationContext;
  protected final Sequence seq;
  /**
   * Default JVM locale, so decimal and grouping separators in every table follow it.
   */
  protected final NumberFormat nf;
  /**
   * Set once in the constructor; decides whether tables include ambiguous-symbol rows and whether
   * the atom table gets an explanatory note.
   */
  protected final boolean hasAmbiguitySymbols;

  public AbstractIndividualSequenceStatisticsReportCalculator(ApplicationContext applicationContext, Sequence seq) throws InterruptedException {
    this.applicationContext = applicationContext;
    this.seq = seq;
    this.nf = NumberFormat.getInstance(Locale.getDefault());
    hasAmbiguitySymbols = SequenceTools.hasAmbiguities(seq);
  }

  protected final Report createReport(List<ReportElement> rel) throws
      InterruptedException {
    Report r = new SimpleReport(rel, "statistics_editor");
    return r;
  }

  /**
   * Square table over the base alphabet: the header is a corner label followed by one short name
   * per symbol, and row i holds symbol i then matrix row i, so a cell gives the pair (row symbol
   * first, column symbol second).
   */
  protected final ReportElement getDiCharFreqTable() {
    Alphabet alpha = seq.getAlphabet();
    String[] aaSymbols = new String[alpha.size() + 1];
    aaSymbols[0] = "1.pos\\2.pos";
    for (int i = 1; i < aaSymbols.length; i++) {
      aaSymbols[i] = alpha.getSymbol((byte)(i - 1)).getShortName();
    }
    double[][] diCharFreqs = SequenceTools.getDiCharacterFreq(seq);
    String[][] f = new String[aaSymbols.length - 1][aaSymbols.length];
    for (int i = 0; i < f.length; i++) {
      f[i][0] = aaSymbols[i + 1];
      for (int j = 1; j < f[i].length; j++) {
        // Uses nf as it stands, so the fraction digits are whatever the last builder to run left
        // set.
        f[i][j] = this.nf.format(diCharFreqs[i][j - 1]);
      }
    }
    ClcReportTableModel m = new ClcReportTableModel(aaSymbols, f);
    return new ReportTableElement(m);
  }



  /**
   * Same layout as getDiCharFreqTable but with raw integer counts, which do not depend on nf.
   */
  protected final ReportElement getDiCharTable() {
    Alphabet alpha = seq.getAlphabet();
    String[] aaSymbols = new String[alpha.size() + 1];
    aaSymbols[0] = "1.pos\\2.pos";
    for (int i = 1; i < aaSymbols.length; i++) {
      aaSymbols[i] = alpha.getSymbol((byte)(i - 1)).getShortName();
    }
    int[][] diCharCounts = SequenceTools.getDiCharacterCounts(seq);
    String[][] f = new String[aaSymbols.length - 1][aaSymbols.length];
    for (int i = 0; i < f.length; i++) {
      f[i][0] = aaSymbols[i + 1];
      for (int j = 1; j < f[i].length; j++) {
        f[i][j] = Integer.toString(diCharCounts[i][j - 1]);
      }
    }
    ClcReportTableModel m = new ClcReportTableModel(aaSymbols, f);
    return new ReportTableElement(m);
  }

  /**
   * With no features a text element is returned instead of a table; otherwise feature types are
   * listed in alphabetical order with their counts.
   */
  protected final ReportElement getFeatureList() {
    if(seq.getFeatureCount() == 0){
      return new ReportStringElement("There are no annotations.");
    }else{
      String[] colHeaders = new String[] {"Feature type", "Count"};
      List<String> ft = new ArrayList<String>(seq.getFeatureTypes());
      Collections.sort(ft);
      String[][] cts = new String[ft.size()][colHeaders.length];
      for (int i = 0; i < cts.length; i++){
        String aFt = ft.get(i);
        cts[i][0] = aFt;
        cts[i][1] = (Integer.toString(seq.getFeatureCount(aFt)));
      }
      ClcReportTableModel m = new ClcReportTableModel(colHeaders, cts);
      return new ReportTableElement(m);
    }
  }

  protected final MapOfCounts<String> getAtomComposition() {
    return SequenceTools.getSingleStrandedAtomComposition(this.seq);
  }

  /**
   * Frequency is each atom's count over the sum of all counts; e.g. C 6 and H 12 give a sum of 18
   * and frequencies 0.333 and 0.667.
   */
  protected final ReportElement getAtomCompositionReportElement(MapOfCounts<String> counts) {
    String[] acf = new String[] {"Atom", "Count", "Frequency"};
    List<Atom> atoms = new ArrayList(counts.asMap().size());
    double countsSum = 0;
    for (String s : counts.asMap().keySet()) {
      Atom a = PeriodicTable.getElement(s);
      atoms.add(a);
      countsSum += counts.get(s);
    }
    // Atoms are sorted by their natural order, and each count is looked up again by symbol, so
    // table order does not depend on map iteration order.
    Collections.sort(atoms);
    String[][] atomCompTable = new String[atoms.size()][3];
    for (int i = 0; i < atomCompTable.length; i++) {
      Atom a = atoms.get(i);
      int cnt = counts.get(a.getSymbol());
      atomCompTable[i][0] = a.getName() + " (" + a.getSymbol() + ")";
      this.nf.setParseIntegerOnly(true);
      this.nf.setMaximumFractionDigits(0);
      atomCompTable[i][1] = this.nf.format(cnt);
      this.nf.setParseIntegerOnly(false);
      this.nf.setMaximumFractionDigits(3);
      this.nf.setMinimumFractionDigits(3);
      atomCompTable[i][2] = this.nf.format(cnt / countsSum);
    }
    ClcReportTableModel atomComps = new ClcReportTableModel(acf, atomCompTable);
    // Ambiguous residues are left out of the atom counts, so in that case a note is placed above
    // the table.
    if (hasAmbiguitySymbols) {
      ReportCompositeElement res = new ReportCompositeElement();
      res.addReportElement(new ReportStringElement("Ambiguous residues are omitted in atom counts."));
      res.addReportElement(new ReportTableElement(atomComps));
      return res;
    }else return new ReportTableElement(atomComps);
  }

  /**
   * Eight-row two-column table; null organism, name, description or date shows "Not available",
   * and both single- and double-stranded weights are included.
   */
  protected ReportTableElement getSeqInfo(){
    String[] infoNames = new String[]{"Sequence type","Length","Organism","Name","Description","Modification Date","Weight (single-stranded)","Weight (double-stranded)"};
    String[] infoColumnHeaders = new String[]{"",""};
    String[] infoValues = new String[infoNames.length];
    infoValues[0] = seq.getAlphabet().getType();
    infoValues[1] = seq.getSizeDescription();
    if (seq.getLatinName() != null){
      infoValues[2] = seq.getLatinName();
    }else{
      infoValues[2] = "Not available";
    }
    if (seq.getName() != null){
      infoValues[3] = seq.getName();
    }else{
      infoValues[3] = "Not available";
    }
    if (seq.getDescription() != null){
      infoValues[4] = seq.getDescription();
    }else{
      infoValues[4] = "Not available";
    }
    if (seq.getModificationDate() != null){
      infoValues[5] = seq.getModificationDate();
    }else{
      infoValues[5] = "Not available";
    }
    infoValues[6] = SequenceStatisticsReportCalculatorTools.getSingleStrandedWeightString(nf,seq);
    infoValues[7] = SequenceStatisticsReportCalculatorTools.getDoubleStrandedWeightString(seq,nf);
    String[][] infoTable = new String[infoNames.length][infoColumnHeaders.length];
    for (int i = 0; i < infoTable.length; i++) {
      infoTable[i][0] = infoNames[i];
      infoTable[i][1] = infoValues[i];
    }
    ClcReportTableModel infoTableModel = new ClcReportTableModel(infoColumnHeaders,infoTable);
    return new ReportTableElement(infoTableModel);
  }

}
