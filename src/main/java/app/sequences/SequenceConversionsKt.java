/*
 * Converts a Sequence into an Iterable, a caller-supplied collection, or a list. Each conversion
 * pulls elements from sequence.iterator(). toList and toMutableList both drain the sequence
 * through toCollection into a new ArrayList, and each entry point rejects a null argument through
 * Intrinsics.
 */
package app.sequences;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

abstract class SequenceConversionsKt extends IterableBase {

    // Iterable view over a sequence.
    private static final class SequenceIterable<T> implements Iterable<T> {
        final Sequence<T> sequence;

        SequenceIterable(Sequence<T> sequence) {
            this.sequence = sequence;
        }

        @Override
        public Iterator<T> iterator() {
            return this.sequence.iterator();
        }
    }

    /**
     * The returned Iterable asks the sequence for a fresh iterator on every iterator() call, so it
     * can be walked as often as the sequence itself allows.
     */
    public static <T> Iterable<T> asIterable(Sequence<T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        return new SequenceIterable<>(sequence);
    }

    /**
     * Appends every element in iteration order without clearing destination, then returns that
     * same destination object. An empty sequence leaves destination unchanged.
     */
    public static final <T, C extends Collection<? super T>> C toCollection(Sequence<? extends T> sequence, C destination) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        Intrinsics.checkNotNullParameter(destination, "destination");
        Iterator<? extends T> iterator = sequence.iterator();
        while (iterator.hasNext()) {
            T element = iterator.next();
            destination.add(element);
        }
        return destination;
    }

    public static <T> List<T> toList(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        // optimizeReadOnlyList may replace the ArrayList with a smaller read-only list when it
        // holds zero or one element.
        return CollectionsKt.optimizeReadOnlyList(toMutableList(sequence));
    }

    public static final <T> List<T> toMutableList(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        return toCollection(sequence, new ArrayList<T>());
    }
}
