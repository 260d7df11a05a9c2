/*
 * Builds the protein-specific parts of a per-sequence statistics report: an info table with
 * weight, isoelectric point and aliphatic index, extinction coefficients, N-terminal half-life,
 * charge and hydrophobicity counts, a per-residue distribution table and a histogram plot. Each
 * getter reads the inherited sequence and returns a new table or graphics element. The
 * residue-count methods each run a fresh DistributionCalculator and merge synonyms before reading
 * counts, so every count array is in alphabet index order. All numbers go through the inherited
 * NumberFormat, whose digit settings each method overwrites, so a method must set every setting it
 * relies on. The two constructor flags decide whether a background-frequency column and a
 * background plot series are added.
 */
package com.zalvevio.api.base.algo.report;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.DistributionCalculator;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.chemistry.HalfLife;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

public abstract class AbstractIndividualProteinSequenceStatisticsReportCalculator extends AbstractIndividualSequenceStatisticsReportCalculator{
  /**
   * When true, getDistributionTable adds a fourth column and getBackgroundDist adds a second data
   * series taken from backgroundDist.
   */
  protected final boolean useBackgroundDist;
  /**
   * Key passed to AminoAcidBackgroundDistributions.getDistribution; also reused verbatim as the
   * column header suffix, the plot series label and a history parameter.
   */
  protected final String backgroundDist;

  public AbstractIndividualProteinSequenceStatisticsReportCalculator(ApplicationContext applicationContext, ProteinSequence seq, boolean useBackgroundDist, String backgroundDist) throws
      InterruptedException {
    super(applicationContext, seq);
    this.useBackgroundDist = useBackgroundDist;
    this.backgroundDist = backgroundDist;
  }

  /**
   * Overrides the base info table: the first six rows are the same, with "Not available" for null
   * metadata, and the double-stranded weight row is replaced by isoelectric point and aliphatic
   * index; the casts need the sequence passed to the constructor to be a ProteinSequence.
   */
  protected final ReportTableElement getSeqInfo(){
    String[] infoNames = new String[]{"Sequence type","Length","Organism","Name","Description","Modification Date","Weight","Isoelectric point","Aliphatic index"};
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
    infoValues[7] = ProteinSequenceStatisticsReportCalculatorTools.getSimpleIsoElectric(nf, (ProteinSequence) seq);
    infoValues[8] = ProteinSequenceStatisticsReportCalculatorTools.getSimpleAliphaticIndexComposition(nf, (ProteinSequence) seq);
    // Row i pairs infoNames[i] with infoValues[i], so both arrays must keep the same order and
    // length.
    String[][] infoTable = new String[infoNames.length][infoColumnHeaders.length];
    for (int i = 0; i < infoTable.length; i++) {
      infoTable[i][0] = infoNames[i];
      infoTable[i][1] = infoValues[i];
    }
    ClcReportTableModel infoTableModel = new ClcReportTableModel(infoColumnHeaders,infoTable);
    return new ReportTableElement(infoTableModel);
  }

  /**
   * Two rows, non-reduced and reduced: the coefficient is a weighted sum of residue counts at
   * fixed alphabet indices, and the 0.1% absorption is that sum divided by the single-stranded
   * mass.
   */
  protected final ReportTableElement getExtinctionCoeff(){
    Alphabet alpha0 = seq.getAlphabet();
    DistributionCalculator dc = new DistributionCalculator(alpha0);
    dc.addSymbols(seq);
    dc.synonimize();
    double[] dist = dc.getCounts();
    double monoIsotopicMass = SequenceTools.getSingleStrandedMass(seq);
    // Example: counts 2, 1 and 4 at indices 19, 18 and 1 give 2*1280 + 1*5690 + 4/2*120 = 8490;
    // the reduced value drops the index-1 term and gives 8250.
    double extinctionCoeff = dist[19]*1280 + dist[18]*5690 + dist[1]/2*120;
    double redExtinctionCoeff = dist[19]*1280 + dist[18]*5690 ;
    // Lowering the maximum to 0 also lowers NumberFormat's minimum fraction digits to 0, clearing
    // the 3 other methods leave behind, so the coefficients print as whole numbers.
    nf.setMaximumFractionDigits(0);
    String[] extinction280OD = new String[] {nf.format(extinctionCoeff),nf.format(redExtinctionCoeff)};
    nf.setMaximumFractionDigits(3);
    String[] extinctionCoeffString = new String[] {nf.format(extinctionCoeff/monoIsotopicMass),nf.format(redExtinctionCoeff/monoIsotopicMass)};
    // Counts are non-negative, so the reduced sum never exceeds the non-reduced one; a zero
    // non-reduced sum therefore means both rows get the text messages instead of numbers.
    if (!(extinctionCoeff > 0)){
      for (int i = 0; i < extinctionCoeffString.length; i++) {
        extinction280OD[i] = "No Trp, Tyr or Cys in protein";
        extinctionCoeffString[i] = "not visible by UV spectrophotometry";
      }
    }
    String[] headers = new String[]{"Conditions","Extinction coefficient at 280nm","Absorption at 280nm 0.1% (=1 g/l)"};
    String[] conditions = new String[] {"Non-reduced cysteines","Reduced cysteines"};
    String[][] extinctionCoeffs = new String[conditions.length][headers.length];
    for (int i = 0; i < extinctionCoeffs.length; i++) {
      extinctionCoeffs[i][0] = conditions[i];
      extinctionCoeffs[i][1] = extinction280OD[i];
      extinctionCoeffs[i][2] = extinctionCoeffString[i];
    }
    if (!(extinctionCoeff > 0)){
      for (int i = 0; i < extinctionCoeffString.length; i++){
        extinction280OD[i] = "No Trp, Tyr or Cys in protein";
        extinctionCoeffString[i] = "not visible by UV spectrophotometry";
      }

    }
    ClcReportTableModel extinctionModel = new ClcReportTableModel(headers,extinctionCoeffs);
    return new ReportTableElement(extinctionModel);
  }

  /**
   * Looks up half-lives for the residue at position 0 only, using the "half-life" annotation
   * attached to the alphabet.
   */
  protected final ReportTableElement getHalfLife(){
    Alphabet halfAlpha = seq.getAlphabet();
    byte firstByte = seq.getResidueIndexAt(0);
    Symbol firsts = halfAlpha.getSymbol(firstByte);
    String[] halfLifeColumns = new String[]{"N-terminal aa","Half-life mammals","Half-life yeast","Half-life E.Coli"};
    HalfLife h;
    // Indices at or above alpha.size() are ambiguity symbols, which have no half-life entry, so a
    // HalfLife holding the same message for all three organisms is used instead.
    if(firstByte>=halfAlpha.size()){
      String s = "Ambiguity at N-terminal";
      h = new HalfLife(s,s,s);
    }else{
      // Following synonyms lets a symbol that is a synonym of another residue report that
      // residue's half-life.
      h = (HalfLife) AlphabetTools.getResidueAnnotationFollowSynonyms(halfAlpha,(ArrayAnnotationData) halfAlpha.getAnnotation("half-life"),"halfLife",firstByte);
    }
    String[][] halfLifeString = new String[1][4];
    halfLifeString[0] = new String[]{firsts.getLongName(),h.getMammalianValue(),h.getYeastValue(),h.getColiValue()};


    ClcReportTableModel halfLifemodel = new ClcReportTableModel(halfLifeColumns,halfLifeString);
    return new ReportTableElement(halfLifemodel);
  }

  /**
   * Counts from getCharged are read by position 0, 1, 2 in the order of chargeTypes; frequency is
   * count over sequence length, e.g. 12 of 200 residues gives 0.060.
   */
  protected final ReportTableElement getChargedCount(){
    String[] headers = new String[]{"Charge Type","Count","Frequency"};
    String[] chargeTypes = new String[]{"Negatively Charged (D & E)","Positively Charged (R & K)","Other"};
    double[] chargeTypesCount = ProteinSequenceStatisticsReportCalculatorTools.getCharged((ProteinSequence) seq);
    String[][] chargeTypeContent = new String[chargeTypes.length][headers.length];
    nf.setParseIntegerOnly(true);
    nf.setMaximumFractionDigits(0);
    for (int i = 0; i < chargeTypeContent[0].length; i++) {
      chargeTypeContent[i][0] = chargeTypes[i];
      // The frequency step leaves the minimum at 3 digits, so the maximum is set to 0 again on
      // every pass; that also drops the minimum to 0 and the count prints without decimals.
      nf.setParseIntegerOnly(true);
      nf.setMaximumFractionDigits(0);
      chargeTypeContent[i][1] = nf.format(chargeTypesCount[i]);
      nf.setParseIntegerOnly(false);
      nf.setMaximumFractionDigits(3);
      nf.setMinimumFractionDigits(3);
      chargeTypeContent[i][2] = nf.format(chargeTypesCount[i]/seq.getLength());
    }
    ClcReportTableModel chargeTypeModel = new ClcReportTableModel(headers,chargeTypeContent);
    return new ReportTableElement(chargeTypeModel);
  }

  /**
   * Same count/frequency layout as getChargedCount, with getPolarityCount positions matched to the
   * three polarityTypes rows.
   */
  protected final ReportTableElement getHydroCount(){
    String[] polarityTypes = new String[]{"Hydrophobic (A,F,G,I,L,M,P,V,W)" ,"Hydrophilic (C,N,Q,S,T,Y)","Other"};
    String[] polarityColumns = new String[]{"Hydrophobicity","Count","Frequency"};
    double[] polarityCount = SequenceTools.getPolarityCount(this.seq);
    int seqLength = seq.getLength();
    String[][] polarityTable = new String[polarityTypes.length][polarityColumns.length];
    for (int i = 0; i < polarityTable.length; i++) {
      polarityTable[i][0] = polarityTypes[i];
      nf.setParseIntegerOnly(true);
      nf.setMaximumFractionDigits(0);
      polarityTable[i][1] = nf.format(polarityCount[i]);
      nf.setParseIntegerOnly(false);
      nf.setMaximumFractionDigits(3);
      nf.setMinimumFractionDigits(3);
      polarityTable[i][2] = nf.format(polarityCount[i]/seqLength);
    }
    ClcReportTableModel polarityModel = new ClcReportTableModel(polarityColumns, polarityTable);

    return new ReportTableElement(polarityModel);
  }

  /**
   * One row per alphabet symbol in index order, with count, frequency over sequence length and,
   * when enabled, the background frequency for the same index.
   */
  protected final ReportTableElement getDistributionTable(){
    Alphabet alpha = seq.getAlphabet();
    double[] backDist = AminoAcidBackgroundDistributions.getDistribution(backgroundDist);
    String[] distWithBackground = new String[]{"Amino acid","Count","Frequency","Freq. in " + backgroundDist};
    String[] distWithoutBackground = new String[]{"Amino acid","Count","Frequency"};
    String[] distTableColumns;
    if(useBackgroundDist){
      distTableColumns = distWithBackground;
    }else{
      distTableColumns = distWithoutBackground;
    }
    Symbol[] aaSymbols;
    // With ambiguity symbols present, rows run up to sizeWithAmbiguous so ambiguous codes get
    // their own rows; otherwise only the base alphabet is listed.
    if(hasAmbiguitySymbols){
      aaSymbols = new Symbol[alpha.sizeWithAmbiguous()];
    }else{
      aaSymbols = new Symbol[alpha.size()];
    }
    for(int i=0; i<aaSymbols.length; i++){
      aaSymbols[i] = alpha.getSymbol((byte) i);
    }
    String[][] distTable = new String[aaSymbols.length][distTableColumns.length];
    DistributionCalculator dc = new DistributionCalculator(alpha);
    dc.addSymbols(seq);
    dc.synonimize();
    double[] dist = dc.getCounts();
    for (int i = 0; i < distTable.length; i++) {
      distTable[i][0] = aaSymbols[i].getLongName() + " (" + aaSymbols[i].getCharName() + ")";
      nf.setParseIntegerOnly(true);
      nf.setMaximumFractionDigits(0);
      distTable[i][1] = nf.format(dist[i]);
      nf.setParseIntegerOnly(false);
      nf.setMaximumFractionDigits(3);
      nf.setMinimumFractionDigits(3);
      distTable[i][2] = nf.format(dist[i]/seq.getLength());
      if(useBackgroundDist){
        // Without ambiguity symbols every row index is used directly; with them, rows past the end
        // of the background array show 0.000.
        if(!hasAmbiguitySymbols || i< backDist.length){
          // Background values are divided by 100, so they are stored as percentages; e.g. 7.5 is
          // shown as 0.075 next to the frequency column.
          distTable[i][3] = nf.format(backDist[i]/100);
        }else{
          distTable[i][3] = nf.format(0.0);
        }

      }
    }
    ClcReportTableModel distModel = new ClcReportTableModel(distTableColumns,distTable);
    return new ReportTableElement(distModel);
  }

  /**
   * Builds a histogram plot of the residue percentages, optionally with the background series, and
   * records the sequence name and background choice in a history entry.
   */
  protected final ReportGraphicsElement getBackgroundDist(){
    HistoryEntry he = new HistoryEntry("Plot of amino acid distribution",applicationContext);
    ClcObject[] descClcObject = new ClcObject[]{seq};
    String statistic = "";
    boolean firstTime = true;
    // Joins object names with " | "; with the single sequence in the array the result is just its
    // name.
    for(int i = 0; i < descClcObject.length; i++){
      if(!firstTime){
        statistic += " | ";
      }
      firstTime = false;
      statistic += descClcObject[i].getName();
    }
    he.addParameterEntry("Statistic of sequences", statistic);
    if(this.useBackgroundDist){
      he.addParameterEntry("Background distribution", this.backgroundDist);
    }
    FunctionPlotImpl plot = new FunctionPlotImpl(seq.getName());
    // Every plot change below is made between startNoUndoBlock and endNoUndoBlock, and the block
    // is closed before the plot is wrapped in the report element.
    plot.startNoUndoBlock();
    plot.setName("Amino acid distribution of " + seq.getName());
    plot.addHistory(he);
    addDistributionData(plot);
    if(useBackgroundDist){
      addBackgroundDistribution(seq.getAlphabet(), plot);
    }
    plot.setHistogram(true);
    plot.addHistory(he);
    plot.endNoUndoBlock();
    return new ReportGraphicsElement(plot);
  }

  /**
   * Labels cover only alpha.size() base symbols; the background values are added unscaled as
   * percentages, the same scale addDistributionData produces.
   */
  protected final void addBackgroundDistribution(Alphabet alpha, FunctionPlotImpl plot) {
    String set = backgroundDist;
    String[] symbols = new String[alpha.size()];
    for(byte i = 0; i<alpha.size(); i++){
      symbols[i] = alpha.getSymbol(i).getShortName();
    }
    double[] background = AminoAcidBackgroundDistributions.getDistribution(backgroundDist);
    plot.addData(new AssociativeDataSeries(set,"Amino Acid","Percentage",0.0,1.0,background,symbols,null));
  }

  /**
   * Adds one series of per-symbol percentages of the sequence, labelled with symbol short names,
   * including ambiguous symbols when the sequence has any.
   */
  protected final void addDistributionData(FunctionPlot fp) {
    String set = seq.getName();
    Alphabet alpha = seq.getAlphabet();
    DistributionCalculator dc = new DistributionCalculator(seq.getAlphabet());
    dc.addSymbols(seq);
    dc.synonimize();
    double[] dist = dc.getCounts();
    String[] symbols;
    double[] percentages;
    if(hasAmbiguitySymbols){
      symbols = new String[alpha.sizeWithAmbiguous()];
      percentages = new double[alpha.sizeWithAmbiguous()];
    }else{
      symbols = new String[alpha.size()];
      percentages = new double[alpha.size()];
    }


    for(byte i = 0; i<symbols.length; i++){
      symbols[i] = alpha.getSymbol(i).getShortName();
      // Percentage is 100 * count / length, e.g. 5 of 50 residues gives 10.0.
      percentages[i] = 100* dist[i]/seq.getLength();
    }
    fp.addData(new AssociativeDataSeries(set,"Amino Acid","Percentage",0.0,1.0,percentages,symbols,null));
  }
}
