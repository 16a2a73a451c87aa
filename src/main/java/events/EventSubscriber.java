/*
 * Declares subscribing a handler to one event type together with an Executor.
 */
package events;

import java.util.concurrent.Executor;

public interface EventSubscriber {
    interface Handler<T> {
        void handle(T event);
    }

    <T> void subscribe(Class<T> type, Executor executor, Handler<? super T> handler);
}
