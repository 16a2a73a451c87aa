/*
 * Checks that SequencesKt.asSequence and constrainOnce hand out elements in order for one pass
 * only, and that constrainOnce returns an already constrained sequence unchanged.
 */
package app.sequences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;

public class SequencesTest {
    @Test
    public void asSequenceGivesItsElementsInOrderOnce() {
        Sequence<String> sequence = SequencesKt.asSequence(List.of("b", "a", "b").iterator());
        assertEquals(List.of("b", "a", "b"), SequenceConversionsKt.toList(sequence));
        // toList took the one iterator, so asking again throws.
        assertThrows(IllegalStateException.class, sequence::iterator);
    }

    @Test
    public void constrainOnceWrapsOnlyOnce() {
        Sequence<String> once = SequencesKt.constrainOnce(() -> List.of("a").iterator());
        assertSame(once, SequencesKt.constrainOnce(once));
        assertEquals(List.of("a"), SequenceConversionsKt.toMutableList(once));
        // asIterable gives no second pass either: its iterator also throws.
        assertThrows(IllegalStateException.class, () -> SequenceConversionsKt.asIterable(once).iterator());
    }
}
