/*
 * Stand-in for Cloth Config's ValueHolder: anything with a current value.
 */
package me.shedaniel.clothconfig2.api;

public interface ValueHolder<T> {
    T getValue();
}
