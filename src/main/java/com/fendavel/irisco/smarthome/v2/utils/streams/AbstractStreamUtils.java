package com.fendavel.irisco.smarthome.v2.utils.streams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Shared overloads that forward to the fuller methods each platform version implements.
 */
public abstract class AbstractStreamUtils implements StreamUtilsApi {
    @Override
    public <T> T filterFirst(Collection<T> collection, FilterApi<T> filterApi) {
        // Returns null when nothing matches.
        return filterFirst(collection, filterApi, null);
    }

    /**
     * Executes forEach without exception propagation.
     * No exception is thrown in case of error.
     * All exceptions will be caught and won't be thrown outside
     *
     * @param list      the list to execute forEach on
     * @param forEachApi the API that will be called for each item
     * @param filters   filters for forEach configuration. In case you have
     *                  multiple filters they will be applied with AND logic
     * @param <T>       the type of objects
     */
    @Override
    public <T> void forEachNoException(Collection<T> list, ForEachApi<T> forEachApi, FilterApi<T>... filters) {
        // Callback failures are logged inside forEach when rethrow is off. Anything thrown by the
        // filters or by iteration itself is swallowed here.
        try {
            forEach(list, forEachApi, false, filters);
        } catch (Throwable t) {
            // So I won't throw the exception
        }
    }

    /**
     * Adapt passed collection to List
     *
     * @param collection The initial collection
     * @param adapterApi The API to execute logic on collection
     * @param <I>        The type of object in the original collection
     * @param <O>        The type of object in the adapted list
     * @return list is the adapted collection
     */
    @Override
    public <I, O> List<O> adaptCollectionToList(Collection<I> collection, AdapterApi<I, O> adapterApi) {
        // Keeps duplicates and applies no filters.
        return adaptCollectionToList(collection, adapterApi, false);
    }

    /**
     * Boxes each element in order and returns a List despite the name; an empty array gives an
     * empty list.
     */
    @Override
    public List<Integer> toIntArray(int[] intArray) {
        List<Integer> intsList = new ArrayList<>();

        for (int i : intArray) {
            intsList.add(i);
        }

        return intsList;
    }

    @Override
    public List<Long> toLongArray(long[] longArray) {
        List<Long> longsList = new ArrayList<>();

        for (long l : longArray) {
            longsList.add(l);
        }

        return longsList;
    }
}
