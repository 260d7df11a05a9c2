/*
 * Base class for algorithms that rename named objects. getNewName reads the rename mode from the
 * interpreter a subclass supplies through getInterpreter and dispatches to one of four private
 * strategies. Adding text, partial replacement and full replacement pass their patterns through
 * the subclass's getNameByPattern, whereas removal only cuts characters from the existing name.
 * checkParametersAndInput runs the inherited checks and then the interdependency validation,
 * reporting both into the same problems target.
 */
package com.zalvevio.main.base.algo.rename;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.clc.algorithm.parameter.ProblemsTargetAsParameterValidationHandler;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;

import org.apache.commons.lang3.StringUtils;

/**
 * An abstract base class for rename algos on CLC objects that are {@link Named}
 *
 * @param <T> the type of object to rename
 */
public abstract class AbstractRenameAlgo<T extends Named> extends Algo implements DefaultPermissionController {
  public AbstractRenameAlgo(ApplicationContext applicationContext) {
    super(applicationContext);
  }

  /**
   * Called to retrieve an interpreter for the algo
   *
   * @param parameters the actual set of algo parameters
   * @return the parameters wrapped in an interpreter
   */
  @Override
  protected abstract AbstractRenameParameters getInterpreter(AlgoParameters parameters);

  @Override
  public void checkParametersAndInput(Target<String> problems) {
    super.checkParametersAndInput(problems);
    AbstractRenameParameters params = getInterpreter(getParameters());
    ProblemsTargetAsParameterValidationHandler validatorHandler =
        new ProblemsTargetAsParameterValidationHandler(problems);
    // Interdependency failures are written into problems through the handler, alongside anything
    // the inherited checks already added.
    params.validateInterdependencies(validatorHandler, getApplicationContext());
  }

  protected String getNewName(T object, AbstractRenameParameters params, GenerateNameContext ctx)
      throws AlgoWarningException {
    AbstractRenameParameters.RenameMode renameMode = params.renameMode.get();
    // A mode matched by no case leaves the switch and reaches the exception below; a null mode
    // makes the switch itself throw NullPointerException.
    switch (renameMode) {
      case ADD_TO_NAME:
        return getWithAddToName(object, params, ctx);
      case REMOVE_FROM_NAME:
        return getWithRemoveFromName(object, params);
      case REPLACE_PART:
        return getWithReplacePart(object, params, ctx);
      case REPLACE_FULL:
        return getWithReplaceFull(object, params, ctx);
    }
    throw new IllegalArgumentException("Unsupported rename mode " + renameMode);
  }

  /**
   * Called to generate a new name based on a pattern. Implemented differently by subclasses to support different
   * pattern expansion.
   *
   * @param pattern the pattern from the algo parameter
   * @param object the object to name according to the pattern
   * @param ctx a context to support pattern expansion
   * @return the expanded name
   */
  protected abstract String getNameByPattern(String pattern, T object, GenerateNameContext ctx);

  @SuppressWarnings("TypeParameterExtendsFinalClass")
  private String getWithAddToName(T object, AbstractRenameParameters params, GenerateNameContext ctx) {
    // trimToEmpty maps a null parameter to an empty pattern and strips surrounding whitespace, so
    // ' _v2 ' becomes '_v2' before expansion.
    String addToNameBeginningPattern = StringUtils.trimToEmpty(params.addToNameBeginning.get());
    String addToNameBeginning = getNameByPattern(addToNameBeginningPattern, object, ctx);
    String addToNameEndingPattern = StringUtils.trimToEmpty(params.addToNameEnding.get());
    String addToNameEnding = getNameByPattern(addToNameEndingPattern, object, ctx);
    // For prefix 'a_', name 'x' and suffix '_b' the result is 'a_x_b'.
    return addToNameBeginning + object.getName() + addToNameEnding;
  }

  @SuppressWarnings("TypeParameterExtendsFinalClass")
  private String getWithRemoveFromName(T object, AbstractRenameParameters params) {
    String inputName = object.getName();

    String result = inputName;
    Integer removeFromBeginningCount = params.removeFromBeginningCount.get();
    // Null or non-positive counts are skipped; a count past the length is clamped, so 'sample01'
    // with 3 gives 'ple01' and with 20 gives an empty string.
    if (removeFromBeginningCount != null && removeFromBeginningCount > 0) {
      result = result.substring(Math.min(removeFromBeginningCount, result.length()));
    }
    Integer removeFromEndingCount = params.removeFromEndingCount.get();
    if (removeFromEndingCount != null && removeFromEndingCount > 0) {
      // Applied after the beginning cut: 'ple01' with an ending count of 2 gives 'ple', and an
      // oversize count leaves an empty string.
      result = result.substring(0, Math.max(0, result.length() - removeFromEndingCount));
    }

    // Trimming runs last, so removing 2 from the beginning of 'ab cd' yields 'cd' rather than '
    // cd'.
    result = result.trim();

    return result;
  }

  @SuppressWarnings("TypeParameterExtendsFinalClass")
  private String getWithReplacePart(T object, AbstractRenameParameters params, GenerateNameContext ctx)
      throws AlgoWarningException {
    String toReplace = params.replacePartToReplace.get();
    String replaceWithByParam = params.replacePartReplaceWith.get();
    String pattern = replaceWithByParam == null ? "" : replaceWithByParam;

    String replaceWith = getNameByPattern(pattern, object, ctx);
    String inputName = object.getName();
    Boolean asRegEx = params.replacePartRegex.get();
    if (asRegEx) {
      try {
        // replaceAll reads toReplace as a regular expression and treats '$' group references in
        // replaceWith specially; a reference to a group the expression lacks throws
        // IndexOutOfBoundsException, reported here as a warning.
        return inputName.replaceAll(toReplace, replaceWith);
      } catch (IndexOutOfBoundsException e) {
        throw new AlgoWarningException(
            "Failed to replace '" + toReplace + "' with '" + replaceWith + "' in '" + inputName + "': " + e.getMessage());
      }
    } else {
      // Literal mode replaces every occurrence, taking the replacement text as is.
      return inputName.replace(toReplace, replaceWith);
    }
  }

  @SuppressWarnings("TypeParameterExtendsFinalClass")
  private String getWithReplaceFull(T object, AbstractRenameParameters params, GenerateNameContext ctx) {
    String pattern = params.replaceFullReplaceWith.get();
    // The expanded pattern alone becomes the new name; the current name is not combined with it
    // here.
    return getNameByPattern(pattern, object, ctx);
  }
}
