/*
 * A compiled Molang expression: reads its inputs from the slot array that its Symbols table indexes.
 */
package com.seldania.spapacks.animation.cem;

@FunctionalInterface
public interface MolangExpr {
    float eval(float[] slots);
}
