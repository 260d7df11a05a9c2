/*
 * Lists the operators a criterion can offer, each carrying the text shown for it; toString returns
 * that text, while name() keeps the constant name.
 */
package com.zalvevio.api.clc.search.api;

/**
 * The operators used in conjuction with a specified <code>CriterionDefinition</code>.
 */
public enum SearchOperator{

    EQUAL_TO("="),
    NOT_EQUAL_TO("!="),
    LIKE("like"),
    NOT_LIKE("not like"),
    GT(">"),
    GTE(">="),
    LT("<"),
    LTE("<="),
    BEFORE("before"),
    AFTER("after"),
    CONTAINS("contains"),
    NOT_CONTAINS("does not contain"),
    IS_IN_LIST("is in list");

    private String presentationText;

    private SearchOperator(String s){
        this.presentationText = s;
    }

    /**
     * CriterionData saves name() rather than this text, since valueOf needs the constant name.
     */
    @Override
    public String toString(){
        return presentationText;
    }
}
