/*
 * Wraps an Iterator as a Sequence and passes the result through constrainOnce.
 */
package app.sequences;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

abstract class SequencesKt extends SequenceBuilder {

    // Sequence that hands out the wrapped iterator.
    private static final class IteratorSequence<T> implements Sequence<T> {
        final Iterator<T> iterator;

        IteratorSequence(Iterator<T> iterator) {
            this.iterator = iterator;
        }

        @Override
        public Iterator<T> iterator() {
            // Every call returns the same iterator, so a second pass sees only the elements the
            // first pass left behind.
            return this.iterator;
        }
    }

    public static <T> Sequence<T> asSequence(Iterator<T> iterator) {
        Intrinsics.checkNotNullParameter(iterator, "<this>");
        return constrainOnce(new IteratorSequence<T>(iterator));
    }

    public static final <T> Sequence<T> constrainOnce(Sequence<T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        // A sequence that is already a ConstrainedOnceSequence is returned as is, so repeated
        // calls never wrap it twice.
        return sequence instanceof ConstrainedOnceSequence ? sequence : new ConstrainedOnceSequence<>(sequence);
    }
}
