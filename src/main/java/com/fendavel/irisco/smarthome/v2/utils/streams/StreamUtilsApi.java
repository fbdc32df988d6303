package com.fendavel.irisco.smarthome.v2.utils.streams;

import com.google.protobuf.Internal;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Collection helpers with one implementation per platform level, chosen by
 * StreamUtils.getInstance.
 */
public interface StreamUtilsApi {
    <T> T filterFirst(Collection<T> list, FilterApi<T> filterApi);

    /**
     * Executes forEach without exception propagation.
     * No exception is thrown in case of error.
     * All exceptions will be caught and won't be thrown outside
     *
     * @param list         the list to execute forEach on
     * @param forEachApi   the API that will be called for each item
     * @param filters      filters for forEach configuration. In case you have
     *                     multiple filters they will be applied with AND logic
     * @param <T>          the type of objects
     */
    <T> void forEachNoException(Collection<T> list, ForEachApi<T> forEachApi, FilterApi<T>... filters);

    /**
     * Adapt passed collection to List
     *
     * @param collection The initial collection
     * @param adapterApi The API to execute logic on collection
     * @param <I>        The type of object in the original collection
     * @param <O>        The type of object in the adapted list
     * @return list is the adapted collection
     */
    <I, O> List<O> adaptCollectionToList(Collection<I> collection, AdapterApi<I, O> adapterApi);

    /**
     * Boxes an int array into a List, keeping order; the name says array but a List is returned.
     */
    List<Integer> toIntArray(int[] intArray);

    /**
     * Boxes a long array into a List, keeping order; the name says array but a List is returned.
     */
    List<Long> toLongArray(long[] longArray);

    <I,O> List<O> adaptCollectionToList(Collection<I> inputCollection, AdapterApi<I, O> adapterApi, boolean removeDuplicates, FilterApi<I>... filters);
    <T> T filterFirst(Collection<T> list, FilterApi<T> filterApi, T t);
    <T> void forEach(Collection<T> list, ForEachApi<T> forEachApi, boolean shouldRethrowExceptions, FilterApi<T>... filters) throws Exception;
    <T, O> O filterAndMapAndFindFirst(Collection<T> list, FilterApi<T> filterApi, AdapterApi<T, O> adapterApi, boolean rejectNullObjects, O objectToReturnIfNotFound);
    <T> List<T> filterList(Collection<T> collection, FilterApi<T> filterApi);
    <T, K, V> Map<K, V> collectionToMap(Collection<T> collection, AdapterApi<T, K> keyAdapterApi, AdapterApi<T, V> valueAdapterApi);
    <T> Map<String, List<T>> collectionToMapStringAndList(Collection<T> collection, GroupingApi<T> groupingApi);
    <T> boolean noneMatch(Collection<T> collectionToCheck, FilterApi<T> filterApi);
    <T> boolean anyMatch(Collection<T> collectionToCheck, FilterApi<T> filterApi);
    /**
     * Narrows each value with intValue, so 3.9 becomes 3.
     */
    int[] toIntArray(Collection<Number> ints);
    /**
     * Unboxes a protobuf IntList into an int array of the same size.
     */
    int[] toIntArray(Internal.IntList ints);
    /**
     * Converts each value with longValue, so 2.7 becomes 2.
     */
    long[] toLongArray(Collection<Number> longs);
    /**
     * Unboxes a protobuf LongList into a long array of the same size.
     */
    long[] toLongArray(Internal.LongList longs);
    <T> String toString(Collection<T> collection, CharSequence delimiter);
    <T> void ifPresent(Collection<T> list, FilterApi<T> filterApi, IfPresentApi<T> ifPresentApi);
    <K, V> V computeIfAbsent(Map<K, V> map, K key, ComputeIfAbsentApi<K, V> computeIfAbsentApi);
    <T> void removeIf(Collection<T> collection, FilterApi<T> filterApi);
}
