// Stand-in for the outside compiler service registry (com.veryant.obvivex.compiler.lookup): one registered service.
package com.veryant.obvivex.compiler.lookup;

/** A service registered in {@link Lookup}: the class it is registered under and the instance. */
public interface Item<T> {
    Class<T> getType();

    T getInstance();
}
