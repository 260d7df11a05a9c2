/*
 * Computes the probability of a data sequence under a stochastic grammar whose terminal
 * productions emit data through nested probability models, with inside, outside and CYK passes
 * plus expectation-maximization. Each pass keeps a table indexed by start position, end position
 * and non-terminal. Terminal rules contribute through one sub-calculator per rule, binary rules
 * combine adjacent spans, and productions that consume no data are folded in by a closure built
 * from a non-terminal-to-non-terminal weight matrix. A pass must be initialized before its values
 * are computed or set. The EM methods read the inside and outside tables together, so both passes
 * must have run on the current data first.
 */
package com.zalvevio.api.clc.algorithms.grammars;

import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.base.math.misc.NumericTools;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.ExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.OverallExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.hmm.KeyValue;
import com.zalvevio.api.clc.algorithms.newhmm.models.CompoundModel;
import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.AbstractProbabilityCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.PathInformation;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.SimpleCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as a single ProbabilityCalculator over a whole grammar, so it can be nested like any other
 * model; implementing OverallExpectationMaximizer lets a parent pass the sequence weight and total
 * probability to expMaxAdd and addPosteriorLabeling.
 */
public class GrammarCalculator extends AbstractProbabilityCalculator
        implements OverallExpectationMaximizer {

    private Grammar                 grammar;
    private double[][]              updateMatrix = null;
    /**
     * Single-slot cache: every lookup uses the null key, which HashMap accepts, so it holds at
     * most one value. The inside and outside closures store a double[][] there and the CYK closure
     * stores a SimpleMatrix, so each initialize method replaces the map before its pass.
     */
    private Map<KeyValue, Object>   insideUpdateInfo;
    /**
     * Inside scores indexed [start][end][non-terminal], sized length+1 per axis so positions run
     * from 0 to the data length inclusive and [i][i] is an empty span.
     */
    private double[][][]            insideBeforeProduction;
    /**
     * Outside scores with the same layout as the inside table; getTotalProductionProbability
     * multiplies entries of the two.
     */
    private double[][][]            outsideBeforeProduction;
    /**
     * Log-space best scores per span and non-terminal, started at negative infinity so any real
     * score replaces them.
     */
    private double[][][]            cykBeforeProductions;
    /**
     * For each span and non-terminal, the step that produced the best CYK score; getBestPath
     * follows these entries back.
     */
    private TracebackFunction[][][] cykVariables;
    /**
     * One sub-calculator per terminal rule, in the same order as terminalProductionRules, so index
     * i in either array refers to the same rule.
     */
    private ProbabilityCalculator[] productionCalculator;
    private List<TerminalProductionRule> terminalProductionRules;
    /**
     * Square weight matrix over non-terminals whose entry (dst, src) is the probability that src
     * rewrites to dst while consuming no data; the closure methods fill it in place, overwriting
     * entries without clearing them.
     */
    private SimpleMatrix productionMatrix;
    
    /**
     * The rule list and calculator array are sized once here, so rules added to the grammar later
     * get no calculator.
     */
    public GrammarCalculator(Grammar grammar, SequentialDataObject dat) {
        this.grammar = grammar;
        
        // cache productionRules
        terminalProductionRules = grammar.getAllTerminalProductionRules();
        
        productionCalculator = new ProbabilityCalculator[terminalProductionRules.size()];
        for(int i=0;i<productionCalculator.length;i++) {
            TerminalProductionRule rule = (TerminalProductionRule)terminalProductionRules.get(i);
            // Each rule's model supplies a calculator suited to this data object, kept in rule
            // order.
            productionCalculator[i] = rule.getModel().getCompatibleCalculator(dat);
        }
        productionMatrix = new SimpleMatrix(grammar.getNonTerminalCount(),grammar.getNonTerminalCount());
        
        // Creating the cache here lets getZeroLengthProbability, which runs the closure, work
        // before any initialize call.
        insideUpdateInfo = new HashMap<KeyValue,Object>();
    }
    
    public Grammar getGrammar() {
        return grammar;
    }
    
    /**
     * Forwards the new data to every sub-calculator so positions passed to them refer to the same
     * sequence as this calculator's tables.
     */
    @Override
    public void setDataObject(SequentialDataObject data) {
        super.setDataObject(data);
        for(int i=0;i<terminalProductionRules.size();i++) {
            productionCalculator[i].setDataObject(data);
        }
    }
    
    /**
     * Probability that non-terminal 0 derives the empty sequence. Each terminal-only rule adds its
     * rule probability times its model's zero-length probability to its source; for example, 0.5
     * times 0.2 gives 0.1. The closure then adds every chain of empty productions.
     */
    @Override
    public double getZeroLengthProbability() {
        double [] probsZL = new double[grammar.getNonTerminalCount()];
        List terminalRules = grammar.getOnlyTerminalProductionRules();
        for(Iterator it=terminalRules.iterator();it.hasNext();) {
            TerminalProductionRule tpr = (TerminalProductionRule)it.next();
            ProbabilityCalculator calc = tpr.getModel().getCompatibleCalculator(dataObject);
            // The += keeps contributions from several rules that share a source.
            probsZL[tpr.getSrcNonTerminal()] += calc.getZeroLengthProbability()*tpr.getProbability();
        }
        // The closure rewrites probsZL in place, so index 0 then includes chains of empty
        // productions.
        doInsideUpdate(probsZL,0,0);
        return probsZL[0];
    }
    
    // INSIDE ALGORITHM
    @Override
    public void initializeInside(int row, int col) {
        // Resets every sub-calculator and replaces the inside table and the closure cache, so
        // values from an earlier sequence or a CYK matrix left in the cache cannot carry into this
        // pass.
        super.initializeInside(row, col);
        for(int i=0;i<terminalProductionRules.size();i++) {
            productionCalculator[i].initializeInside(row, col);
        }
        int length = dataObject.getLength();
        insideUpdateInfo = new HashMap<KeyValue,Object>();
        // New arrays start at zero, which the += accumulation below depends on.
        insideBeforeProduction = new double[length+1][length+1][grammar.getNonTerminalCount()];
    }
    
    /**
     * Inside score of span [row, col] for non-terminal 0. Terminal rules contribute first, then
     * binary splits of the span, then the zero-length closure spreads the totals across
     * non-terminals.
     */
    @Override
    public double calculateProbabilityInside(int row, int col) {
        super.checkCalculateInside(row);
        for(int i=0;i<terminalProductionRules.size();i++) {
            TerminalProductionRule rule = (TerminalProductionRule)terminalProductionRules.get(i);
            ProbabilityCalculator  calc = productionCalculator[i];
            // Several rules may share a source, so their contributions add up.
            insideBeforeProduction[row][col][rule.getSrcNonTerminal()] += calc.calculateProbabilityInside(row, col);
        }
        // Runs before the closure so that the closure also carries binary-split results through
        // chains of empty productions.
        insideUpdate(row,col);
        doInsideUpdate(row,col);
        return insideBeforeProduction[row][col][0];
    }
    /**
     * For each binary rule and each split point strictly inside the span, adds the left part's
     * score for the first destination times the right part's score for the second. It reads
     * [row][mid] and [mid][col], so those shorter spans must be complete before [row][col]. Splits
     * with an empty half are left to the zero-length closure.
     */
    public void insideUpdate(int row, int col) {
        for(Iterator it=grammar.getNonTerminalProductionRules().iterator();it.hasNext();) {
            NonTerminalProductionRule rule = (NonTerminalProductionRule)it.next();
            if(rule instanceof TwoNonTerminalProductionRule) {
                // Example: for row 2 and col 5 the split points are 3 and 4.
                for(int mid = row + 1; mid < col; mid++) {
                    insideBeforeProduction[row][col][rule.getSrcNonTerminal()] 
                            += insideBeforeProduction[row][mid][((TwoNonTerminalProductionRule)rule).getDstNonTerminal()]
                            *  insideBeforeProduction[mid][col][((TwoNonTerminalProductionRule)rule).getDstNonTerminal2()];
                }
            }
        }
    }
    /**
     * Takes a probability from an enclosing calculator for span [row, col] and turns it into
     * zero-length contributions of the terminal-only rules. It closes those contributions and adds
     * them to the inside table. Each sub-calculator then gets its rule probability, multiplied by
     * the destination's inside score for rules that also carry a non-terminal.
     */
    @Override
    public void setProbabilityInside(int row, int col, double probability) {
        super.setProbabilityInside(row, col, probability);
        
        int ns = grammar.getNonTerminalCount();
        double[] zeroLengthProbs = new double[ns];
        List terminalRules = grammar.getOnlyTerminalProductionRules();
        for(Iterator it=terminalRules.iterator();it.hasNext();) {
            TerminalProductionRule tpr = (TerminalProductionRule)it.next();
            ProbabilityCalculator calc = tpr.getModel().getCompatibleCalculator(dataObject);
            // Example: probability 0.8, zero-length probability 0.5 and rule probability 0.25 give
            // 0.1 for the rule's source.
            zeroLengthProbs[tpr.getSrcNonTerminal()] = probability * calc.getZeroLengthProbability() * tpr.getProbability();
        }
        doInsideUpdate(zeroLengthProbs,row,col);
        for(int i=0;i<ns;i++) {
            // Added to what the table already holds for this span rather than replacing it.
            insideBeforeProduction[row][col][i] += zeroLengthProbs[i];
        }
        for(int i=0;i<terminalProductionRules.size();i++) {
            ProductionRule    rule = (ProductionRule)terminalProductionRules.get(i);
            ProbabilityCalculator calc = productionCalculator[i];
            // Mixed rules read the inner non-terminal's inside score at this span, which the
            // addition above has just updated.
            if(rule instanceof TerminalAndNonTerminalProductionRule) {
                calc.setProbabilityInside(row,col,
                    rule.getProbability() * insideBeforeProduction[row][col][((TerminalAndNonTerminalProductionRule)rule).getDstNonTerminal()]);
            } else {
                calc.setProbabilityInside(row, col, 
                    rule.getProbability());
            }
        }
    }
    
    private void doInsideUpdate(int row, int col) {
        doInsideUpdate(insideBeforeProduction[row][col],row,col);
    }
    private void doInsideUpdate(double[] probsZeroLength, int row, int col) {
        double[] probs = (double[])probsZeroLength.clone();
        
        // The key is null on every call, so after the first call of a pass the cached matrix is
        // reused for any row and col.
        KeyValue key = null;
        if(!insideUpdateInfo.containsKey(key)) {
            List nonTerminalProductionRules = grammar.getNonTerminalProductionRules();
                
            for(Iterator it=grammar.getTerminalAndNonTerminalProductionRules().iterator();it.hasNext();) {
                TerminalAndNonTerminalProductionRule rule = (TerminalAndNonTerminalProductionRule)it.next();
                
                ModelDescription model = rule.getModel();
                int srcNT = rule.getSrcNonTerminal();
                int dstNT = rule.getDstNonTerminal();
            
                // A rule with two terminal parts produces nothing only if both sub-models do, so
                // both zero-length probabilities are multiplied in; the cast requires its model to
                // be a CompoundModel with at least two models.
                if(rule instanceof TwoTerminalAndNonTerminalProductionRule) {
                    productionMatrix.setEntry(dstNT, srcNT, 
                        rule.getProbability()
                        * ((CompoundModel)model).getModels()[0].getCompatibleCalculator(dataObject).getZeroLengthProbability()
                        * ((CompoundModel)model).getModels()[1].getCompatibleCalculator(dataObject).getZeroLengthProbability());   
                } else {
                    // Example: a rule of probability 0.4 whose model has zero-length probability
                    // 0.5 sets entry (dst, src) to 0.2.
                    productionMatrix.setEntry(dstNT, srcNT,
                        rule.getProbability()
                        * model.getCompatibleCalculator(dataObject).getZeroLengthProbability());
                }
            }
            for(Iterator it=nonTerminalProductionRules.iterator();it.hasNext();) {
                NonTerminalProductionRule rule = (NonTerminalProductionRule)it.next();

                int srcNT = rule.getSrcNonTerminal();
                int dstNT = rule.getDstNonTerminal();
                // A binary rule sets two entries, src to its first destination and the first
                // destination to the second destination, each weighted by the rule probability.
                if(rule instanceof TwoNonTerminalProductionRule) {
                    productionMatrix.setEntry(dstNT, srcNT, rule.getProbability());
                    productionMatrix.setEntry(((TwoNonTerminalProductionRule)rule).getDstNonTerminal2(), dstNT, rule.getProbability());
                } else {
                    productionMatrix.setEntry(dstNT, srcNT, rule.getProbability());
                }
            } 
            
            SimpleMatrix I = new SimpleMatrix(productionMatrix.numRows());
            updateMatrix = I.difference(productionMatrix.product(I)).getInverse();
            int powerShift = -1;
            int negPowerShift = 0;
            while(updateMatrix==null) {
                powerShift++;
                updateMatrix = I.difference(productionMatrix).product(NumericTools.pow10(powerShift)).getInverse();
                if(updateMatrix==null) {
                    negPowerShift--;
                    updateMatrix = I.difference(productionMatrix).product(NumericTools.pow10(negPowerShift)).getInverse();
                    if(updateMatrix!=null) {
                        // need to scale back
                        for(int i=0;i<updateMatrix.length;i++) {
                            for(int j=0;j<updateMatrix[i].length;j++) {
                                updateMatrix[i][j] *= NumericTools.pow10(negPowerShift);
                            }

                        }
                        break;
                    }
                } else {
                    // need to scale back
                    for(int i=0;i<updateMatrix.length;i++) {
                        for(int j=0;j<updateMatrix[i].length;j++) {
                            updateMatrix[i][j] *= NumericTools.pow10(powerShift);
                        }
                        
                    }
                    break;
                }
            }
            
            insideUpdateInfo.put(key,updateMatrix);
        } else {
            updateMatrix = (double[][])insideUpdateInfo.get(key);
        }
        
        // initial probabilities:
        for(int j=0;j<productionMatrix.numRows();j++) {
            // updateMatrix[i][j] holds the chain weight from j down to i, so output j inherits the
            // scores of every non-terminal it can become without consuming data.
            double sum = 0;
            for(int i=0;i<productionMatrix.numRows();i++) {
                sum += updateMatrix[i][j] * probs[i];
            }
            // Writing into the caller's array is how results reach
            // insideBeforeProduction[row][col] or the local vectors of the other methods.
            probsZeroLength[j] = sum;
        }
    }

    // OUTSIDE ALGORITHM
    @Override
    public void initializeOutside(int row, int col) {
        // Replaces the outside table and clears the closure cache but leaves the inside table,
        // because outsideUpdate and the expectation methods read both.
        super.initializeOutside(row,col);
        for(int i=0;i<terminalProductionRules.size();i++) {
            productionCalculator[i].initializeOutside(row, col);
        }
        int length = dataObject.getLength();
        insideUpdateInfo = new HashMap<KeyValue,Object>();
        outsideBeforeProduction = new double[length+1][length+1][grammar.getNonTerminalCount()];
    }
    
    /**
     * Outside score of span [row, col]. Outer weight from the sub-calculators of mixed rules goes
     * to each rule's destination, and binary-rule contributions and the zero-length closure are
     * added to it. The result sums the entries of the sources of terminal-only rules.
     */
    @Override
    public double calculateProbabilityOutside(int row, int col) {
        super.checkCalculateOutside(row);
        
        for(int i=0;i<terminalProductionRules.size();i++) {
            ProductionRule rule = (ProductionRule)terminalProductionRules.get(i);
            ProbabilityCalculator  calc = productionCalculator[i];
            if(rule instanceof TerminalAndNonTerminalProductionRule) {
                // Only rules that also carry a non-terminal pass outside weight down to it; pure
                // terminal rules have no inner non-terminal.
                outsideBeforeProduction[row][col][((TerminalAndNonTerminalProductionRule)rule).getDstNonTerminal()] += calc.calculateProbabilityOutside(row, col);
            }
        }
        outsideUpdate(row,col);
        doOutsideUpdate(row,col);
        double prob = 0;
        // Summed up over all start
        for(Iterator it=grammar.getOnlyTerminalProductionRules().iterator();it.hasNext();) {
            TerminalProductionRule rule = (TerminalProductionRule)it.next();
            prob += outsideBeforeProduction[row][col][rule.getSrcNonTerminal()];
        }
        return prob;
    }
    /**
     * Adds outside weight to [row, col] as a child of a binary rule. The first loop treats it as
     * the right child of parent [i, col] with left sibling [i, row], and the second as the left
     * child of parent [row, i] with right sibling [col, i]. Parent spans are wider, so their
     * outside scores must be final before this span, and the inside table must already be filled.
     */
    public void outsideUpdate(int row, int col) {
        for(Iterator it=grammar.getNonTerminalProductionRules().iterator();it.hasNext();) {
            NonTerminalProductionRule rule = (NonTerminalProductionRule)it.next();
            if(rule instanceof TwoNonTerminalProductionRule) {
                for(int i=0;i<=col-1;i++) {
                    outsideBeforeProduction[row][col][((TwoNonTerminalProductionRule)rule).getDstNonTerminal2()] 
                            += rule.getProbability()
                            *  insideBeforeProduction[i][row][rule.getDstNonTerminal()]
                            *  outsideBeforeProduction[i][col][rule.getSrcNonTerminal()];
                }
                // Example: with data length 6 and span [1, 3], this loop visits parents [1, 4]
                // through [1, 6].
                for(int i=col+1;i<=dataObject.getLength();i++) {
                    outsideBeforeProduction[row][col][rule.getDstNonTerminal()] 
                            += rule.getProbability()
                            *  insideBeforeProduction[col][i][((TwoNonTerminalProductionRule)rule).getDstNonTerminal2()] 
                            *  outsideBeforeProduction[row][i][rule.getSrcNonTerminal()];
                }
            }
        }
    }
    /**
     * Seeds the outside pass from an enclosing calculator. The probability goes to non-terminal 0,
     * the closure spreads it, and the result is added to this span. Each sub-calculator then gets
     * its rule probability, multiplied by the source's outside score for mixed rules.
     */
    @Override
    public void setProbabilityOutside(int row, int col, double probability) {
        super.setProbabilityOutside(row, col, probability);
    
        
        int ns = grammar.getNonTerminalCount();
        double[] probsZeroLength = new double[ns];
        probsZeroLength[0] = probability;
        doOutsideUpdate(probsZeroLength,row,col);
        for(int i=0;i<ns;i++) {
            outsideBeforeProduction[row][col][i] += probsZeroLength[i];
        }
        
        for(int i=0;i<terminalProductionRules.size();i++) {
            TerminalProductionRule rule = (TerminalProductionRule)terminalProductionRules.get(i);
            ProbabilityCalculator calc = productionCalculator[i];
            if(rule instanceof TerminalAndNonTerminalProductionRule) {
                calc.setProbabilityOutside(row,col,
                        rule.getProbability() * outsideBeforeProduction[row][col][((TerminalAndNonTerminalProductionRule)rule).getSrcNonTerminal()]);
            } else {
                calc.setProbabilityOutside(row,col, 
                        rule.getProbability());
            }
        }
    }
    private void doOutsideUpdate(int row, int col) {
        doOutsideUpdate(outsideBeforeProduction[row][col],row,col);
    }
    /**
     * Zero-length closure for the outside pass. Its matrix gives a binary rule only the entry from
     * its first to its second destination, and the inverse is cached under the same null key the
     * inside variant uses; initializeOutside clears that cache so the inside matrix is not picked
     * up.
     */
    private void doOutsideUpdate(double[] probsZeroLength, int row, int col) {
        double[] probs = (double[])probsZeroLength.clone();
        KeyValue key = null;
        if(!insideUpdateInfo.containsKey(key)) {
            List nonTerminalProductionRules = grammar.getNonTerminalProductionRules();
            
            for(Iterator it=grammar.getTerminalAndNonTerminalProductionRules().iterator();it.hasNext();) {
                TerminalAndNonTerminalProductionRule rule = (TerminalAndNonTerminalProductionRule)it.next();
                
                ModelDescription model = rule.getModel();
                int srcNT = rule.getSrcNonTerminal();
                int dstNT = rule.getDstNonTerminal();
            
                if(rule instanceof TwoTerminalAndNonTerminalProductionRule) {
                    productionMatrix.setEntry(dstNT, srcNT, 
                        rule.probability
                        * ((CompoundModel)model).getModels()[0].getCompatibleCalculator(dataObject).getZeroLengthProbability()
                        * ((CompoundModel)model).getModels()[1].getCompatibleCalculator(dataObject).getZeroLengthProbability());   
                } else {
                    productionMatrix.setEntry(dstNT, srcNT,
                        rule.probability
                        * model.getCompatibleCalculator(dataObject).getZeroLengthProbability());
                }
            }
            for(Iterator it=nonTerminalProductionRules.iterator();it.hasNext();) {
                NonTerminalProductionRule rule = (NonTerminalProductionRule)it.next();

                int srcNT = rule.getSrcNonTerminal();
                int dstNT = rule.getDstNonTerminal();
                if(rule instanceof TwoNonTerminalProductionRule) {
                    productionMatrix.setEntry(((TwoNonTerminalProductionRule)rule).getDstNonTerminal2(), dstNT, rule.probability);
                } else {
                    productionMatrix.setEntry(dstNT, srcNT, rule.probability);
                }
            } 
            SimpleMatrix I = new SimpleMatrix(productionMatrix.numRows());
            updateMatrix = I.difference(productionMatrix.product(I)).getInverse();
            int powerShift = -1;
            int negPowerShift = 0;
            while(updateMatrix==null) {
                powerShift++;
                updateMatrix = I.difference(productionMatrix).product(NumericTools.pow10(powerShift)).getInverse();
                if(updateMatrix==null) {
                    negPowerShift--;
                    updateMatrix = I.difference(productionMatrix).product(NumericTools.pow10(negPowerShift)).getInverse();
                    if(updateMatrix!=null) {
                        // need to scale back
                        for(int i=0;i<updateMatrix.length;i++) {
                            for(int j=0;j<updateMatrix[i].length;j++) {
                                updateMatrix[i][j] *= NumericTools.pow10(negPowerShift);
                            }

                        }
                        break;
                    }
                } else {
                    // need to scale back
                    for(int i=0;i<updateMatrix.length;i++) {
                        for(int j=0;j<updateMatrix[i].length;j++) {
                            updateMatrix[i][j] *= NumericTools.pow10(powerShift);
                        }
                        
                    }
                    break;
                }
            }
            insideUpdateInfo.put(key,updateMatrix);
        } else {
            updateMatrix = (double[][])insideUpdateInfo.get(key);
        }
        
        
        // initial probabilities:
        for(int i=0;i<productionMatrix.numRows();i++) {
            // Unlike the inside variant, row i gathers across columns j, so non-terminal i
            // collects the outside weight of each non-terminal j that can become i without
            // consuming data.
            double sum = 0;
            for(int j=0;j<productionMatrix.numRows();j++) {
                sum += updateMatrix[i][j] * probs[j];
            }
            // Only zero entries are filled; any entry that already holds a nonzero value stays
            // unchanged.
            if(probsZeroLength[i]==0)
                probsZeroLength[i] = sum;
        }
    }
    
    
    // CYK ALGORITHM
    @Override
    public void initializeCYK(int row, int col) {
        // Prepares the best-derivation pass, whose scores are natural logarithms: every
        // sub-calculator is reset, both tables are sized for the current data length, and the
        // closure cache is cleared.
        super.initializeCYK(row, col);
        
        for(int i=0;i<terminalProductionRules.size();i++) {
            productionCalculator[i].initializeCYK(row, col);
        }
        
        // DATA STRUCTURES
        cykBeforeProductions = new double[dataObject.getLength()+1][dataObject.getLength()+1][grammar.getNonTerminalCount()];
        cykVariables         = new TracebackFunction[dataObject.getLength()+1][dataObject.getLength()+1][grammar.getNonTerminalCount()];
        for(int i=0;i<cykBeforeProductions.length;i++) {
            double[][] tmp21 = cykBeforeProductions[i];
            for(int j=0;j<tmp21.length;j++) {
                double[] tmp = tmp21[j];
                for(int k=0;k<tmp.length;k++) {
                    // Negative infinity is the log of zero, so the first real score for any entry
                    // wins the comparisons that follow.
                    tmp[k] = Double.NEGATIVE_INFINITY;
                }

            }
        }
        insideUpdateInfo = new HashMap<KeyValue,Object>();
    }
    
    /**
     * Best log score of span [row, col] for non-terminal 0, built like the inside pass but keeping
     * maxima instead of sums and recording how each maximum arose.
     */
    @Override
    public double calculateProbabilityCYK(int row, int col) {
        super.checkCalculateCYK(row, col);
        
        // single terminals:
        for(int i=0;i<terminalProductionRules.size();i++) {
            TerminalProductionRule rule = (TerminalProductionRule)terminalProductionRules.get(i);
            ProbabilityCalculator  calc = productionCalculator[i];
            // Compared directly with log values, so the sub-calculator's CYK score is taken as a
            // log score.
            double prob = calc.calculateProbabilityCYK(row, col);
            if(prob>cykBeforeProductions[row][col][rule.getSrcNonTerminal()]) {
                cykBeforeProductions[row][col][rule.getSrcNonTerminal()] = prob;
                // The sub-calculator reports the bounds its best result covers, and these go into
                // the traceback so getBestPath can resume there.
                int[] pos = calc.getPositions(row, col);
                if(rule instanceof TerminalAndNonTerminalProductionRule) {
                    cykVariables[row][col][rule.getSrcNonTerminal()] = new TracebackFunction(pos[0],pos[1], 
                            ((TerminalAndNonTerminalProductionRule)rule).getDstNonTerminal(),calc);
                } else
                    cykVariables[row][col][rule.getSrcNonTerminal()] = new TracebackFunction(pos[0],pos[1],-1,calc); 
            }
        }
        cykUpdate(row, col);
        doCYKUpdate(row,col);
        return cykBeforeProductions[row][col][0];
    }
    
    /**
     * Log-space counterpart of insideUpdate. A split scores the sum of both halves' scores plus
     * the log of the rule probability, and the best split over all binary rules and split points
     * is kept. Its traceback names the split point and both destinations.
     */
    public void cykUpdate(int row, int col) {
        for(Iterator it=grammar.getNonTerminalProductionRules().iterator();it.hasNext();) {
            NonTerminalProductionRule rule = (NonTerminalProductionRule)it.next();
            if(rule instanceof TwoNonTerminalProductionRule) {
                for(int mid=row+1;mid<col;mid++) {
                    double firstProb = cykBeforeProductions[row][mid][((TwoNonTerminalProductionRule)rule).getDstNonTerminal()];
                    double secondProb = cykBeforeProductions[mid][col][((TwoNonTerminalProductionRule)rule).getDstNonTerminal2()];
                    // Example: halves scoring -2.0 and -3.0 under a rule of probability 0.5 give
                    // -5.0 plus log 0.5, about -5.69.
                    double totalProb = firstProb + secondProb + Math.log(rule.getProbability());
                    if(totalProb>cykBeforeProductions[row][col][rule.getSrcNonTerminal()]) {
                        cykBeforeProductions[row][col][rule.getSrcNonTerminal()] = totalProb;
                        cykVariables[row][col][rule.getSrcNonTerminal()] = new TracebackFunction(row,mid,col,((TwoNonTerminalProductionRule)rule).getDstNonTerminal(),((TwoNonTerminalProductionRule)rule).getDstNonTerminal2(),null);
                    }
                }
            }
        }
    }
    
    /**
     * Seeds the CYK pass from an enclosing calculator with a log score. Each terminal-only rule's
     * source gets that score plus the log of its model's zero-length probability times the rule
     * probability, with a traceback naming that model's calculator. After the closure the span
     * keeps the larger of the new and stored scores. Each sub-calculator gets the log rule
     * probability, plus the destination's best score for mixed rules.
     */
    @Override
    public void setProbabilityCYK(int row, int col, double probability) {
        super.setProbabilityCYK(row, col, probability);
        
        int ns = grammar.getNonTerminalCount();
        double[] probsZeroLength = new double[ns];
        // Starting at negative infinity leaves non-terminals with no terminal-only rule at log
        // zero.
        for(int i=0;i<probsZeroLength.length;i++) {
            probsZeroLength[i] = Double.NEGATIVE_INFINITY;
        }
        for(Iterator it=grammar.getOnlyTerminalProductionRules().iterator();it.hasNext();) {
            TerminalProductionRule rule = (TerminalProductionRule)it.next();
            ProbabilityCalculator calc = rule.getModel().getCompatibleCalculator(dataObject);
            probsZeroLength[rule.getSrcNonTerminal()] = probability
                                                      + Math.log(calc.getZeroLengthProbability() * rule.getProbability());
            cykVariables[row][col][rule.getSrcNonTerminal()] = new TracebackFunction(row,col,-1,calc);
        }
        doCYKUpdate(probsZeroLength,row,col);
        for(int i=0;i<ns;i++) {
            // Max rather than sum, since this pass keeps only the best derivation.
            cykBeforeProductions[row][col][i] = Math.max(probsZeroLength[i],cykBeforeProductions[row][col][i]);
        }
        for(int i=0;i<terminalProductionRules.size();i++) {
            ProductionRule rule = (ProductionRule)terminalProductionRules.get(i);
            ProbabilityCalculator calc = productionCalculator[i];
            if(rule instanceof TerminalAndNonTerminalProductionRule) {
                calc.setProbabilityCYK(row, col, Math.log(rule.getProbability())+cykBeforeProductions[row][col][((TerminalAndNonTerminalProductionRule)rule).getDstNonTerminal()]);
            }
            else
                calc.setProbabilityCYK(row,col,Math.log(rule.getProbability()));
        }
    }
    
    private void doCYKUpdate(int row, int col) {
        doCYKUpdate(cykBeforeProductions[row][col],row,col);
    }
    
    /**
     * Zero-length closure for the CYK pass. It caches the production matrix itself rather than an
     * inverse. Each target non-terminal ii takes the best, over sources jj and matrix powers, of
     * the log of the chain weight plus the source's score.
     */
    private void doCYKUpdate(double[] probsZeroLength, int row, int col) {
        double[] probs = (double[])probsZeroLength.clone();
        KeyValue key = null;
        if(insideUpdateInfo.containsKey(key)) {
            productionMatrix = (SimpleMatrix)insideUpdateInfo.get(key);
        } else {
            List nonTerminalProductionRules = grammar.getNonTerminalProductionRules();
            for(Iterator it=grammar.getTerminalAndNonTerminalProductionRules().iterator();it.hasNext();) {
                TerminalAndNonTerminalProductionRule rule = (TerminalAndNonTerminalProductionRule)it.next();
                
                ModelDescription model = rule.getModel();
                int srcNT = rule.getSrcNonTerminal();
                int dstNT = rule.getDstNonTerminal();
            
                if(rule instanceof TwoTerminalAndNonTerminalProductionRule) {
                    productionMatrix.setEntry(dstNT, srcNT, 
                        rule.getProbability()
                        * ((CompoundModel)model).getModels()[0].getCompatibleCalculator(dataObject).getZeroLengthProbability()
                        * ((CompoundModel)model).getModels()[1].getCompatibleCalculator(dataObject).getZeroLengthProbability());   
                } else {
                    productionMatrix.setEntry(dstNT, srcNT,
                        rule.getProbability()
                        * model.getCompatibleCalculator(dataObject).getZeroLengthProbability());
                }
            }
            for(Iterator it=nonTerminalProductionRules.iterator();it.hasNext();) {
                NonTerminalProductionRule rule = (NonTerminalProductionRule)it.next();

                int srcNT = rule.getSrcNonTerminal();
                int dstNT = rule.getDstNonTerminal();
                if(rule instanceof TwoNonTerminalProductionRule) {
                    productionMatrix.setEntry(dstNT, srcNT, rule.getProbability());
                    productionMatrix.setEntry(((TwoNonTerminalProductionRule)rule).getDstNonTerminal2(), dstNT, rule.getProbability());
                } else {
                    productionMatrix.setEntry(dstNT, srcNT, rule.getProbability());
                }
            } 
            insideUpdateInfo.put(key,productionMatrix);
        }
        
        // best chain of up to five zero-length productions into each non-terminal
        for(int ii=0;ii<productionMatrix.numRows();ii++) {
            double max = Double.NEGATIVE_INFINITY;
            for(int jj=0;jj<productionMatrix.numRows();jj++) {
                // rem is rebuilt for each source, so every source's powers start from the same new
                // matrix.
                SimpleMatrix rem = new SimpleMatrix(productionMatrix.numRows());
                // Math.log of a zero entry is negative infinity, so a source with no chain to ii
                // drops out of the max.
                max = Math.max(Math.log(rem.getEntry(jj,ii))+probs[jj],max);
                for(int shiftNo=0;shiftNo<5;shiftNo++) {
                    // Each pass left-multiplies by the production matrix, raising the power by
                    // one; five passes reach the fifth power.
                    rem = (SimpleMatrix)rem.productLeft(productionMatrix);
                    double newMax = Math.log(rem.getEntry(jj,ii))+probs[jj];
                    if(newMax>max) {
                        max = newMax;
                        // The traceback stores only the source index jj as destination, with no
                        // calculator, and is set only when a power reached by multiplication beats
                        // the running maximum.
                        cykVariables[row][col][ii]  = new TracebackFunction(row,col,jj,null);
                    }
                }
            }
            // probs holds the untouched copy, so later targets still read the original scores
            // after this write.
            probsZeroLength[ii] = max;
        }
    }
    /**
     * 
     * @param path
     * @param nonTerminal
     * @param row
     * @param col
     * @return The CYK-path
     */
    @Override
    public int[] getBestPath(List<PathInformation> path, int nonTerminal, int row, int col) {
        // Events are prepended, so the exit event added first ends up after everything found
        // later, leaving the list in reading order.
        path.add(0, new PathInformation(PathInformation.EVENT_EXITED, grammar, row, col));
        int leftPos = row, rightPos = col;
        int currentNonTerminal = nonTerminal;

        // Each step consumes one traceback entry at the current bounds. A binary split recurses
        // into its right part and narrows the right bound to the split point; any other entry asks
        // its stored sub-calculator for its best path and takes the returned bounds.
        while(currentNonTerminal<grammar.getNonTerminalCount()) {
            if(cykVariables[leftPos][rightPos][ currentNonTerminal ].getDstNonTerminal2()!=-1) {
                TracebackFunction tbf = cykVariables[leftPos][rightPos][currentNonTerminal];
                // The right part is traced before the left because events are prepended, so the
                // left part's events come out first.
                getBestPath(path, tbf.getDstNonTerminal2(), tbf.getMidPosition(), rightPos);
                rightPos = tbf.getMidPosition();
            } else {
                TracebackFunction tbf = cykVariables[leftPos][rightPos][currentNonTerminal];
                int[] newBounds  = tbf.getCalc().getBestPath(path, leftPos, rightPos);
                leftPos = newBounds[0];
                rightPos = newBounds[1];
            }
            
            // The next non-terminal is read from the traceback at the narrowed bounds.
            currentNonTerminal = cykVariables[leftPos][rightPos][currentNonTerminal].getDstNonTerminal();
        }
        path.add(0, new PathInformation(PathInformation.EVENT_ENTERED, grammar, leftPos, rightPos));
        // Returns the bounds left after the descent, for the caller to continue from.
        return new int[] {leftPos,rightPos};
    }
    /**
     * Unnormalized expected use of a rule over span [row, col]. It multiplies the outside score of
     * the rule's source, the inside score of what the rule produces there and the rule
     * probability, plus the emission probability from the model's provider for rules with a
     * terminal part. expMaxAdd divides it by the sequence probability to get a posterior.
     */
    public double getTotalProductionProbability(int row, int col, ProductionRule rule) {
        double prob = 0;
        int preNT  = rule.getSrcNonTerminal();
        if(rule instanceof NonTerminalProductionRule) {
            if(rule instanceof TwoNonTerminalProductionRule) {
                // Split points include both ends, so empty left or right halves are counted too.
                for(int mid=row;mid<=col;mid++) {
                    prob += outsideBeforeProduction[row][col][ preNT ]
                        *  insideBeforeProduction[row][mid][ ((TwoNonTerminalProductionRule)rule).getDstNonTerminal() ]
                        *  insideBeforeProduction[mid][col][ ((TwoNonTerminalProductionRule)rule).getDstNonTerminal2() ]
                        *  rule.getProbability();
                }
            } else {
                prob = outsideBeforeProduction[row][col][ preNT ]
                        *  insideBeforeProduction[row][col][ ((NonTerminalProductionRule)rule).getDstNonTerminal() ]
                        *  rule.getProbability();
            }
        } else {
            ModelDescription model = ((TerminalProductionRule)rule).getModel();
            ProbabilityCalculator calc = model.getCompatibleCalculator(dataObject);
            // The fresh calculator is pointed at the current data so its provider reads the same
            // sequence.
            calc.setDataObject(dataObject);
            // These casts require the model's calculator to be a SimpleCalculator, otherwise
            // ClassCastException is thrown; len is used as the width of the terminal part.
            ProbabilityProvider prov = ((SimpleCalculator)calc).getProbabilityProvider();
            int len = ((SimpleCalculator)calc).getLength();
            // Example with row 2, col 7 and len 3: a left rule's terminal starts at 2 and its
            // inner non-terminal covers [5, 7], while a right rule's inner part covers [2, 4] and
            // its terminal starts at 4. The bound checks drop spans too short for the terminal.
            if(rule instanceof LeftTerminalAndNonTerminalProductionRule && row+len<=col) {
                prob = outsideBeforeProduction[row][col][ preNT ]
                    *  insideBeforeProduction[row+len][col][ ((TerminalAndNonTerminalProductionRule)rule).getDstNonTerminal() ]
                    *  rule.getProbability()
                    *  prov.calculateProbability(row);
            } else if(rule instanceof RightTerminalAndNonTerminalProductionRule && col-len>=row) {
                prob = outsideBeforeProduction[row][col][ preNT ]
                    *  insideBeforeProduction[row][col-len][ ((TerminalAndNonTerminalProductionRule)rule).getDstNonTerminal() ]
                    *  rule.getProbability()
                    * prov.calculateProbability(col-len);
            } else if(rule instanceof TerminalProductionRule && row+len==col) { 
                prob = outsideBeforeProduction[row][col][ preNT ]
                    *  rule.getProbability();
            }
        }
        return prob;
    }

    // EXPECTATION-MAXIMIZATION
    @Override
    public void expMaxClear() {
        // Clears the counts of every rule and of each sub-calculator that is an
        // ExpectationMaximizer, ahead of a new round of expMaxAdd calls.
        for(int i=0;i<grammar.getProductionRuleCount();i++) {
            grammar.getProductionRule(i).expMaxClear();
        }
        for(int i=0;i<grammar.getProductionRuleCount();i++) {
            ProbabilityCalculator calc = productionCalculator[i];
            if(calc instanceof ExpectationMaximizer)
                ((ExpectationMaximizer)calc).expMaxClear();
        }
    }
    @Override
    public void expMaxAdd(double tick, double probability) {
        // Adds one sequence's expected counts; tick weights the sequence and probability is its
        // total probability. Position-aware sub-calculators get a posterior per span at the
        // terminal's start position, and overall ones get the call passed on. Every rule then gets
        // its posterior summed over all spans. The inside and outside tables must hold this
        // sequence's values.
        for(int i=0;i<terminalProductionRules.size();i++) {
            ProductionRule rule = (ProductionRule)terminalProductionRules.get(i);
            ProbabilityCalculator calc = productionCalculator[i];
            
            if(calc instanceof PositionExpectationMaximizer) {
                for(int row=0;row<=dataObject.getLength();row++) {
                    for(int col=row;col<=dataObject.getLength();col++) {
                        double ourProb = getTotalProductionProbability(row,col,rule) / probability;
                        if(ourProb!=0) {
                            if(rule instanceof LeftTerminalAndNonTerminalProductionRule) {
                                ((PositionExpectationMaximizer)calc).expMaxAdd(row, ourProb*tick);
                            } else if(rule instanceof RightTerminalAndNonTerminalProductionRule) {
                                ((PositionExpectationMaximizer)calc).expMaxAdd(col-((SimpleCalculator)calc).getLength(), ourProb*tick);
                            }
                        }
                    }
                }
            } else if(calc instanceof OverallExpectationMaximizer) {
                ((OverallExpectationMaximizer)calc).expMaxAdd(tick,probability);
            }
        }
        
        for(int i=0;i<grammar.getProductionRuleCount();i++) {
            ProductionRule rule = grammar.getProductionRule(i);
            for(int row=0;row<=dataObject.getLength();row++) {
                for(int col=row;col<=dataObject.getLength();col++) {
                    double prob = getTotalProductionProbability(row, col, grammar.getProductionRule(i)) / probability;
                    rule.expMaxAdd(prob*tick);
                }
            }
        }
    }
    @Override
    public void expMaxUpdate() {
        // Turns counts into probabilities per non-terminal: each outgoing rule's count is divided
        // by the sum over that non-terminal's outgoing rules, so counts 3 and 1 become 0.75 and
        // 0.25. A non-terminal whose counts sum to zero keeps its old probabilities and avoids a
        // division by zero. Sub-calculators that are ExpectationMaximizers are then updated.
        for(int i=0;i<grammar.getNonTerminalCount();i++) {
            NonTerminal nt = grammar.getNonTerminal(i);
            double total = 0;
            for(Iterator it=nt.getOutgoingProductions().iterator();it.hasNext();) {
                ProductionRule rule = (ProductionRule)it.next();
                total += rule.getExpMaxCount();
            }
            if(total!=0) {
                for(Iterator it=nt.getOutgoingProductions().iterator();it.hasNext();) {
                    ProductionRule rule = (ProductionRule)it.next();
                    rule.setProbability(rule.getExpMaxCount() / total);
                }
            }
        }
        for(int i=0;i<grammar.getProductionRuleCount();i++) {
            ProbabilityCalculator calc = productionCalculator[i];
            if(calc instanceof ExpectationMaximizer)
                ((ExpectationMaximizer)calc).expMaxUpdate();
        }
    }
    
    // OVERALL EXPECTATION MAXIMIZER
    @Override
    public void addPosteriorLabeling(double tick, double prob) {
        // Passes posterior labels down: position-aware sub-calculators receive, for every span,
        // the rule's posterior times tick at the span's start, and overall ones receive the call
        // unchanged.
        for(int i=0;i<grammar.getProductionRuleCount();i++) {
            ProbabilityCalculator calc = productionCalculator[i];
            if(calc instanceof PositionExpectationMaximizer) {
                for(int row=0;row<=dataObject.getLength();row++) {
                    for(int col=row;col<=dataObject.getLength();col++) {
                        double ourProb = getTotalProductionProbability(row, col, grammar.getProductionRule(i)) / prob;
                        ((PositionExpectationMaximizer)calc).addPosteriorLabeling(row, ourProb*tick);
                    }
                }
            } else if(calc instanceof OverallExpectationMaximizer) {
                ((OverallExpectationMaximizer)calc).addPosteriorLabeling(tick, prob);
            }
        }
    }

    @Override
    public void setMultiplier(double multiplier) {
        // The multiplier set here is also passed to every sub-calculator.
        super.setMultiplier(multiplier);
        
        for(int i=0;i<grammar.getProductionRuleCount();i++) {
            productionCalculator[i].setMultiplier(multiplier);
        }
    }
   
    public void print() {
        // Prints nested grammar calculators first, then this grammar's text to System.out.
        for(int i=0;i<grammar.getProductionRuleCount();i++) {
            ProbabilityCalculator calc = productionCalculator[i];
            if(calc instanceof GrammarCalculator)
                ((GrammarCalculator)calc).print();
        }
        
        System.out.println(grammar);
    
    }

    public ProbabilityCalculator[] getProductionCalculators() {
        // Returns the internal array itself, so replacing its elements changes the calculators
        // this object uses.
        return productionCalculator;
    }
}
