package app.sequences;

import java.util.Iterator;

/** Values handed out lazily through an iterator. */
interface Sequence<T> {
    Iterator<T> iterator();
}
