/*
 * Stand-in for Cloth Config's Requirement: a condition checked each time it is asked, so one built
 * over an entry follows that entry's current on-screen value.
 */
package me.shedaniel.clothconfig2.api;

@FunctionalInterface
public interface Requirement {
    boolean check();

    static Requirement isTrue(ValueHolder<Boolean> holder) {return () -> Boolean.TRUE.equals(holder.getValue());}

    static Requirement isFalse(ValueHolder<Boolean> holder) {return () -> Boolean.FALSE.equals(holder.getValue());}
}
