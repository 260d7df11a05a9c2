/*
 * Builds a regression design matrix from categorical and continuous factors measured on the same
 * samples. The builder keeps factors in insertion order and checks that each has as many values as
 * the first. done() lays out an intercept column, one indicator column per non-reference level of
 * each categorical factor and one column per continuous factor, then fills the rows. It also
 * records, through an LU decomposition, whether X'X is non-singular.
 */
package com.zalvevio.api.clc.math.stats.glm;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

public final class DesignMatrix
{
    /** Names of the coefficient columns in design matrix (includes intercept) */
    private final List<String> coefficientNames;

    /** Design matrix, as a (design sample) x (coefficient coulmn) array */
    private final double[][] designMatrix;

    /**
     * Flag indicating whether design matrix transpose * design matrix is non-singular. Symbolically
     * |X' * X| is non-zero.
     */
    private final boolean isNonSingular;

    private DesignMatrix(final List<String> coefficientNames, final double[][] designMatrix, final boolean isNonSingular)
    {
        this.coefficientNames = new ArrayList<>(coefficientNames);
        this.designMatrix = designMatrix;
        this.isNonSingular = isNonSingular;
    }

    double[][] getDesignMatrix()
    {
        return designMatrix.clone();
    }

    List<String> getCoefficientNames()
    {
        return this.coefficientNames;
    }

    public boolean isNonSingular()
    {
        return this.isNonSingular;
    }

    public static DesignMatrixBuilder build()
    {
        return new DesignMatrixBuilder();
    }

    public static final class DesignMatrixBuilder
    {
        /**
         * Factor does not override equals, so keys match by identity and adding identical levels
         * twice yields two factors. The linked map makes insertion order the column order.
         */
        private final Map<Factor, List<Number>> factorToMeasurements = new LinkedHashMap<>();

        /** The number of measurements for each added factor */
        private int numberOfMeasurements;

        private DesignMatrixBuilder()
        {
            // -1 marks that no factor has been added yet, so the first factor sets the count and
            // each later one must match it.
            numberOfMeasurements = -1;
        }

        public DesignMatrixBuilder addCategoricalFactor(final List<String> referenceLevels,
            final List<String> categoricalObservations)
        {
            // Levels keep the caller's order with duplicates removed, and any observation outside
            // them throws with the unknown values listed. Levels never observed are then dropped,
            // so the reference is the first listed level that occurs. For example, levels [A, B,
            // C] with observations [B, C, B] give levels [B, C], reference B and stored codes [0,
            // 1, 0].
            final List<String> localReferenceLevels = new ArrayList<>(referenceLevels);
            final List<String> localCategoricalObservations = new ArrayList<>(categoricalObservations);

            final Set<String> finalReferenceLevels = new LinkedHashSet<>(localReferenceLevels);
            final Set<String> uniqueObservations = new HashSet<>(localCategoricalObservations);

            uniqueObservations.removeAll(finalReferenceLevels);
            if(!uniqueObservations.isEmpty())
            {
                throw new IllegalArgumentException(String.format("Found unknown %s %s in results.",
                    StringTools.getCountedForm(uniqueObservations.size(), "level"), uniqueObservations));
            }

            finalReferenceLevels.retainAll(new HashSet<>(localCategoricalObservations));

            final List<String> sortedReferenceLevels = new ArrayList<>(finalReferenceLevels);
            validateValuesForFactor(sortedReferenceLevels, localCategoricalObservations.size());

            final Factor factor = new Factor(FactorType.CATEGORICAL, sortedReferenceLevels);
            factorToMeasurements.put(factor, localCategoricalObservations.stream()
                .map(o -> sortedReferenceLevels.indexOf(o)).collect(Collectors.toList()));

            return this;
        }

        public DesignMatrixBuilder addContinuousFactor(final String factorName,
            final List<Double> continuousObservations)
        {
            final List<Number> localContinuousValues = new ArrayList<>(continuousObservations);
            // A continuous factor has one level, its own name, and its values are stored
            // unchanged.
            validateValuesForFactor(Collections.singletonList(factorName), localContinuousValues.size());

            final Factor factor = new Factor(FactorType.CONTINUOUS, Collections.singletonList(factorName));
            factorToMeasurements.put(factor, localContinuousValues);
            return this;
        }

        private void validateValuesForFactor(final List<String> levels, final int numberOfValues)
        {
            if(numberOfMeasurements < 0)
            {
                numberOfMeasurements = numberOfValues;
            }
            else if(numberOfMeasurements != numberOfValues)
            {
                throw new IllegalArgumentException(
                    String.format("Expected %d values but observed %d for factor %s.", numberOfMeasurements,
                        numberOfValues, levels));
            }
        }

        public DesignMatrix done()
        {
            // Column 0 is the intercept. A categorical factor with L kept levels takes L - 1
            // columns named after levels 1 to L-1, and a continuous factor takes one column named
            // after itself. A categorical factor [B, C] followed by continuous "age" gives columns
            // Intercept, C, age and a width of 3. A categorical factor with one kept level takes
            // no column.
            int currentColumn = 1;
            final Map<Factor, Integer> factorToIndex = new HashMap<>();
            final List<String> coefficientNames = CreateList.of("Intercept");

            for(final Factor factor : factorToMeasurements.keySet())
            {
                factorToIndex.put(factor, currentColumn);

                /* first level is reference */
                currentColumn += factor.getLevels().size() - 1;

                for(int level = 1; level < factor.getLevels().size(); level++)
                {
                    coefficientNames.add(factor.getFactorName(level));
                }

                if(factor.getFactorType() == FactorType.CONTINUOUS)
                {
                    coefficientNames.add(factor.getFactorName(0));

                    currentColumn += 1;
                }
            }

            /**
             * First column of the design matrix has value 1 for each sample => the intercept term.
             */
            double[][] designMatrix = new double[numberOfMeasurements][currentColumn];
            // At least one factor must have been added; otherwise numberOfMeasurements is still -1
            // and the allocation above throws.
            for(int i = 0; i < numberOfMeasurements; i++)
            {
                designMatrix[i][0] = 1.0;
            }

            //NOTE: entries with index > 0 are 1 for samples with that level
            for(final Map.Entry<Factor, List<Number>> factorMeasurementsEntry : factorToMeasurements.entrySet())
            {
                final Factor factor = factorMeasurementsEntry.getKey();
                final int factorColumnIndex = factorToIndex.get(factor);
                final List<Number> values = factorMeasurementsEntry.getValue();

                for(int i = 0; i < numberOfMeasurements; ++i)
                {
                    final Number factorValue = values.get(i);

                    if(factor.getFactorType() == FactorType.CONTINUOUS)
                    {
                        designMatrix[i][factorColumnIndex] = factorValue.doubleValue();
                    }
                    else
                    {
                        /* Ignore for 0 index since that is reference level */
                        if(factorValue.intValue() > 0)
                        {
                            // Level index k > 0 sets column start + k - 1, so reference-level
                            // samples keep zeros in that factor's columns. With levels [B, C], a C
                            // sample gets 1 and a B sample 0.
                            designMatrix[i][factorColumnIndex + factorValue.intValue() - 1] = 1.0;
                        }
                    }
                }
            }

            // The true flag makes the library copy the array. preMultiply by the transpose forms
            // X'X, and the LU decomposition's own threshold decides whether it counts as singular.
            final RealMatrix designMatrixAsRealMatrix = new Array2DRowRealMatrix(designMatrix, true);
            final DecompositionSolver designMatrixMultiplicationSolver =
                new LUDecomposition(designMatrixAsRealMatrix.preMultiply(designMatrixAsRealMatrix.transpose())).getSolver();

            return new DesignMatrix(coefficientNames, designMatrix, designMatrixMultiplicationSolver.isNonSingular());
        }
    }

    private enum FactorType
    {
        CATEGORICAL, CONTINUOUS;
    }

    /**
     * levels is stored as passed, while getLevels builds a fresh copy on each call.
     */
    private static class Factor
    {
        private final FactorType type;
        private List<String> levels;

        Factor(final FactorType type, final List<String> levels)
        {
            this.type = type;
            this.levels = levels;
        }

        String getFactorName(final int levelIndex)
        {
            return getLevels().get(levelIndex);
        }

        @Override
        public String toString()
        {
            return String.format("%s = %s", getFactorType(), getLevels());
        }

        public List<String> getLevels()
        {
            return new ArrayList<>(levels);
        }

        public FactorType getFactorType()
        {
            return type;
        }
    }
}
