/*
 * Turns a function name and its already-compiled argument expressions into one MolangExpr closure.
 * The argument count is checked at parse time, so a bad call fails while parsing rather than on
 * evaluation. Fixed-arity functions go through one() and two(), which capture the argument
 * expressions and apply a float lambda. min, max, in and random handle variable counts themselves.
 * Each returned closure re-evaluates its arguments against the same slot array v on every call,
 * and nothing is cached between calls.
 */
package com.seldania.spapacks.animation.cem;

/** Built-in Molang functions for the CEM parser, evaluated over a resolved slot array. */
final class MolangFunctions {

    private MolangFunctions() {
    }

    /**
     * name is the identifier before the parenthesis, a holds the compiled arguments in source
     * order, and s is the whole source, used only in error messages; an unknown name throws
     * IllegalArgumentException.
     */
    static MolangExpr compile(String name, MolangExpr[] a, String s) {
        return switch (name) {
            // Trigonometry, in radians unless the name ends in "d".
            case "sin" -> one(a, name, s, x -> (float) Math.sin(x));
            case "cos" -> one(a, name, s, x -> (float) Math.cos(x));
            case "tan" -> one(a, name, s, x -> (float) Math.tan(x));
            case "asin" -> one(a, name, s, x -> (float) Math.asin(x));
            case "acos" -> one(a, name, s, x -> (float) Math.acos(x));
            case "atan" -> one(a, name, s, x -> (float) Math.atan(x));
            case "sind" -> one(a, name, s, x -> (float) Math.sin(Math.toRadians(x)));
            case "cosd" -> one(a, name, s, x -> (float) Math.cos(Math.toRadians(x)));
            case "tand" -> one(a, name, s, x -> (float) Math.tan(Math.toRadians(x)));
            case "atan2" -> two(a, name, s, (y, x) -> (float) Math.atan2(y, x));
            case "torad" -> one(a, name, s, x -> (float) Math.toRadians(x));
            case "todeg" -> one(a, name, s, x -> (float) Math.toDegrees(x));
            case "wraprad" -> one(a, name, s, MolangFunctions::wrapRad);
            case "wrapdeg" -> one(a, name, s, MolangFunctions::wrapDeg);
            // Math.
            case "sqrt" -> one(a, name, s, x -> (float) Math.sqrt(x));
            case "exp" -> one(a, name, s, x -> (float) Math.exp(x));
            case "log" -> one(a, name, s, x -> (float) Math.log(x));
            case "log10" -> one(a, name, s, x -> (float) Math.log10(x));
            case "abs" -> one(a, name, s, Math::abs);
            // Math.round(float) rounds halves toward positive infinity, so round(2.5) is 3 and
            // round(-2.5) is -2.
            case "round" -> one(a, name, s, x -> (float) Math.round(x));
            case "floor" -> one(a, name, s, x -> (float) Math.floor(x));
            case "ceil" -> one(a, name, s, x -> (float) Math.ceil(x));
            // The cast to long truncates toward zero, so trunc(-1.7) is -1, and NaN casts to 0.
            case "trunc" -> one(a, name, s, x -> (float) (long) x);
            // Uses floor, so the result lies in [0,1) even for negative input: frac(-1.25) is
            // -1.25 - (-2) = 0.75.
            case "frac" -> one(a, name, s, x -> x - (float) Math.floor(x));
            case "sign", "signum" -> one(a, name, s, Math::signum);
            // At x = 0.5 this gives 0.75 - 0.25 = 0.5; the input is not clamped to [0,1].
            case "hermite_blend" -> one(a, name, s, x -> 3f * x * x - 2f * x * x * x);
            case "pow" -> two(a, name, s, (x, y) -> (float) Math.pow(x, y));
            // Java % keeps the sign of the dividend, so fmod(-5, 3) is -2; a zero divisor gives 0
            // instead of NaN.
            case "fmod" -> two(a, name, s, (x, y) -> y == 0 ? 0f : x % y);
            // Variadic / ternary.
            case "min" -> min(a, name, s);
            case "max" -> max(a, name, s);
            // The lower bound is tested first, so clamp(5, 0, 3) is 3, and with lo above hi, as in
            // clamp(1, 4, 2), the result is 4.
            case "clamp" -> {
                arity(a, 3, name, s);
                MolangExpr x = a[0];
                MolangExpr lo = a[1];
                MolangExpr hi = a[2];
                yield v -> {
                    float value = x.eval(v);
                    float low = lo.eval(v);
                    float high = hi.eval(v);
                    return value < low ? low : (value > high ? high : value);
                };
            }
            case "lerp" -> {
                // lerp(start, end, amount).
                arity(a, 3, name, s);
                MolangExpr x = a[0];
                MolangExpr y = a[1];
                MolangExpr t = a[2];
                yield v -> {
                    float start = x.eval(v);
                    // The amount is not clamped, so lerp(0, 10, 2) extrapolates to 20.
                    return start + (y.eval(v) - start) * t.eval(v);
                };
            }
            case "between" -> {
                arity(a, 3, name, s);
                MolangExpr x = a[0];
                MolangExpr lo = a[1];
                MolangExpr hi = a[2];
                yield v -> {
                    float value = x.eval(v);
                    // && short-circuits, so hi is evaluated only when x is at least lo; both
                    // bounds are inclusive, e.g. between(3, 1, 3) is 1.
                    return value >= lo.eval(v) && value <= hi.eval(v) ? 1f : 0f;
                };
            }
            case "in" -> {
                // in(value, candidate...) -> 1 when the first value equals any candidate.
                if (a.length < 2) {
                    throw new IllegalArgumentException("in() needs a value and candidates in: " + s);
                }
                yield v -> {
                    float x = a[0].eval(v);
                    for (int i = 1; i < a.length; i++) {
                        // Exact float equality: NaN never matches, and -0 matches 0.
                        if (a[i].eval(v) == x) {
                            return 1f;
                        }
                    }
                    return 0f;
                };
            }
            // random receives no name or source, so it accepts any argument count; arguments past
            // the second are not read.
            case "random" -> random(a);
            default -> throw new IllegalArgumentException("Unknown function '" + name + "' in: " + s);
        };
    }

    @FunctionalInterface
    private interface Unary {
        float apply(float x);
    }

    @FunctionalInterface
    private interface Binary {
        float apply(float x, float y);
    }

    /**
     * Captures a[0] once at compile time; the closure evaluates it on every call and passes the
     * result to f.
     */
    private static MolangExpr one(MolangExpr[] a, String name, String s, Unary f) {
        arity(a, 1, name, s);
        MolangExpr x = a[0];
        return v -> f.apply(x.eval(v));
    }

    /**
     * x is evaluated before y, so evaluation order follows the source order of the arguments.
     */
    private static MolangExpr two(MolangExpr[] a, String name, String s, Binary f) {
        arity(a, 2, name, s);
        MolangExpr x = a[0];
        MolangExpr y = a[1];
        return v -> f.apply(x.eval(v), y.eval(v));
    }

    private static MolangExpr min(MolangExpr[] a, String name, String s) {
        if (a.length < 1) {
            throw new IllegalArgumentException(name + "() needs arguments in: " + s);
        }
        return v -> {
            // Math.min returns NaN when either side is NaN, so a single NaN argument makes the
            // result NaN.
            float m = a[0].eval(v);
            for (int i = 1; i < a.length; i++) {
                m = Math.min(m, a[i].eval(v));
            }
            return m;
        };
    }

    private static MolangExpr max(MolangExpr[] a, String name, String s) {
        if (a.length < 1) {
            throw new IllegalArgumentException(name + "() needs arguments in: " + s);
        }
        return v -> {
            float m = a[0].eval(v);
            for (int i = 1; i < a.length; i++) {
                m = Math.max(m, a[i].eval(v));
            }
            return m;
        };
    }

    /** Molang random(): 0 args = uniform [0,1); 1 arg = a deterministic pseudo-random value in [0,1)
     * derived from the seed expression; 2 args = a uniform value in [min,max). */
    private static MolangExpr random(MolangExpr[] a) {
        if (a.length == 0) {
            // A new value on every evaluation, so two evaluations with the same slot array
            // generally differ.
            return v -> (float) Math.random();
        }
        if (a.length == 1) {
            MolangExpr seed = a[0];
            return v -> {
                // Only the seed value matters, through its float bit pattern, which is
                // xor-shifted, multiplied and xor-shifted again with no outside state.
                int h = Float.floatToIntBits(seed.eval(v));
                h ^= h >>> 16;
                h *= 0x45d9f3b;
                h ^= h >>> 16;
                // h >>> 8 keeps the top 24 bits as a non-negative int, and dividing by 16777216
                // (2^24) maps that into [0,1).
                return (h >>> 8) / 16777216f;
            };
        }
        MolangExpr lo = a[0];
        MolangExpr hi = a[1];
        return v -> {
            float l = lo.eval(v);
            // If hi is below lo the range runs downward, giving values in (hi, lo].
            return (float) (l + Math.random() * (hi.eval(v) - l));
        };
    }

    /**
     * Runs at compile time, so a wrong argument count throws before any closure exists.
     */
    private static void arity(MolangExpr[] a, int n, String name, String s) {
        if (a.length != n) {
            throw new IllegalArgumentException(name + "() takes " + n + " argument(s), got " + a.length + " in: " + s);
        }
    }

    /** Wrap an angle in radians into [-pi, pi]. */
    private static float wrapRad(float r) {
        float tau = (float) (Math.PI * 2);
        // Java % keeps the sign of r, so the remainder lies in (-tau, tau) and at most one of the
        // corrections below applies.
        r %= tau;
        if (r > Math.PI) {
            r -= tau;
        }
        if (r < -Math.PI) {
            r += tau;
        }
        return r;
    }

    /** Wrap an angle in degrees into [-180, 180]. */
    private static float wrapDeg(float d) {
        // For example 370 becomes 10; -190 stays -190 after % and is then raised to 170; exactly
        // 180 is left as 180.
        d %= 360f;
        if (d > 180f) {
            d -= 360f;
        }
        if (d < -180f) {
            d += 360f;
        }
        return d;
    }
}
