/*
 * Stand-in Threads app: the app's own immutable list type, made only by its copyOf factory.
 */
package com.instagram.barcelona.collect;

import java.util.AbstractList;
import java.util.Collection;

public final class FrozenList<E> extends AbstractList<E> {
    private final Object[] elements;

    private FrozenList(Object[] elements) {
        this.elements = elements;
    }

    public static <E> FrozenList<E> copyOf(Collection<? extends E> items) {
        return new FrozenList<>(items.toArray());
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int index) {
        return (E) elements[index];
    }

    @Override
    public int size() {
        return elements.length;
    }
}
