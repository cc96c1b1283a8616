package com.pelnenix.util;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Collection helpers.
 */
public abstract class CollectionUtility {

    /**
     * Returns a new list holding, in iteration order, the elements the predicate accepts. The
     * given collection is not changed. A null collection gives an empty list.
     */
    public static <T> Collection<T> filter(Collection<T> collection, Predicate<? super T> predicate) {
        Collection<T> result = new ArrayList<T>();
        if (collection != null) {
            for (T item : collection) {
                if (predicate.apply(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }
}
