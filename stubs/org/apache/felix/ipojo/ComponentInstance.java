package org.apache.felix.ipojo;

/**
 * Stand-in for the iPOJO-style runtime's ComponentInstance: an instance of a component.
 */
public interface ComponentInstance {
}
