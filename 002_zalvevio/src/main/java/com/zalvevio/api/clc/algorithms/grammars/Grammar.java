/*
 * Holds a probabilistic grammar as an array of non-terminals and an array of production rules that
 * refer to non-terminals by integer index, and serves it as a model description. The four-argument
 * constructor links each rule to its source non-terminal's outgoing list and sorts the rules into
 * four per-kind lists, which callers read through the list getters. getCompatibleCalculator hands
 * the grammar and a data object to a GrammarCalculator. For serialization, writeReplace packs the
 * two arrays and the name into a GrammarValue, and restoreState unpacks one back into the arrays.
 */
package com.zalvevio.api.clc.algorithms.grammars;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.models.AbstractModelDescription;
import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.GrammarValue;

import java.io.ObjectStreamException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class Grammar extends AbstractModelDescription
        implements ModelDescription, Replaceable {

	private static final long serialVersionUID = 8467454595668208416L;
	/**
	 * Indexed by the integer source non-terminal that each rule stores; the constructor uses
	 * getSrcNonTerminal() directly as an index into this array.
	 */
	private NonTerminal[] nonTerminals;
    private ProductionRule[] productionRules;

    /**
     * Terminal rules that are not TerminalAndNonTerminalProductionRule; together with
     * terminalAndNonTerminalProductionRules it splits allTerminalProductionRules in two.
     */
    private List<TerminalProductionRule> onlyTerminalProductionRules;
    private List<TerminalProductionRule> allTerminalProductionRules;
    private List<TerminalAndNonTerminalProductionRule> terminalAndNonTerminalProductionRules;
    private List<NonTerminalProductionRule> nonTerminalProductionRules;


    /**
     * Leaves every field null; restoreState sets the two arrays and the name, while the four
     * per-kind lists are filled only by the four-argument constructor.
     */
    public Grammar() {
    }

    public Grammar(NonTerminal[] nonTerminals,
                   ProductionRule[] productionRules, int startSymbol, int leader) {
        this.nonTerminals = nonTerminals;
        this.productionRules = productionRules;

        onlyTerminalProductionRules = new ArrayList<TerminalProductionRule>();
        terminalAndNonTerminalProductionRules = new ArrayList<TerminalAndNonTerminalProductionRule>();
        allTerminalProductionRules = new ArrayList<TerminalProductionRule>();
        nonTerminalProductionRules = new ArrayList<NonTerminalProductionRule>();

        // Let the non terminals know their outgoing productions
        for (int i = 0; i < nonTerminals.length; i++) {
            // Clearing first means a non-terminal that was already used in another grammar does
            // not keep that grammar's rules; without it, outgoing lists would grow with each
            // grammar built over the same objects.
            nonTerminals[i].removeAllOutgoingProductions();
        }

        for (int i = 0; i < productionRules.length; i++) {
            // Each rule's source index must lie in 0..nonTerminals.length-1, or this throws
            // ArrayIndexOutOfBoundsException. Rules are appended in array order, so each outgoing
            // list keeps the order of productionRules.
            nonTerminals[productionRules[i].getSrcNonTerminal()].addOutgoingProduction(productionRules[i]);
        }

        for (int i = 0; i < nonTerminals.length; i++) {
            nonTerminals[i].removeAllIncomingProductions();
        }

        // Sort the production rules by kind
        for (int i = 0; i < productionRules.length; i++) {
            ProductionRule pr = productionRules[i];

            // Example: rules [T, TN, N], with T a plain TerminalProductionRule, TN a
            // TerminalAndNonTerminalProductionRule and N a NonTerminalProductionRule, give all=[T,
            // TN], onlyTerminal=[T], terminalAndNonTerminal=[TN] and nonTerminal=[N].
            if (pr instanceof TerminalProductionRule) {
                allTerminalProductionRules.add((TerminalProductionRule) pr);

                if (pr instanceof TerminalAndNonTerminalProductionRule)
                    terminalAndNonTerminalProductionRules.add((TerminalAndNonTerminalProductionRule) pr);
                else
                    onlyTerminalProductionRules.add((TerminalProductionRule) pr);

            } else {
                // Any rule that is not a TerminalProductionRule is cast here, so a ProductionRule
                // of any other kind throws ClassCastException.
                nonTerminalProductionRules.add((NonTerminalProductionRule) pr);
            }
        }
    }

    public int getNonTerminalCount() {
        return nonTerminals.length;
    }

    public NonTerminal getNonTerminal(int i) {
        return nonTerminals[i];
    }

    public int getProductionRuleCount() {
        return productionRules.length;
    }

    public ProductionRule getProductionRule(int i) {
        return productionRules[i];
    }

    /**
     * Linear scan with equals that returns the first matching position, or -1 when there is no
     * match; for rules [a, b, a], looking up a gives 0.
     */
    public int getProductionRuleIndex(ProductionRule productionRule) {
        int val = -1;
        for (int i = 0; i < productionRules.length; i++) {
            if (productionRules[i].equals(productionRule)) {
                val = i;
                break;
            }
        }
        return val;
    }

    //
    // Ui methods
    //
    public String toString() {
        return toString(0);
    }

    /**
     * Builds two sections: one summary line per rule, then a blank line, then each rule's header
     * followed, for terminal rules only, by its model's own text at indent + 1. Probabilities are
     * formatted to three decimals, so 0.5 prints as 0.500.
     */
    public String toString(int indent) {
        StringBuffer buf = new StringBuffer();
        NumberFormat nf = new DecimalFormat("0.000");
        for (int i = 0; i < productionRules.length; i++) {
            indent(buf, indent);
            buf.append("ProductionRule ");
            buf.append(i);
            buf.append(": ");
            buf.append(productionRules[i].getSrcNonTerminal());
            buf.append(" -> ");

            // Appended for every rule. The destination parts below are appended with no separator
            // between them.
            buf.append("(Terminal for this prodution) ");
            if (productionRules[i] instanceof TerminalAndNonTerminalProductionRule) {
                buf.append(((TerminalAndNonTerminalProductionRule) productionRules[i]).getDstNonTerminal());
            }

            if (productionRules[i] instanceof NonTerminalProductionRule) {
                buf.append(((NonTerminalProductionRule) productionRules[i]).getDstNonTerminal());
            }

            // The kind checks are independent, so a rule that matches several kinds contributes
            // each part. Every TerminalProductionRule, including a
            // TerminalAndNonTerminalProductionRule, ends with End.
            if (productionRules[i] instanceof TwoNonTerminalProductionRule) {
                TwoNonTerminalProductionRule tntpr = (TwoNonTerminalProductionRule) productionRules[i];

                buf.append(tntpr.getDstNonTerminal());
                buf.append(tntpr.getDstNonTerminal2());
            }

            if (productionRules[i] instanceof TerminalProductionRule) {
                buf.append("End");
            }

            buf.append(" (");
            buf.append(nf.format(productionRules[i].getProbability()));
            buf.append(")");
            buf.append(Platform.getLineSeparator());
        }

        indent(buf, indent);
        buf.append(Platform.getLineSeparator());

        for (int i = 0; i < productionRules.length; i++) {
            indent(buf, indent);
            buf.append("ProductionRule ");
            buf.append(i);
            buf.append(":");
            buf.append(Platform.getLineSeparator());

            if (productionRules[i] instanceof TerminalProductionRule) {
                // Rules that are not a TerminalProductionRule get only their header line in this
                // section.
                buf.append(((TerminalProductionRule) productionRules[i]).getModel().toString(indent + 1));
            }
        }

        return buf.toString();
    }

    /**
     * Two spaces per level; an indent of zero or less adds nothing.
     */
    private void indent(StringBuffer buf, int indent) {
        for (int i = 0; i < indent; i++) {
            buf.append("  ");
        }
    }

    ///
    /// PROBABILITYMODEL
    ///
    public ProbabilityCalculator getCompatibleCalculator(
            SequentialDataObject sequentialDataObject
    ) {
        // Builds a new GrammarCalculator on every call, bound to this grammar and the given data
        // object.
        return new GrammarCalculator(this, sequentialDataObject);
    }

    ///
    /// SERIALIZATION
    ///

    public Object writeReplace()
            throws ObjectStreamException {
        // Java serialization writes the returned GrammarValue in place of this object. The loops
        // copy references, so the value holds the same rule and non-terminal objects as this
        // grammar.
        GrammarValue grammarValue = new GrammarValue();
        grammarValue.productionRules = new Object[productionRules.length];
        for (int i = 0; i < productionRules.length; i++) {
            grammarValue.productionRules[i] = (Object) productionRules[i];
        }
        grammarValue.nonTerminals = new Object[nonTerminals.length];
        for (int i = 0; i < nonTerminals.length; i++) {
            grammarValue.nonTerminals[i] = (Object) nonTerminals[i];
        }
        grammarValue.name = getName();
        return grammarValue;
    }


    public void restoreState(Object o)
            throws ObjectStreamException {
        // Expects a GrammarValue whose arrays hold ProductionRule and NonTerminal objects; an
        // object of any other type throws ClassCastException at one of the casts.
        GrammarValue grammarValue = (GrammarValue) o;
        productionRules = new ProductionRule[grammarValue.productionRules.length];
        for (int i = 0; i < productionRules.length; i++) {
            productionRules[i] = (ProductionRule) grammarValue.productionRules[i];
        }
        nonTerminals = new NonTerminal[grammarValue.nonTerminals.length];
        for (int i = 0; i < nonTerminals.length; i++) {
            nonTerminals[i] = (NonTerminal) grammarValue.nonTerminals[i];
        }
        setName(grammarValue.name);
    }


    public String getClassKey() {
        return "com.zalvevio.api.free.algorithms.grammars.Grammar";
    }

    /**
     * These getters return the live lists, so changes a caller makes alter the grammar's own
     * lists. They are null on a grammar made with the no-argument constructor.
     */
    public List<TerminalProductionRule> getAllTerminalProductionRules() {
        return allTerminalProductionRules;
    }

    public List<TerminalProductionRule> getOnlyTerminalProductionRules() {
        return onlyTerminalProductionRules;
    }

    public List<TerminalAndNonTerminalProductionRule> getTerminalAndNonTerminalProductionRules() {
        return terminalAndNonTerminalProductionRules;
    }

    public List<NonTerminalProductionRule> getNonTerminalProductionRules() {
        return nonTerminalProductionRules;
    }
}
