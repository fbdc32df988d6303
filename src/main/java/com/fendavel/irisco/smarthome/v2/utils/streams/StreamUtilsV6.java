/*
 * Plain-loop implementations of the StreamUtilsApi collection helpers, handed out by
 * StreamUtils.getInstance on Android M and below. AbstractStreamUtils supplies the shorter
 * overloads, which delegate here: two-argument filterFirst passes a null fallback,
 * forEachNoException calls forEach without rethrowing, and two-argument adaptCollectionToList
 * keeps duplicates. Each method walks its input in iteration order and keeps no state between
 * calls. None checks for a null collection, so a null one throws NullPointerException.
 */
package com.fendavel.irisco.smarthome.v2.utils.streams;

import com.google.protobuf.Internal;
import com.fendavel.irisco.utils.LogDebug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class StreamUtilsV6 extends AbstractStreamUtils {
    private static final String TAG = StreamUtilsV6.class.getSimpleName();

    /**
     * Package-private, so code outside this package gets instances only through StreamUtils.
     */
    StreamUtilsV6() {
    }


    /**
     * This method will filter the collection and apply mapping,
     * in case there were null objects detected and {@code rejectNullObjects} is set to <code>true</code>,
     * filtering will continue
     *
     * @param list                   - initial list
     * @param filterApi              - API to use for filtering
     * @param adapterApi             - API to use for mapping
     * @param rejectNullObjects      - should iterate until find first in case mapping produced null value
     * @param objectToReturnIfNotFound - the object that should be returned in case nothing was found
     * @param <T>                    - type of the list
     * @param <O>                    - type of result
     * @return - the founded result in case any, otherwise will return objectToReturnIfNotFound value
     */
    @Override
    public <T, O> O filterAndMapAndFindFirst(Collection<T> list, FilterApi<T> filterApi,
                                             AdapterApi<T, O> adapterApi, boolean rejectNullObjects, O objectToReturnIfNotFound) {
        // The adapter runs only on items that pass the filter, and only until a result is
        // returned. Example: with items a, b and c, where b and c pass and adapt(b) is null,
        // rejectNullObjects true returns adapt(c), while false returns null at once.
        for (T t : list) {
            if (filterApi.filter(t)) {
                O result = adapterApi.adapt(t);

                if (rejectNullObjects && result == null) {
                    // Should skip if nulls detected
                    // So should skip current value
                    continue;
                }

                return result;
            }
        }

        return objectToReturnIfNotFound;
    }

    @Override
    public <T> T filterFirst(Collection<T> list, FilterApi<T> filterAPI, T objectToReturnIfNotFound) {
        // A matching element that is itself null is returned as null, which looks the same as a
        // null fallback.
        for (T t : list) {
            if (filterAPI.filter(t)) {
                return t;
            }
        }

        return objectToReturnIfNotFound;
    }

    @Override
    public <T> List<T> filterList(Collection<T> collection, FilterApi<T> filterApi) {
        List<T> filteredList = new ArrayList<>();

        for (T t : collection) {
            if (filterApi.filter(t)) {
                filteredList.add(t);
            }
        }

        return filteredList;
    }

    @Override
    public <T> Map<String, List<T>> collectionToMapStringAndList(Collection<T> collection, GroupingApi<T> groupingApi) {
        Map<String, List<T>> mapStringArrayList = new HashMap<>();
        for (T t : collection) {
            String deviceCategoryKey = groupingApi.getKey(t);
            List<T> tList;

            // Each list holds its items in encounter order. HashMap accepts a null key, so a null
            // from getKey forms its own group. Example: keys light, lock, light give light=[first,
            // third] and lock=[second].
            if (mapStringArrayList.containsKey(deviceCategoryKey)) {
                tList = mapStringArrayList.get(deviceCategoryKey);
            } else {
                // Create new list if doesn't exist
                tList = new ArrayList<>();
                mapStringArrayList.put(deviceCategoryKey, tList);
            }

            tList.add(t);
        }

        return mapStringArrayList;
    }

    @Override
    public <T, K, V> Map<K, V> collectionToMap(Collection<T> collectionToUse, AdapterApi<T, K> keyAdapterApi, AdapterApi<T, V> valueAdapterApi) {
        Map<K, V> resultMap = new HashMap<>();
        for (T t : collectionToUse) {
            K key = keyAdapterApi.adapt(t);
            V value = valueAdapterApi.adapt(t);

            // Both adapters run for every element; when two elements give the same key, the later
            // value replaces the earlier one.
            resultMap.put(key, value);
        }

        return resultMap;
    }

    @Override
    public <I, O> List<O> adaptCollectionToList(Collection<I> inputCollection, AdapterApi<I, O> adapterApi, boolean removeDuplicates,
                                                FilterApi<I>... filters) {
        Collection<O> globalList;
        // With removeDuplicates, the HashSet drops results that are equal under equals and
        // hashCode, and it does not keep input order. In both cases a new ArrayList is returned.
        if (removeDuplicates) {
            globalList = new HashSet<>();
        } else {
            globalList = new ArrayList<>();
        }

        for (I i : inputCollection) {
            boolean shouldProceed = true;

            // Filters combine with AND and stop at the first one that rejects the item; an empty
            // filters array lets every item through.
            for (FilterApi<I> filterApi : filters) {
                if (!filterApi.filter(i)) {
                    shouldProceed = false;
                    break;
                }
            }

            if (shouldProceed) {
                O result = adapterApi.adapt(i);
                globalList.add(result);
            }
        }

        return new ArrayList<>(globalList);
    }

    @Override
    public <T> void forEach(Collection<T> list, ForEachApi<T> forEachApi, boolean throwExceptions, FilterApi<T>... filters) throws Exception {
        for (T t : list) {
            boolean shouldProceed = true;

            for (FilterApi<T> filterApi : filters) {
                if (!filterApi.filter(t)) {
                    shouldProceed = false;
                    break;
                }
            }

            if (shouldProceed) {
                try {
                    forEachApi.forEach(t);
                } catch (Throwable throwable) {
                    // With throwExceptions true, the first failure ends the loop and propagates,
                    // and a throwable that is not an Exception is wrapped in one. Otherwise the
                    // failure is logged and the remaining items still run.
                    if (throwExceptions) {
                        if (throwable instanceof Exception) {
                            throw (Exception) throwable;
                        } else {
                            throw new Exception(throwable.getMessage(), throwable);
                        }
                    }

                    LogDebug.e(TAG, throwable.getMessage(), throwable);
                }
            }
        }
    }

    @Override
    public int[] toIntArray(Collection<Number> ints) {
        // The array is sized from size() before iterating. intValue narrows, so a Double 2.9
        // becomes 2 and a Long 4294967297 becomes 1.
        int[] intArray = new int[ints.size()];
        int counter = 0;

        for (Number number : ints) {
            intArray[counter] = number.intValue();
            counter++;
        }

        return intArray;
    }

    @Override
    public int[] toIntArray(Internal.IntList ints) {
        int[] intArray = new int[ints.size()];
        int counter = 0;

        for (Integer number : ints) {
            intArray[counter] = (int) number;
            counter++;
        }

        return intArray;
    }

    @Override
    public long[] toLongArray(Collection<Number> longs) {
        long[] longArray = new long[longs.size()];
        int counter = 0;

        for (Number number : longs) {
            // longValue truncates fractions, so a Double 2.9 gives 2.
            longArray[counter] = number.longValue();
            counter++;
        }

        return longArray;
    }

    @Override
    public long[] toLongArray(Internal.LongList longs) {
        long[] longArray = new long[longs.size()];
        int counter = 0;

        for (Long number : longs) {
            longArray[counter] = (long) number;
            counter++;
        }

        return longArray;
    }

    @Override
    public <T> boolean noneMatch(Collection<T> collectionToCheck, FilterApi<T> filterApi) {
        // An empty collection gives true here and false from anyMatch, since neither loop runs.
        for (T t : collectionToCheck) {
            if (filterApi.filter(t)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public <T> boolean anyMatch(Collection<T> collectionToCheck, FilterApi<T> filterApi) {
        for (T t : collectionToCheck) {
            if (filterApi.filter(t)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public <T> String toString(Collection<T> collection, CharSequence delimiter) {
        StringBuilder stringBuilder = new StringBuilder();
        boolean first = true;
        for (T t : collection) {
            // Nulls are skipped without adding a delimiter, and first puts the delimiter only
            // between written items. For example, a, null, b with ", " gives "a, b", and an empty
            // collection gives an empty string.
            if (t == null) {
                // Skip null objects
                continue;
            }

            if (first) {
                first = false;
            } else {
                stringBuilder.append(delimiter);
            }
            stringBuilder.append(t.toString());
        }

        return stringBuilder.toString();
    }

    @Override
    public <T> void ifPresent(Collection<T> list, FilterApi<T> filterApi, IfPresentApi<T> ifPresentApi) {
        for (T t : list) {
            // Only the first match gets the callback; with no match, nothing is called.
            if (filterApi.filter(t)) {
                ifPresentApi.ifPresent(t);
                return;
            }
        }
    }

    @Override
    public <K, V> V computeIfAbsent(Map<K, V> map, K key, ComputeIfAbsentApi<K, V> computeIfAbsentApi) {
        // A key already mapped to null counts as present and is not recomputed, and a computed
        // null is stored as well. The returned value is always read back with get.
        if (!map.containsKey(key)) {
            V value = computeIfAbsentApi.compute(key);
            map.put(key, value);
        }

        return map.get(key);
    }

    @Override
    public <T> void removeIf(Collection<T> collection, FilterApi<T> filterApi) {
        // Iterating over a copy lets matches be removed from the original without a
        // ConcurrentModificationException. Each remove drops one equal element, so a list x, y, x
        // where x matches loses both x entries.
        List<T> collectionCopy = new ArrayList<>(collection);
        for (T t : collectionCopy) {
            if (filterApi.filter(t)) {
                collection.remove(t);
            }
        }
    }
}
