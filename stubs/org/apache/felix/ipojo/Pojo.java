package org.apache.felix.ipojo;

/**
 * Stand-in for the iPOJO-style runtime's Pojo: an object that a component runtime manages.
 */
public interface Pojo {

    /**
     * @return the component instance that manages this object
     */
    ComponentInstance getComponentInstance();
}
