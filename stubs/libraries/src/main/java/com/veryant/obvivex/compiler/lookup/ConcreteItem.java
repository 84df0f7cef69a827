// Stand-in for the outside compiler service registry (com.veryant.obvivex.compiler.lookup): an item holding a fixed instance.
package com.veryant.obvivex.compiler.lookup;

/** An {@link Item} that holds one given instance. */
public final class ConcreteItem<T> implements Item<T> {
    private final Class<T> type;
    private final T instance;

    private ConcreteItem(Class<T> type, T instance) {
        this.type = type;
        this.instance = instance;
    }

    public static <T> ConcreteItem<T> create(Class<T> type, T instance) {
        if (type == null)
            throw new IllegalArgumentException("type is null");
        if (instance != null && !type.isInstance(instance))
            throw new IllegalArgumentException(instance + " is not a " + type.getName());
        return new ConcreteItem<>(type, instance);
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    @Override
    public T getInstance() {
        return instance;
    }
}
