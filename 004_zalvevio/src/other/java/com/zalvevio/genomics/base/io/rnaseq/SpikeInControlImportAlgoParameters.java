/*
 * Declares the settings for spike-in import: an import-type choice defaulting to ERCC, one
 * optional TSV file and two optional ERCC files, each in its own parameter group. The custom key
 * checker decides, per type, which files must be present. It pre-reads those files to check
 * tab-separated column counts and posts problems to the validation handler. It also disables the
 * keys of the group that does not match the chosen type. The import algorithm reads key values
 * directly through the public fields.
 */
package com.zalvevio.genomics.base.io.rnaseq;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.StringTools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Parameter object for the spike-in import algorithm.
 */
public final class SpikeInControlImportAlgoParameters extends AlgoParametersInterpreter {
  /**
   * HTML help text shared by the TSV enum constant and the file selector; both use the same
   * instructions with a different bold lead sentence.
   */
  private static final String TSV_DESCRIPTION = generateTsvDescription(
      "Import a tab-separated file (.tsv, .txt) of spike-in data.");
  private static final String TSV_FILE_SELECTOR_DESCRIPTION = generateTsvDescription(
      "Select a tab-separated file (.tsv, .txt) of spike-in data.");

  /**
   * Holds the four keys in the order given in the constructor; default resetting and both key
   * listings go through it.
   */
  public final KeyContainer keys;

  public final ParameterGroup step = ParameterGroup.topLevel("input", "Select spike-in type");

  /**
   * The three groups are children of the single top-level step; isEnabled compares key groups
   * against tsvGroup and erccGroup.
   */
  public final ParameterGroup settings = ParameterGroup.childOf(step, "Input Settings");
  public final ParameterGroup tsvGroup = ParameterGroup.childOf(step, "Custom Input Selection");
  public final ParameterGroup erccGroup = ParameterGroup.childOf(step, "ERCC Input Selection");

  /**
   * Mandatory, unlike the file keys; its value decides both which files validate checks and which
   * group is enabled.
   */
  public final EnumKey<ImportType> importSettings = Keys.newEnumKey(this, "import-settings", ImportType.class)
      .mandatory()
      .withOptionKey("import-type")
      .labelled("Import settings")
      .inGroup(settings)
      .defaultsTo(ImportType.ERCC)
      .done();

  /**
   * All file keys are optional and default to null; whether a file is required depends on the
   * import type and is enforced in validate, not here.
   */
  public final FileKey tsvFile = Keys.newFileKey(this, "tsv")
      .defaultsToNull()
      .labelled("Tab-separated values file")
      .optional()
      .inGroup(tsvGroup)
      .filter(new ClcFileFilter(new String[] { "txt", "tsv" }, "Tab Separated Values file (tsv, txt)"))
      .withMultiplicity(0, 1)
      .withOptionKey("tsv-file")
      .describedAs(TSV_FILE_SELECTOR_DESCRIPTION)
      .done();

  public final FileKey erccAnnotationFile = Keys.newFileKey(this, "ercc-annotation")
      .defaultsToNull()
      .labelled("ERCC controls annotation")
      .optional()
      .inGroup(erccGroup)
      .filter(new ClcFileFilter(new String[] { "txt" }, "Thermo Fisher ERCC Sequences and Annotations file (txt)"))
      .withMultiplicity(0, 1)
      .withOptionKey("ercc-sequences")
      .describedAs(
          "Thermo Fisher ERCC annotation file containing the sequences and annotations. The file has the following headers: ERCC_ID, GenBank, 5prime_assay, 3prime_assay, Sequence")
      .done();

  public final FileKey erccConcentrationFile = Keys.newFileKey(this, "ercc-concentrations")
      .defaultsToNull()
      .labelled("ERCC controls analysis")
      .optional()
      .inGroup(erccGroup)
      .filter(new ClcFileFilter(new String[] { "txt" }, "Thermo Fisher ERCC Concentrations file (txt)"))
      .withMultiplicity(0, 1)
      .withOptionKey("ercc-concentration")
      .describedAs(
          "Thermo Fisher ERCC concentrations file containing the concentrations of the spike-ins in the various mixes. The files are available at the Thermo Fisher website. The file has the following headers: Re-sort ID, ERCC ID, subgroup, concentration in Mix 1 (attomoles/ul), concentration in Mix 2 (attomoles/ul), expected fold-change ratio, log2(Mix 1/Mix 2)")
      .done();

  public SpikeInControlImportAlgoParameters(AlgoParameters parameters) {
    super(parameters);
    // Field initializers run before this body, so all four keys already exist when the container
    // is built.
    this.keys = new KeyContainer(new Key[] { importSettings, tsvFile, erccConcentrationFile, erccAnnotationFile });
  }

  @Override
  public void setToDefault() {
    keys.setToDefault();
  }

  @Override
  public KeyChecker createKeyChecker(ApplicationContext context) {
    KeyChecker superKeyChecker = super.createKeyChecker(context);
    return new CachingKeyChecker(getAlgoParameters()) {
      // Captured at the start of each validate call so countColumns and checkColumnCount can post
      // errors without taking it as an argument.
      private ParameterValidationHandler validationHandler;

      @Override
      public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input,
          ParameterValidationHandler validationHandler, Activity activity) throws InterruptedException {
        boolean tsvSelected = tsvFile.get() != null;

        this.validationHandler = validationHandler;
        // For ERCC, a missing annotation file stops validation at once, so the concentration file
        // is not examined until the annotation file is set. Annotation rows must have five
        // tab-separated columns.
        if (importSettings.get().equals(ImportType.ERCC)) {
          if (erccAnnotationFile.get() == null) {
            validationHandler.postMissingParameter(erccAnnotationFile);
            return;
          } else {
            // Header: "ERCC_ID GenBank 5prime_assay 3prime_assay Sequence"
            final int columnsPerLine = 5;
            checkColumnCount(erccAnnotationFile, columnsPerLine, "\t");
          }

          // Concentration rows need seven columns; this branch then returns without calling the
          // parent checker.
          if (erccConcentrationFile.get() == null) {
            validationHandler.postMissingParameter(erccConcentrationFile);
          } else {
            // Header: "Re-sort ID ERCC ID subgroup concentration in Mix 1 (attomoles/ul)
            // concentration in Mix 2 (attomoles/ul) expected fold-change ratio
            // log2(Mix 1/Mix 2)"
            final int columnsPerLine = 7;
            checkColumnCount(erccConcentrationFile, columnsPerLine, "\t");
          }
          return;
        } else if (importSettings.get().equals(ImportType.TSV)) {
          // For TSV the first line sets the expected count for every later row; fewer than three
          // columns is reported, but the row check still runs. E.g. a header name, seq, mix1, mix2
          // gives 4, and any later row with 3 columns is flagged.
          if (!tsvSelected) {
            validationHandler.postMissingParameter(tsvFile);
            return;
          } else {
            int columnsPerLine = countColumns(tsvFile, "\t");
            if (columnsPerLine < 3) {
              validationHandler.postInvalidParameter(
                  "must contain at least one name, one sequence and one concentration per row.",
                  tsvFile);
            }
            checkColumnCount(tsvFile, columnsPerLine, "\t");
          }
        }
        // Reached for TSV with a file set and for any other type; the ERCC branch never gets here.
        superKeyChecker.validate(keys, input, validationHandler, activity);
      }

      /**
       * Count the columns in the first line of a file. Returns 0 for an empty file
       * or when the file cannot be read.
       * 
       * @param keyOfFileToCheck The key of the file being checked
       * @param separator        String used to separate columns
       */
      private int countColumns(FileKey keyOfFileToCheck, String separator) {
        // Reads the whole file into memory to use only its first line. String.split drops trailing
        // empty fields, so a line of a, b and two trailing tabs counts as 2. An IOException posts
        // a could-not-be-verified error before returning 0.
        File file = keyOfFileToCheck.getFile();
        try {
          List<String> content = Files.readAllLines(file.toPath());
          if (content.isEmpty()) {
            return 0;
          }
          return content.get(0).split(separator).length;
        } catch (IOException e) {
          validationHandler.postInvalidParameter("could not be verified", keyOfFileToCheck);
          return 0;
        }
      }

      /**
       * Check a file such that number of columns is equal to expected on every line
       * after the first
       * 
       * @param keyOfFileToCheck The key of the file being checked
       * @param expected         Number of columns expected in the file
       * @param separator        String used to separate columns
       */
      private void checkColumnCount(FileKey keyOfFileToCheck, int expected, String separator) {
        File file = keyOfFileToCheck.getFile();
        // Starts true, so if reading fails both the could-not-be-verified and the malformed
        // messages are posted.
        boolean wrongFormat = true;
        try {
          // The first line is treated as a header and not counted. A line made only of tabs splits
          // to zero fields and is ignored; findAny stops at the first mismatch.
          wrongFormat = Files.lines(file.toPath())
              .skip(1)
              .mapToInt(s -> s.split(separator).length)
              .filter(value -> value != expected && value != 0) // Ignore rows that split into no columns
              .findAny()
              .isPresent();
        } catch (IOException e) {
          validationHandler.postInvalidParameter("could not be verified", keyOfFileToCheck);
        }

        if (wrongFormat) {
          validationHandler.postInvalidParameter(
              "is malformed. All rows are expected to contain " + StringTools.getCountString(expected, "column")
                  + ".",
              keyOfFileToCheck);
        }
      }

      @Override
      public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
        ImportType importType = importSettings.get();

        // Keys in the other import type's group are disabled; e.g. with ERCC chosen the TSV file
        // key is off. Everything else defers to the parent checker.
        if ((importType.equals(ImportType.ERCC) && key.getGroup().equals(tsvGroup))) {
          return false;
        } else if (importType.equals(ImportType.TSV) && key.getGroup().equals(erccGroup)) {
          return false;
        }
        return superKeyChecker.isEnabled(key, input, activity);
      }
    };
  }

  /**
   * Key names, as opposed to getKeyObjects, which returns the key instances.
   */
  public Set<String> getKeys() {
    return keys.getKeySet();
  }

  @Override
  public Collection<Key<?>> getKeyObjects() {
    return keys.getKeys();
  }

  public String getClassKey() {
    return "SpikeInControlImportAlgoParameters";
  }

  /**
   * Puts the given lead sentence in bold and appends fixed instructions on the column layout:
   * name, sequence, then one or more concentration columns written without thousands separators.
   */
  private final static String generateTsvDescription(String message) {
    StringBuilder buh = new StringBuilder("<html>");
    buh.append("<b>");
    buh.append(message);
    buh.append("</b>");
    buh.append("The first column should contain the sequence name, the second column the ");
    buh.append("nucleotide sequence, and the third and consecutive columns the concentrations");
    buh.append(" of the spike-in measured in attomoles/\u03BCL. Multiple concentrations can be given to denote ");
    buh.append("several mixes produced from the same sequences. <b>Note</b> Concentrations must not contain commas");
    buh.append(" e.g. write 15000 rather than 15,000.");
    buh.append("</html>");
    return buh.toString();
  }

  /**
   * Each constant carries a display label and an HTML description, returned by getName and
   * getDescription.
   */
  public enum ImportType implements Named, Described {
    TSV("Custom", TSV_DESCRIPTION),
    ERCC("ERCC",
        "<html><b>Import ERCC spike-ins from Thermo Fisher.</b> The relevant files are available on the Thermo Fisher website.</html>"),
    ;

    private String label;
    private String descr;

    private ImportType(String label, String description) {
      this.label = label;
      this.descr = description;
    }

    @Override
    public final String getDescription() {
      return descr;
    }

    @Override
    public final String getName() {
      return label;
    }

  }

}
