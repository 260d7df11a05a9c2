/*
 * Kind of exported element: a workflow input, a workflow output or an algorithm parameter.
 */
package com.zalvevio.progene.base.workflow.export;

enum ElementType {
	INPUT, OUTPUT, ALGO
}
