/*
 * Compiles Molang source text into nested MolangExpr closures in one left-to-right pass, with one
 * method per precedence level that calls the next tighter level for its operands. Identifiers,
 * including nbt(...) paths, are resolved to slot indices in the shared Symbols table during
 * parsing, so evaluation only indexes the float array passed to eval. Calls other than if and nbt
 * are compiled by MolangFunctions once their arguments are parsed. Each instance holds the cursor
 * pos and the nesting counter depth for one source string and is used by a single parse() call.
 */
package com.seldania.spapacks.animation.cem;

import java.util.ArrayList;
import java.util.List;

/** Recursive-descent parser that compiles a Molang body into a {@link MolangExpr}. The grammar runs
 * from lowest to highest precedence: {@code ||}, {@code &&}, {@code == !=}, {@code < <= > >=}, add, mul,
 * then unary and primary. Booleans are numeric (0/1) and every value is a float. */
public final class MolangParser {
    /** Cap on expression nesting depth, so a deeply nested expression fails as an
     * {@link IllegalArgumentException} rather than a raw {@link StackOverflowError}. */
    private static final int MAX_DEPTH = 200;

    private final String source;
    private final Symbols symbols;
    /**
     * Index of the next unread character of source, shared by every scanning method.
     */
    private int pos;
    /**
     * Current nesting, raised by descend() in or() and unary() and lowered when they return.
     */
    private int depth;

    private MolangParser(String source, Symbols symbols) {
        this.source = source;
        this.symbols = symbols;
    }

    /** Parse a full Molang body. A blank body compiles to a constant 0. */
    public static MolangExpr parse(String source, Symbols symbols) {
        // Blank input never reaches the scanner, so it registers no symbols.
        if (source == null || source.isBlank()) {
            return v -> 0f;
        }
        MolangParser p = new MolangParser(source, symbols);
        MolangExpr e = p.or();
        p.skipWs();
        // or() stops at the first character it cannot consume, so leftover text means bad input;
        // e.g. "1 2" fails at position 2.
        if (p.pos < p.source.length()) {
            throw new IllegalArgumentException("Unexpected '" + p.source.charAt(p.pos) + "' at " + p.pos + " in: " + source);
        }
        return e;
    }

    private MolangExpr or() {
        // Counted here and in unary(), so both parenthesised groups and chains of prefix operators
        // count toward MAX_DEPTH.
        descend();
        MolangExpr left = and();
        while (match("||")) {
            // left is copied into an effectively final local, as a lambda requires, before it is
            // reassigned; the loop builds left-associative chains.
            MolangExpr l = left;
            MolangExpr r = and();
            // Java || short-circuits, so r is not evaluated once l is nonzero; any nonzero value
            // counts as true.
            left = v -> l.eval(v) != 0f || r.eval(v) != 0f ? 1f : 0f;
        }
        depth--;
        return left;
    }

    private MolangExpr and() {
        MolangExpr left = equality();
        while (match("&&")) {
            MolangExpr l = left;
            MolangExpr r = equality();
            left = v -> l.eval(v) != 0f && r.eval(v) != 0f ? 1f : 0f;
        }
        return left;
    }

    private MolangExpr equality() {
        MolangExpr left = comparison();
        while (true) {
            MolangExpr l = left;
            if (match("==")) {
                MolangExpr r = comparison();
                // Exact float comparison with no tolerance.
                left = v -> l.eval(v) == r.eval(v) ? 1f : 0f;
            } else if (match("!=")) {
                MolangExpr r = comparison();
                left = v -> l.eval(v) != r.eval(v) ? 1f : 0f;
            } else {
                return left;
            }
        }
    }

    private MolangExpr comparison() {
        MolangExpr left = additive();
        while (true) {
            MolangExpr l = left;
            // The two-character operators are tried before > and <, otherwise >= would be read as
            // > followed by a stray =.
            if (match(">=")) {
                MolangExpr r = additive();
                left = v -> l.eval(v) >= r.eval(v) ? 1f : 0f;
            } else if (match("<=")) {
                MolangExpr r = additive();
                left = v -> l.eval(v) <= r.eval(v) ? 1f : 0f;
            } else if (match(">")) {
                MolangExpr r = additive();
                left = v -> l.eval(v) > r.eval(v) ? 1f : 0f;
            } else if (match("<")) {
                MolangExpr r = additive();
                left = v -> l.eval(v) < r.eval(v) ? 1f : 0f;
            } else {
                return left;
            }
        }
    }

    private MolangExpr additive() {
        MolangExpr left = term();
        while (true) {
            skipWs();
            char op = peek();
            // Left-associative: 5 - 2 - 1 builds (5 - 2) - 1 = 2.
            if (op == '+') {
                pos++;
                MolangExpr l = left;
                MolangExpr r = term();
                left = v -> l.eval(v) + r.eval(v);
            } else if (op == '-') {
                pos++;
                MolangExpr l = left;
                MolangExpr r = term();
                left = v -> l.eval(v) - r.eval(v);
            } else {
                return left;
            }
        }
    }

    private MolangExpr term() {
        MolangExpr left = unary();
        while (true) {
            skipWs();
            char op = peek();
            if (op == '*') {
                pos++;
                MolangExpr l = left;
                MolangExpr r = unary();
                left = v -> l.eval(v) * r.eval(v);
            } else if (op == '/') {
                pos++;
                MolangExpr l = left;
                MolangExpr r = unary();
                // The divisor is evaluated first and the dividend only when it is nonzero, so x /
                // 0 gives 0 instead of Infinity or NaN.
                left = v -> {
                    float d = r.eval(v);
                    return d == 0f ? 0f : l.eval(v) / d;
                };
            } else if (op == '%') {
                // Modulo by zero yields 0, like fmod(), rather than NaN.
                pos++;
                MolangExpr l = left;
                MolangExpr r = unary();
                left = v -> {
                    float d = r.eval(v);
                    return d == 0f ? 0f : l.eval(v) % d;
                };
            } else {
                return left;
            }
        }
    }

    private MolangExpr unary() {
        // Every prefix operator recurses through here, so --x uses three levels: one per minus
        // sign and one for the operand.
        descend();
        MolangExpr e = unaryOperand();
        depth--;
        return e;
    }

    private void descend() {
        if (++depth > MAX_DEPTH) {
            throw new IllegalArgumentException("Expression nests deeper than " + MAX_DEPTH + " in: " + source);
        }
    }

    private MolangExpr unaryOperand() {
        skipWs();
        char c = peek();
        if (c == '+') {
            pos++;
            // Unary plus compiles to its operand unchanged.
            return unary();
        }
        if (c == '-') {
            pos++;
            // Negative literals are parsed this way, so -2 is negation applied to the constant 2.
            MolangExpr operand = unary();
            return v -> -operand.eval(v);
        }
        if (c == '!') {
            pos++;
            MolangExpr operand = unary();
            // Logical not: 0 becomes 1, and every other value, NaN included, becomes 0.
            return v -> operand.eval(v) == 0f ? 1f : 0f;
        }
        return primary();
    }

    private MolangExpr primary() {
        skipWs();
        char c = peek();
        if (c == '(') {
            pos++;
            // A parenthesised group restarts at the lowest precedence level.
            MolangExpr e = or();
            expect(')');
            return e;
        }
        // A leading '.' starts a number, so .5 is read as 0.5.
        if (isDigit(c) || c == '.') {
            return number();
        }
        if (isIdentStart(c)) {
            return identifier();
        }
        // Also reached at end of input, where peek() reports '\0'.
        throw new IllegalArgumentException("Unexpected '" + c + "' at " + pos + " in: " + source);
    }

    private MolangExpr identifier() {
        int start = pos;
        // '.' is an identifier part, so a dotted name such as q.x is read as one symbol name.
        while (pos < source.length() && isIdentPart(source.charAt(pos))) {
            pos++;
        }
        String name = source.substring(start, pos);
        skipWs();
        // Whitespace is allowed between a name and its '('.
        if (peek() == '(') {
            return call(name);
        }
        return switch (name) {
            // These four names become constants and never get slots.
            case "pi" -> v -> (float) Math.PI;
            case "e" -> v -> (float) Math.E;
            case "true" -> v -> 1f;
            case "false" -> v -> 0f;
            default -> {
                int slot = symbols.slot(name); // throws if the symbol table is frozen
                // The closure reads v[slot], so the array passed to eval must hold at least
                // symbols.size() elements.
                yield v -> v[slot];
            }
        };
    }

    private MolangExpr call(String name) {
        // nbt( path ) yields the value in the path's slot; nbt( path , expected ) compares it to an
        // expected numeric.
        if (name.equals("nbt")) {
            expect('(');
            // The path is taken as raw text, not parsed as an expression, and stops at the first
            // ',' or ')'.
            String path = rawArgument();
            Float wanted = null;
            int mark = pos;
            if (pos < source.length() && source.charAt(pos) == ',') {
                pos++;
                // Quote characters are stripped, so nbt(p, "20") and nbt(p, 20) both compare
                // against 20.
                String raw = rawArgument().replace("\"", "").replace("'", "").trim();
                try {
                    wanted = Float.parseFloat(raw);
                } catch (NumberFormatException ignored) {
                    // Not a number: rewind and let skipToClose() skip the argument, reading the plain value.
                    pos = mark;
                }
            }
            // Consumes the rest of the call through its closing ')', including a non-numeric
            // second argument left in place by the rewind.
            skipToClose();
            // The nbt: prefix cannot clash with a plain identifier, because ':' is not an
            // identifier character.
            int slot = symbols.slot("nbt:" + path);
            if (wanted != null) {
                float w = wanted;
                // Exact equality: the result is 1 only when the slot holds exactly the expected
                // value.
                return v -> v[slot] == w ? 1f : 0f;
            }
            return v -> v[slot];
        }
        expect('(');
        List<MolangExpr> args = new ArrayList<>();
        skipWs();
        if (peek() != ')') {
            // Each argument is a full expression; an empty list, as in random(), leaves the array
            // empty.
            args.add(or());
            skipWs();
            while (peek() == ',') {
                pos++;
                args.add(or());
                skipWs();
            }
        }
        expect(')');
        MolangExpr[] a = args.toArray(new MolangExpr[0]);
        // if is handled here so that only the chosen branch is evaluated; every other name goes to
        // MolangFunctions, and by then its arguments have already registered their symbols.
        return name.equals("if") ? conditional(a) : MolangFunctions.compile(name, a, source);
    }

    /** Molang conditional: {@code if(c1, v1, [c2, v2, ...], else)}. Evaluates to the value paired with
     * the first true condition, or the trailing else value when none hold. */
    private MolangExpr conditional(MolangExpr[] a) {
        // Needs an odd count of at least three, meaning condition/value pairs plus one else value;
        // four arguments, for example, fail.
        if (a.length < 3 || a.length % 2 == 0) {
            throw new IllegalArgumentException("if() needs (cond, then, ..., else) in: " + source);
        }
        if (a.length == 3) {
            MolangExpr test = a[0];
            MolangExpr yes = a[1];
            MolangExpr no = a[2];
            // With three arguments the loop is skipped, and only the selected branch is evaluated.
            return v -> test.eval(v) != 0f ? yes.eval(v) : no.eval(v);
        }
        return v -> {
            // i + 1 < a.length stops before the last element, the else value; for if(a, 1, b, 2,
            // 3) a nonzero a gives 1, otherwise a nonzero b gives 2, otherwise 3.
            for (int i = 0; i + 1 < a.length; i += 2) {
                if (a[i].eval(v) != 0f) {
                    return a[i + 1].eval(v);
                }
            }
            return a[a.length - 1].eval(v);
        };
    }

    /** Take a raw argument slice: up to the next {@code ,} or {@code )}, trimmed. */
    private String rawArgument() {
        skipWs();
        int start = pos;
        // The delimiter is left unconsumed for the caller.
        while (pos < source.length() && source.charAt(pos) != ',' && source.charAt(pos) != ')') {
            pos++;
        }
        return source.substring(start, pos).trim();
    }

    /** Advance past a balanced {@code (...)} group whose opening paren has already been consumed. */
    private void skipToClose() {
        int open = 1;
        // Counts nested parentheses so the loop ends just after the ')' matching the one already
        // consumed.
        while (pos < source.length() && open > 0) {
            char c = source.charAt(pos++);
            if (c == '(') {
                open++;
            } else if (c == ')') {
                open--;
            }
        }
        if (open != 0) {
            // Reached when the input ends first, e.g. for nbt(x with no closing parenthesis.
            throw new IllegalArgumentException("Unbalanced nbt(...) in: " + source);
        }
    }

    private MolangExpr number() {
        int start = pos;
        // Only digits and dots are scanned, with no sign or exponent; a run such as 1.2.3 makes
        // Float.parseFloat throw NumberFormatException, a subclass of IllegalArgumentException.
        while (pos < source.length() && (isDigit(source.charAt(pos)) || source.charAt(pos) == '.')) {
            pos++;
        }
        float value = Float.parseFloat(source.substring(start, pos));
        return v -> value;
    }

    private boolean match(String token) {
        skipWs();
        // The token is consumed only on a match; a failed match still leaves pos past the skipped
        // whitespace.
        if (source.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private void skipWs() {
        while (pos < source.length() && Character.isWhitespace(source.charAt(pos))) {
            pos++;
        }
    }

    private char peek() {
        // Returns '\0' past the end, which equals no operator, digit or identifier start, so
        // callers need no bounds checks.
        return pos < source.length() ? source.charAt(pos) : '\0';
    }

    private void expect(char c) {
        // Skips whitespace first, so parentheses and commas may be surrounded by spaces.
        skipWs();
        if (peek() != c) {
            throw new IllegalArgumentException("Expected '" + c + "' at " + pos + " in: " + source);
        }
        pos++;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isIdentStart(char c) {
        // ASCII letters and '_' only; digits and '.' may follow but cannot start a name.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
    }

    private static boolean isIdentPart(char c) {
        return isIdentStart(c) || isDigit(c) || c == '.';
    }
}
