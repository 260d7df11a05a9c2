/*
 * Collects the settings of the signature-finding step: thresholds on p-value, variant length,
 * mismatches, read support, consensus coverage and quality score, the analysis type, whether
 * broken pairs are skipped, and five switches choosing which outputs are made. Each key is built
 * with the Keys fluent builder, given an option name, default and label, and finished with done().
 * The output switches join the shared output-options group, two read filters join a top-level
 * significance group, and the rest carry no group. All thirteen keys are listed in one
 * KeyContainer that answers reset and key queries, so any new key must be added there too.
 */
package com.zalvevio.api.base.algo.structuralvariation.interpreter;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ByteKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

public class SignatureFinderInterpreter extends AlgoParametersInterpreter {

  public static final String ID = "StructuralVariantDetectionInterpreter";
  /**
   * Only maxNumberMismatches and minNumberOfReads are placed in this group; pValue and minLength
   * are built without inGroup.
   */
  private final ParameterGroup significance = ParameterGroup.topLevel("significance", "Significance of breakpoints");
  /**
   * Default 0.0001 within 0.0..1.0, with the lower-bound flag false, as in the coverage
   * interpreter's p-value key.
   */
  public final DoubleKey pValue = Keys.newDoubleKey(this, "pValue")
          .withOptionKey("pvalue")
          .defaultsTo(0.0001)
          .minMax(0.0, false, 1.0, true)
          .labelled("P-Value threshold")
          .describedAs("Threshold for calling significance in the Binomial distribution of unaligned end reads.")
          .done();

  public final IntegerKey minLength = Keys.newIntegerKey(this, "minSize")
          .withOptionKey("min-length")
          .defaultsTo(50)
          .minMax(0, null)
          .labelled("Minimum length")
          .describedAs("Minimum length of structural variant")
          .done();

  /**
   * Default 3; the only bound set is a lower one of 0, since the upper argument is null.
   */
  public final IntegerKey maxNumberMismatches = Keys.newIntegerKey(this, "maxMismatch")
          .withOptionKey("max-mismatch")
          .defaultsTo(3)
          .minMax(0, null)
          .labelled("Maximum number of mismatches")
          .describedAs("When examining positions for excess of unaligned ends, only reads mapped with this or fewer mismatches will be considered.")
          .inGroup(significance)
          .done();

  /**
   * Default 1 while the lower bound is 0, so the required read support can be lowered below the
   * default to zero.
   */
  public IntegerKey minNumberOfReads = Keys.newIntegerKey(this, "minReads")
          .withOptionKey("min-reads")
          .defaultsTo(1)
          .minMax(0, null)
          .labelled("Minimum number of reads")
          .describedAs("Mininum number of reads supporting this variant, before the variant will be reported.")
          .inGroup(significance)
          .done();


  /**
   * Values SV and COVERAGE; the analysisType key below defaults to SV.
   */
  public enum AnalysisType {
    SV, COVERAGE
  }

  public final EnumKey<AnalysisType> analysisType = Keys.newEnumKey(this, "anlysisType", AnalysisType.class)
          .withOptionKey("analysis-type")
          .defaultsTo(AnalysisType.SV)
          .labelled("Analysis type")
          .describedAs("Analysis type")
          .done();

  public final BooleanKey ignoreBrokenPairs = Keys.newBooleanKey(this, "ignoreBrokenPairs")
          .withOptionKey("broken-pairs")
          .defaultsTo(true)
          .describedAs("When selected, broken pair reads will be ignored.")
          .labelled("Ignore broken pairs")
          .done();

  /**
   * Here minMax is called before defaultsTo, the reverse of most keys; its flags are true for 0.0
   * and false for 1.0, and the default 0.0 sits on the lower bound.
   */
  public DoubleKey minConsensusCoverage = Keys.newDoubleKey(this, "minConsensusCoverage")
          .withOptionKey("min-consensus-coverage")
          .minMax(0.0, true, 1.0, false)
          .defaultsTo(0.0)
          .labelled("Minimum consensus coverage")
          .describedAs("Ignore bases when percentage coverage drops below threshold")
          .done();
  /**
   * The byte casts are needed because the literals are int; the range is 0..64 and the default 0
   * sits on the lower bound.
   */
  public ByteKey minQScore = Keys.newByteKey(this, "minQScore")
          .withOptionKey("min-qscore")
          .minMax((byte) 0, (byte) 64)
          .defaultsTo((byte) 0)
          .labelled("Minimum quality score")
          .describedAs("Ignore bases with Q-score below threshold")
          .done();

  public final BooleanKey report = Keys.newBooleanKey(this, "report")
          .withOptionKey("report")
          .defaultsTo(true)
          .labelled("Create report")
          .describedAs("Create report")
          .inGroup(ParameterGroup.OUTPUT_OPTIONS)
          .done();

  public final BooleanKey signatures = Keys.newBooleanKey(this, "signature")
          .withOptionKey("signatures")
          .defaultsTo(true)
          .labelled("Create signatures")
          .describedAs("Create signatures")
          .inGroup(ParameterGroup.OUTPUT_OPTIONS)
          .done();

  public BooleanKey indel = Keys.newBooleanKey(this, "indels")
          .withOptionKey("indel")
          .defaultsTo(true)
          .labelled("Create InDel variants")
          .describedAs("Create InDel variants")
          .inGroup(ParameterGroup.OUTPUT_OPTIONS)
          .done();

  /**
   * Defaults to true, unlike interVariant below, which defaults to false, so interchromosomal
   * output stays off unless the "interchromosomal" option is set.
   */
  public BooleanKey structVariant = Keys.newBooleanKey(this, "structVariants")
          .withOptionKey("variants")
          .defaultsTo(true)
          .labelled("Create structural variations")
          .describedAs("Create interchromosomal variations")
          .inGroup(ParameterGroup.OUTPUT_OPTIONS)
          .done();

  public BooleanKey interVariant = Keys.newBooleanKey(this, "interVariants")
          .withOptionKey("interchromosomal")
          .defaultsTo(false)
          .labelled("Create interchromosomal variations")
          .describedAs("Create interchromosomal variations")
          .inGroup(ParameterGroup.OUTPUT_OPTIONS)
      .done();


  /**
   * Placed after all keys since field initializers run in order; its listing order differs from
   * the declaration order but still names each of the thirteen keys.
   */
  private final KeyContainer container = new KeyContainer(
          pValue,
          maxNumberMismatches,
          ignoreBrokenPairs,
          minConsensusCoverage,
          minQScore,
          minLength,
          analysisType,
          report,
          signatures,
          indel,
          interVariant,
          structVariant,
          minNumberOfReads
  );

  public SignatureFinderInterpreter(AlgoParameters parameters) {
    super(parameters);
  }

  @Override
  public void setToDefault() {
    // Delegates to the container, so only keys listed in it are reset.
    container.setToDefault();
  }

  public Set<String> getKeys() {
    return container.getKeySet();
  }

  @Override
  public Collection<Key<?>> getKeyObjects() {
    return container.getKeys();
  }

  public String getClassKey() {
    return ID;
  }

}
