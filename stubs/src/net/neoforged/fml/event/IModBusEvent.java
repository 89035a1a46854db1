/*
 * Stand-in for FML's IModBusEvent: marks the events posted on a mod's own bus. A bus built with
 * BusBuilder.markerType(IModBusEvent.class) accepts listeners only for events carrying it.
 */
package net.neoforged.fml.event;

public interface IModBusEvent {}
