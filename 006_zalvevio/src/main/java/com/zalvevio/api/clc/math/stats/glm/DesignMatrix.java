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

/**
 * The class {@code DesignMatrix} represents a standard design matrix for ANOVA. Furthermore, for continuous
 * variables, the design matrix coefficient value is treated as the difference of the value under the alternative and the value under
 * the null hypothesis.
 *
 */
public final class DesignMatrix {
    private final List<String> coefficientNames;
    private final double[][] designMatrix;
    private final boolean isNonSingular;

    private DesignMatrix(List<String> coefficientNames, double[][] designMatrix, boolean isNonSingular) {
        this.coefficientNames = new ArrayList<>(coefficientNames);
        this.designMatrix = designMatrix;
        this.isNonSingular = isNonSingular;
    }

    public double[][] getDesignMatrix() {
        return designMatrix.clone();
    }

    List<String> getCoefficientNames() {
        return coefficientNames;
    }

    /**
     * True when X^T X is invertible, meaning no design column is a linear combination of the
     * others.
     */
    public boolean isNonSingular() {
        return isNonSingular;
    }

    public static DesignMatrixBuilder build() {
        return new DesignMatrixBuilder();
    }

    public static final class DesignMatrixBuilder {
        private final Map<Factor, List<Number>> factorToMeasurements;
        private int numberOfMeasurements;

        private DesignMatrixBuilder() {
            factorToMeasurements = new LinkedHashMap<>();
            // -1 marks that no factor has been added yet. The first factor sets the row count.
            numberOfMeasurements = -1;
        }

        public DesignMatrixBuilder addCategoricalFactor(List<String> orderedLevels, List<String> factorValues) {
            List<String> orderedLevelsCopy = new ArrayList<>(orderedLevels);
            List<String> valuesCopy = new ArrayList<>(factorValues);
            // Keeps the caller's level order and drops duplicate levels.
            Set<String> uniqueLevels = new LinkedHashSet<>(orderedLevelsCopy);
            Set<String> uniqueLevelsInData = new HashSet<>(valuesCopy);

            // Every value must be a listed level. Listed levels absent from the data are dropped
            // afterwards rather than rejected.
            uniqueLevelsInData.removeAll(uniqueLevels);
            if (!uniqueLevelsInData.isEmpty()) {
                throw new IllegalArgumentException(String.format("Found unknown %s %s in results.",
                        StringTools.getCountedForm(uniqueLevelsInData.size(), "level"), uniqueLevelsInData));
            }

            // Keep only the levels present in the data, in the given order; values are stored as level indices
            uniqueLevels.retainAll(new HashSet<>(valuesCopy));
            List<String> uniqueOrderedLevels = new ArrayList<>(uniqueLevels);
            validateValuesForFactor(uniqueOrderedLevels, valuesCopy.size());

            Factor factor = new Factor(DesignMatrix.FactorType.CATEGORICAL, uniqueOrderedLevels);
            // Example: levels [a, b, c] and values [c, a, c] give levels [a, c] and stored indices
            // [1, 0, 1]. The first present level is the baseline. Factor keys use identity, so
            // repeated calls always add new columns, in call order.
            factorToMeasurements.put(factor, valuesCopy.stream().map(x -> uniqueOrderedLevels.indexOf(x)).collect(Collectors.toList()));
            return this;
        }

        public DesignMatrixBuilder addContinuousFactor(String name, List<Double> factorValues) {
            List<Number> valuesCopy = new ArrayList<>(factorValues);
            // A continuous factor uses its name as its only level.
            validateValuesForFactor(Collections.singletonList(name), valuesCopy.size());

            Factor factor = new Factor(DesignMatrix.FactorType.CONTINUOUS, Collections.singletonList(name));
            factorToMeasurements.put(factor, valuesCopy);
            return this;
        }

        private void validateValuesForFactor(List<String> factorNames, int size) {
            if (numberOfMeasurements < 0) {
                numberOfMeasurements = size;
            } else if (numberOfMeasurements != size) {
                throw new IllegalArgumentException(String.format("Expected %d values but observed %d for factor %s.", numberOfMeasurements, size, factorNames));
            }
        }

        /**
         * At least one factor must be added first, otherwise the matrix size is -1 and allocation
         * throws.
         */
        public DesignMatrix done() {
            // Compute size of design matrix
            Map<Factor, Integer> startColumnForFactor = new HashMap<>();
            List<String> coefficientNames = CreateList.of("Intercept");
            int currentColumn = 1;

            // If factor has k levels and is categorical, it will take k-1 columns in the design matrix (level 0 goes to the intercept).
            // If the factor is continuous, it will take a single column.
            for (Factor factor : factorToMeasurements.keySet()) {
                startColumnForFactor.put(factor, currentColumn);
                // Example: a categorical factor [a, b, c] plus a continuous "age" gives the
                // columns Intercept, b, c, age. The continuous one adds 0 here and 1 below.
                currentColumn += factor.getLevels().size() -1;

                for (int levelIndex = 1; levelIndex < factor.getLevels().size(); levelIndex++) {
                    coefficientNames.add(factor.getFactorName(levelIndex));
                }

                if (factor.getFactorType() == DesignMatrix.FactorType.CONTINUOUS) {
                    coefficientNames.add(factor.getFactorName(0));
                    currentColumn++;
                }
            }

            double[][] designMatrix = new double[numberOfMeasurements][currentColumn];

            // Initialize the design matrix values for each factor
            // Baseline intercept values
            for (int rowIndex = 0; rowIndex < numberOfMeasurements; rowIndex++) {
                designMatrix[rowIndex][0] = 1;
            }

            // Factor values
            for (Map.Entry<Factor, List<Number>> entry : factorToMeasurements.entrySet()) {
                Factor f = entry.getKey();
                int columnOffset = startColumnForFactor.get(f);

                List<Number> values = entry.getValue();
                for (int rowIndex = 0; rowIndex < numberOfMeasurements; rowIndex++) {
                    Number currentRowValue = values.get(rowIndex);
                    if (f.getFactorType() == DesignMatrix.FactorType.CONTINUOUS) {
                        designMatrix[rowIndex][columnOffset] = currentRowValue.doubleValue();

                    } else if (currentRowValue.intValue() > 0) {
                    	// Skip designMatrix index 0 since it points to intercept in the model which must always hold 1.
                    	designMatrix[rowIndex][columnOffset + currentRowValue.intValue() - 1] = 1;
                    }
                }
            }

            RealMatrix coefficients = new Array2DRowRealMatrix(designMatrix, true);
            // preMultiply by the transpose forms X^T X. Duplicate factors, or a categorical factor
            // together with its own complement, make it singular.
            DecompositionSolver solver = new LUDecomposition(coefficients.preMultiply(coefficients.transpose())).getSolver();

            return new DesignMatrix(coefficientNames, designMatrix, solver.isNonSingular());
        }
    }

    private enum FactorType {
        /**
         * Represents a design matrix with a level list and ANOVA style design matrix
         */
        CATEGORICAL,
        /**
         * Represents a design matrix with a single column, but with the coefficient value being the
         * difference of the values under the two hypotheses.
         */
        CONTINUOUS
    }

    private static class Factor {
        private final FactorType ft;
        private List<String> levels;


        Factor(FactorType ft, List<String> levels) {
            this.ft = ft;
            this.levels = levels;
        }

        String getFactorName(int index) {
            return getLevels().get(index);
        }

        @Override
        public String toString() {
            return String.format("%s = %s", getFactorType(), getLevels());
        }

        public List<String> getLevels() {
            // Returns a copy, so callers cannot change the factor's levels.
            return new ArrayList<>(levels);
        }

        public DesignMatrix.FactorType getFactorType() {
            return ft;
        }
    }
}
