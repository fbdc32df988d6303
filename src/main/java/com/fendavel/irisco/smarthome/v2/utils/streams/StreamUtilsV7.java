/*
 * Implements the collection helpers of AbstractStreamUtils with java.util.stream: filtering,
 * mapping, grouping, joining and array conversion over a caller's collection. The rules come in as
 * callbacks such as FilterApi and AdapterApi. Most methods build one stream pipeline and end it
 * with a single terminal operation, so no state is kept between calls. forEach carries a failure
 * out of its lambda through a private holder, so the caller can get the original exception back.
 */
package com.fendavel.irisco.smarthome.v2.utils.streams;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.protobuf.Internal;
import com.fendavel.irisco.utils.LogDebug;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StreamUtilsV7 extends AbstractStreamUtils {

  private static final String TAG = "StreamUtilsV7";

  /**
   * Package-private, so instances can only be created from inside this package.
   */
  StreamUtilsV7() {
    // prevent public instantiation
  }

  @Override
  public <T, O> O filterAndMapAndFindFirst(
          @NonNull Collection<T> collection,
          @NonNull final FilterApi<T> filterApi,
          @NonNull final AdapterApi<T, O> adapterApi,
          final boolean applyAdapterCheck,
          @Nullable final O defaultIfNull) {

    Stream<O> stream = collection
            .stream()
            .filter(filterApi::filter)
            .map(adapterApi::adapt);

    // Optional cannot hold null, so findFirst would throw NullPointerException if the first
    // adapted value were null. With this filter, nulls are skipped and the first non-null result
    // is returned. defaultIfNull is returned when every result is null or nothing passes the
    // filter.
    if (applyAdapterCheck) {
      stream = stream.filter(Objects::nonNull);
    }

    return stream
            .findFirst()
            .orElse(defaultIfNull);
  }

  @Override
  public <T> T filterFirst(
          @NonNull Collection<T> collection,
          @NonNull FilterApi<T> filterApi,
          @Nullable T defaultIfNull) {

    return collection
            .stream()
            .filter(filterApi::filter)
            .findFirst()
            .orElse(defaultIfNull);
  }

  @NonNull
  @Override
  public <T> List<T> filterList(@NonNull Collection<T> collection, @NonNull FilterApi<T> filterApi) {
    return collection
            .stream()
            .filter(filterApi::filter)
            .collect(Collectors.toList());
  }

  @NonNull
  @Override
  public <T> Map<String, List<T>> collectionToMapStringAndList(
          @NonNull Collection<T> collection,
          @NonNull GroupingApi<T> groupingApi) {

    // groupingBy throws NullPointerException when getKey returns null. Each list keeps the order
    // in which the collection yields its elements.
    return collection
            .stream()
            .collect(Collectors.groupingBy(groupingApi::getKey));
  }

  @NonNull
  @Override
  public <T, K, V> Map<K, V> collectionToMap(
          @NonNull Collection<T> collection,
          @NonNull AdapterApi<T, K> keyAdapter,
          @NonNull AdapterApi<T, V> valueAdapter) {

    // On a duplicate key the later value wins: items mapped to a->1 and then a->2 give {a=2}.
    // toMap also throws NullPointerException when a value is null.
    return collection
            .stream()
            .collect(Collectors.toMap(
                    keyAdapter::adapt,
                    valueAdapter::adapt,
                    (o, o2) -> o2
            ));
  }

  @SafeVarargs
  @NonNull
  @Override
  public final <I, O> List<O> adaptCollectionToList(
          @NonNull Collection<I> collection,
          @NonNull AdapterApi<I, O> adapterApi,
          boolean toDistinct,
          @NonNull FilterApi<I>... filters) {

    Stream<I> stream = collection.stream();

    // An element passes only if every filter accepts it, and checking stops at the first
    // rejection. With no filters, this step is skipped.
    if (filters.length > 0) {
      stream = stream.filter(input -> {
        for (FilterApi<I> filter : filters) {
          if (!filter.filter(input)) {
            return false;
          }
        }
        return true;
      });
    }

    // distinct runs on the inputs, using equals, before adapting. Two equal inputs yield one
    // output, but two different inputs that adapt to equal outputs both stay.
    if (toDistinct) {
      stream = stream.distinct();
    }

    return stream
            .map(adapterApi::adapt)
            .collect(Collectors.toList());
  }

  @SafeVarargs
  @Override
  public final <T> void forEach(
          @NonNull Collection<T> collection,
          @NonNull ForEachApi<T> forEachApi,
          boolean rethrowException,
          @NonNull FilterApi<T>... filters) throws Exception {

    // A lambda cannot throw a checked exception, so the failure is stored here and read in the
    // outer catch.
    ExceptionHolder holder = new ExceptionHolder();

    try {

      collection
              .stream()
              .filter(value -> {
                // Unlike adaptCollectionToList, this loop runs even with no filters and then
                // accepts every element.
                for (FilterApi<T> filter : filters) {
                  if (!filter.filter(value)) {
                    return false;
                  }
                }
                return true;
              })
              .forEach(value -> {
                try {
                  forEachApi.forEach(value);
                } catch (Throwable t) {
                  if (rethrowException) {
                    holder.t = t;
                    // This unchecked exception only stops the stream. The outer catch replaces it
                    // with holder.t.
                    throw new IllegalArgumentException(); // pass holder.t outside
                  } else {
                    // The failing element is logged and iteration goes on with the next element.
                    LogDebug.e(
                            TAG,
                            t.getMessage(),
                            t
                    );
                  }
                }
              });

    } catch (Throwable t) {
      // The original Exception is rethrown unchanged. An empty holder means the failure came from
      // a filter or the stream itself, so that failure is wrapped. Any other Throwable, such as an
      // Error, is wrapped in an Exception.
      if (holder.t instanceof Exception) {
        throw (Exception) holder.t;
      } else if (holder.t == null) {
        throw new Exception("Exception occurs", t);
      } else {
        throw new Exception("Exception occurs", holder.t);
      }
    }
  }

  @NonNull
  @Override
  public int[] toIntArray(@NonNull Collection<Number> collection) {

    // intValue narrows the value: 2.5 becomes 2, and a Long of 4294967297 becomes 1.
    return collection
            .stream()
            .mapToInt(Number::intValue)
            .toArray();
  }

  @NonNull
  @Override
  public int[] toIntArray(@NonNull Internal.IntList list) {
    return list
            .stream()
            .mapToInt(Number::intValue)
            .toArray();
  }

  @NonNull
  @Override
  public long[] toLongArray(@NonNull Collection<Number> collection) {
    return collection
            .stream()
            .mapToLong(Number::longValue)
            .toArray();
  }

  @NonNull
  @Override
  public long[] toLongArray(@NonNull Internal.LongList list) {
    return list
            .stream()
            .mapToLong(Number::longValue)
            .toArray();
  }

  @Override
  public <T> boolean noneMatch(@NonNull Collection<T> collection, @NonNull FilterApi<T> filterApi) {
    // An empty collection gives true here, while anyMatch gives false for it.
    return collection
            .stream()
            .noneMatch(filterApi::filter);
  }

  @Override
  public <T> boolean anyMatch(@NonNull Collection<T> collection, @NonNull FilterApi<T> filterApi) {
    return collection
            .stream()
            .anyMatch(filterApi::filter);
  }

  @NonNull
  @Override
  public <T> String toString(
          @NonNull Collection<T> collection,
          @NonNull CharSequence delimiter) {

    // Nulls are dropped before toString, so [a, null, b] joined with "," gives "a,b".
    return collection
            .stream()
            .filter(Objects::nonNull)
            .map(Object::toString)
            .collect(Collectors.joining(delimiter));
  }

  @Override
  public <T> void ifPresent(
          @NonNull Collection<T> collection,
          @NonNull FilterApi<T> filterApi,
          @NonNull IfPresentApi<T> presentApi) {

    // presentApi runs at most once, for the first matching element. Nothing happens when no
    // element matches.
    collection
            .stream()
            .filter(filterApi::filter)
            .findFirst()
            .ifPresent(presentApi::ifPresent);
  }

  @Nullable
  @Override
  public <K, V> V computeIfAbsent(
          @NonNull Map<K, V> map,
          @NonNull K key,
          @NonNull ComputeIfAbsentApi<K, V> computeApi) {

    // If compute returns null, nothing is stored and null is returned.
    return map.computeIfAbsent(key, computeApi::compute);
  }

  @Override
  public <T> void removeIf(@NonNull Collection<T> collection, @NonNull FilterApi<T> filterApi) {

    // This changes the caller's collection in place.
    collection.removeIf(filterApi::filter);
  }

  // Carries the exception thrown by the ForEachApi out of the stream lambda
  private static class ExceptionHolder {
    /**
     * Set at most once, because the first failure stops the stream.
     */
    private Throwable t;
  }
}
