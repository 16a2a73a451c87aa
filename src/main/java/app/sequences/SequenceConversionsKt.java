package app.sequences;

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

    public static <T> Iterable<T> asIterable(Sequence<T> sequence) {
        y2.d_2.e(sequence, "<this>");
        return new SequenceIterable<>(sequence);
    }

    /**
     * Drains the whole sequence into destination in iteration order and returns that same
     * collection. Duplicates are kept if destination accepts them.
     */
    public static final <T, C extends Collection<? super T>> C toCollection(Sequence<? extends T> sequence, C destination) {
        y2.d_2.e(sequence, "<this>");
        y2.d_2.e(destination, "destination");
        Iterator<? extends T> iterator = sequence.iterator();
        while (iterator.hasNext()) {
            T element = iterator.next();
            destination.add(element);
        }
        return destination;
    }

    public static <T> List<T> toList(Sequence<? extends T> sequence) {
        y2.d_2.e(sequence, "<this>");
        return p2.g_2.c(toMutableList(sequence));
    }

    public static final <T> List<T> toMutableList(Sequence<? extends T> sequence) {
        y2.d_2.e(sequence, "<this>");
        return toCollection(sequence, new ArrayList<T>());
    }
}
