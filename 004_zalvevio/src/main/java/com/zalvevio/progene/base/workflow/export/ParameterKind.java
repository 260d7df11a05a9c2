/*
 * Tells entries apart: workflow INPUT or OUTPUT, or ALGO parameter.
 */
package com.zalvevio.progene.base.workflow.export;

enum ParameterKind {
        INPUT,
        OUTPUT,
        ALGO;

    }
