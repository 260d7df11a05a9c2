/*
 * Holds an HMM as arrays of states and transitions, with start and end given as state indices. The
 * constructor links each transition to the outgoing list of its source state, then fills a square
 * state-by-state matrix from those lists. For serialization, writeReplace puts a NewHmmValue in
 * place of the model, and restoreState copies the start and end indices, both arrays and the name
 * back from one. Each call to getCompatibleCalculator builds a new HmmCalculator over this model
 * and a data object.
 */
package com.zalvevio.api.clc.algorithms.newhmm.hmm;

import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.algorithms.grammars.Grammar;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.models.AbstractModelDescription;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.HmmCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.NewHmmValue;

import java.io.ObjectStreamException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;

/**
 * The Hmm class is a model description and also handles the state and
 * transition architecture.
*/
public class Hmm extends AbstractModelDescription implements HmmIF, Replaceable {

    private static final long serialVersionUID = 8467454595668208416L;

    private NewHmmState [] states;
    private HmmTransition [] transitions;
    private int startState;
    private int endState;
    /**
     * Row is the source state index and column the destination; a later transition with the same
     * source and destination overwrites the earlier entry.
     */
    private SimpleMatrix transitionMatrix;


  /**
   * Leaves the arrays null and both indices at zero until restoreState assigns them.
   */
  public Hmm() {
  }

    /**
     * Constructor
     * @param   states  an array of hmm-states
     * @param   transitions an array of hmm-transitions
     * @param   startState  the index of the start state
     * @param   endState    the index of the end state
     */
    public Hmm(NewHmmState [] states, HmmTransition [] transitions, int startState, int endState) {

        this.states = states;
        this.transitions = transitions;
        this.startState = startState;
        this.endState = endState;

        // States may already carry outgoing transitions, for example from another Hmm built on the
        // same state objects, so they are cleared first to avoid duplicate links when the loop
        // below adds them again.
        for(int s = 0; s < states.length; s++) {
            states[s].removeAllOutgoingTransitions();
        }

        for(int c = 0; c < transitions.length; c++) {
            // The source index must lie in 0..states.length-1, or the next line throws
            // ArrayIndexOutOfBoundsException.
            int stateindex = transitions[c].getSrcState();
            states[stateindex].addOutgoingTransition(transitions[c]);
        }

        // Built only after the outgoing lists are filled, because it reads its entries from those
        // lists rather than from the transitions array.
        transitionMatrix = new SimpleMatrix(states.length, states.length);
        for(int s = 0; s < states.length; s++) {
            Iterator ix = states[s].getOutgoingTransitions().iterator();
            while(ix.hasNext()) {
                HmmTransition trans = (HmmTransition)ix.next();
                transitionMatrix.setEntry(s, trans.getDstState(), trans.getProbability());
            }
        }


    }


    public int getStartState() {
        return this.startState;    
    }

    public int getEndState() {
        return this.endState;    
    }

    public int getStateCount() {
        return this.states.length;    
    }
    
    public NewHmmState getState(int i) {
        return this.states[i]; 
    }

    public NewHmmState [] getStates() {
        return this.states;
    }

    public int getTransitionCount() {
        return this.transitions.length; 
    }

    public HmmTransition getTransition(int j) {
        return this.transitions[j];
    }

    public HmmTransition [] getTransitions() {
        return this.transitions;
    }

    /**
     * Linear scan using equals, so the first matching transition wins; returns -1 when none
     * matches.
     */
    public  int getTransitionIndex(HmmTransition transition) {
         int transIndex = -1;
        for(int k = 0; k < transitions.length; k++) {
            if(transitions[k].equals(transition)) {
                transIndex = k;
             break;
            }
        }
        return transIndex;
    }

    public SimpleMatrix getTransitionMatrix() {
        return this.transitionMatrix;
    }

    public String toString() {
        return toString(0);
    }

    /**
     * Writes each transition as "transition i: src -> dst (p)" with p to three decimals (0.12345
     * becomes "0.123"), then a blank line, then each state's model indented one level deeper.
     */
    public String toString(int indent) {
        StringBuffer buffer = new StringBuffer();
        NumberFormat format = new DecimalFormat("0.000");
        for(int i = 0; i < transitions.length; i++) {
            indent(buffer, indent);
            buffer.append("transition ");
            buffer.append(i);
            buffer.append(": ");
            buffer.append(transitions[i].getSrcState());
            buffer.append(" -> ");
            buffer.append(transitions[i].getDstState());
            buffer.append(" (");
            buffer.append(format.format(transitions[i].getProbability()));
            buffer.append(")");
            buffer.append(Platform.getLineSeparator());
        }
        indent(buffer, indent);
        buffer.append(Platform.getLineSeparator());
        for(int i = 0; i < states.length; i ++) {
            indent(buffer, indent);
            buffer.append("State ");
            buffer.append(i);
            buffer.append(":");
            buffer.append(Platform.getLineSeparator());
            buffer.append(states[i].getModel().toString(indent + 1));
        }
        return buffer.toString();    
    }

    /**
     * Each indent level adds two spaces.
     */
    private void indent(StringBuffer buffer, int indent) {
        for(int i = 0; i < indent; i++) {
            buffer.append("  ");
        }
    }

    public ProbabilityCalculator getCompatibleCalculator(SequentialDataObject dataObject) {
        return new HmmCalculator(this, dataObject);
    }




    /**
     * Only the array slots are copied into the Object arrays; the transition and state objects
     * themselves are shared with this model.
     */
    public Object writeReplace() throws ObjectStreamException {
        NewHmmValue state = new NewHmmValue();
        state.startState = this.startState;
        state.endState = this.endState;

        state.transitions = new Object[this.transitions.length];
        for(int t = 0; t < this.transitions.length; t++) {
            Object transObj = this.transitions[t];
            state.transitions[t] = transObj;
        }

        state.states = new Object[this.states.length];
        for(int i = 0; i < this.states.length; i++) {
            Object stateObj = this.states[i];
            state.states[i] = stateObj;
        }

        state.name = this.getName();
  

        return state;
    }

    /** Restore the state of this object.
     *  
     *  @param state The transformed state
     * @throws java.io.ObjectStreamException
    */
    public void restoreState(Object state) throws ObjectStreamException {
       // Throws ClassCastException if the given object is not a NewHmmValue.
       NewHmmValue hmmValue = (NewHmmValue) state;
       this.startState = hmmValue.startState;
       this.endState = hmmValue.endState;

        // The restored arrays keep the element order of the value, so transition and state indices
        // stay the same as when the value was written.
        this.transitions = new HmmTransition[hmmValue.transitions.length];
         for(int c = 0; c < transitions.length; c++) {
              transitions[c] = (HmmTransition)hmmValue.transitions[c]; 
        }

        this.states = new NewHmmState[hmmValue.states.length];
        for(int b = 0; b < states.length; b++) {
            states[b] = (NewHmmState)hmmValue.states[b];
        }

        this.setName(hmmValue.name);
    }

    /** Get the class key for this implementation.
    *@return The class key
    */
    public String getClassKey() {
        // A fixed string, so it does not depend on the runtime class.
        return "com.zalvevio.api.free.algorithms.newhmm.hmm.NewHmm";    
    }

    /**
     * Returns null for any data object.
     */
    public Grammar getGrammar(SequentialDataObject sequentialDataObject) {
        return null;
    }

}
