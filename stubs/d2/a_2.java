/*
 * Stand-in for Firebase's Deferred: handlers given to a() wait until provide() hands over the
 * provider, then run in order; handlers given after that run at once.
 */
package d2;

import java.util.ArrayList;
import java.util.List;

public final class a_2<T> {
    public interface Handler<T> {
        void handle(b_2<T> provider);
    }

    private final List<Handler<T>> waiting = new ArrayList<>();
    private b_2<T> provider;

    public void a(Handler<T> handler) {
        b_2<T> ready;
        synchronized (this) {
            ready = provider;
            if (ready == null) {
                waiting.add(handler);
                return;
            }
        }
        handler.handle(ready);
    }

    public void provide(b_2<T> provider) {
        List<Handler<T>> handlers;
        synchronized (this) {
            if (this.provider != null) {
                throw new IllegalStateException("provide() can be called only once.");
            }
            this.provider = provider;
            handlers = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Handler<T> handler : handlers) {
            handler.handle(provider);
        }
    }
}
