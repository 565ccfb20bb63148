// Stand-in for RunestoneCore's API (not RunestoneCore's code): delivers each posted event to the
// handlers registered for its class.
package com.cyvivik.core.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public final class RunestoneEventBus {
    private final List<Registration<?>> registrations = new CopyOnWriteArrayList<>();

    public <T> Subscription register(Class<T> eventClass, BiConsumer<T, DispatchContext> handler) {
        Registration<T> registration = new Registration<>(eventClass, handler);
        registrations.add(registration);
        return () -> registrations.remove(registration);
    }

    public void post(Object event) {
        DispatchContext context = new DispatchContext();
        for (Registration<?> registration : registrations) registration.deliver(event, context);
    }

    public interface Subscription {
        void unsubscribe();
    }

    public static final class DispatchContext {
    }

    private record Registration<T>(Class<T> eventClass, BiConsumer<T, DispatchContext> handler) {
        void deliver(Object event, DispatchContext context) {
            if (eventClass.isInstance(event)) handler.accept(eventClass.cast(event), context);
        }
    }
}
