/*
 * Wraps a compiled Molang expression with its source text. eval returns the float result for the
 * given slot values, and test treats any nonzero result, NaN included, as true. compile returns
 * the shared ZERO or ONE for blank and literal sources and otherwise parses. It rejects any newly
 * added name that is neither x.*, checked by ExternalVars, nor v.*. newSymbols builds the table
 * whose first slots must line up with the Signal ordinals.
 */
package com.seldania.spapacks.anim.graph;

import com.seldania.spapacks.anim.signal.ExternalVars;
import com.seldania.spapacks.anim.signal.Signal;
import com.seldania.spapacks.animation.cem.MolangExpr;
import com.seldania.spapacks.animation.cem.MolangParser;
import com.seldania.spapacks.animation.cem.Symbols;

public final class Expr {
    public static final Expr ZERO = new Expr("0", v -> 0f);
    public static final Expr ONE = new Expr("1", v -> 1f);

    private final String source;
    private final MolangExpr compiled;

    private Expr(String source, MolangExpr compiled) {
        this.source = source;
        this.compiled = compiled;
    }

    public float eval(float[] slots) {
        return compiled.eval(slots);
    }

    public boolean test(float[] slots) {
        return compiled.eval(slots) != 0f;
    }

    @Override
    public String toString() {
        return source;
    }

    /** A symbol table with every signal registered at its ordinal slot. */
    public static Symbols newSymbols() {
        Symbols symbols = new Symbols();
        for (Signal s : Signal.values()) {
            // Signals are read by ordinal, so a mismatch throws here instead of leading to wrong
            // slots later.
            if (symbols.slot(s.key) != s.ordinal()) throw new IllegalStateException("Signal slots out of order");
        }
        return symbols;
    }

    static Expr compile(String source, Symbols symbols) {
        if (source == null || source.isBlank()) return ZERO;
        String s = source.trim();
        // Literal true, false, 1 and 0 reuse the shared constants and skip parsing.
        if (s.equals("1") || s.equals("true")) return ONE;
        if (s.equals("0") || s.equals("false")) return ZERO;
        // Only names this parse adds are checked; names already in the table, signals included,
        // pass as they are.
        int before = symbols.size();
        MolangExpr compiled = MolangParser.parse(s, symbols);
        for (int slot = before; slot < symbols.size(); slot++) {
            String name = symbols.nameOf(slot);
            if (name.startsWith("x.")) {
                ExternalVars.check(name.substring(2));
                continue;
            }
            if (name.startsWith("v.")) continue; // declared variable
            // For example, a bare new name "foo" throws here, while "v.foo" is accepted as a
            // variable.
            throw new IllegalArgumentException("unknown name \"" + name
                    + "\" in: " + s + " (signals are q.*, variables v.*, other mods' x.*)");
        }
        return new Expr(s, compiled);
    }
}
