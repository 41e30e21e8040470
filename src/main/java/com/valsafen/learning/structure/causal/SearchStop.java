package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Turns a pending stop request into a structure-learning exception the search throws.
 *
 * <p>A stop is requested when the thread's interrupt flag is set, which is read without being
 * consumed, or when a stop source registered for that thread answers true.
 */
final class SearchStop {

    private SearchStop() {
    }

    /**
     * The stop, asked of the given thread: its interrupt flag, or the source registered for it.
     * Never consumes the interrupt flag.
     *
     * @param caller the thread whose stop is asked
     *
     * @return whether the caller should stop
     */
    static boolean requested(Thread caller) {
        // Thread.isInterrupted leaves the flag set, unlike Thread.interrupted, so later checks and
        // callers still see it.
        if (caller.isInterrupted()) {
            return true;
        }
        // The map is concurrent because other threads may ask about this thread through
        // ifInterrupted(Thread, String).
        BooleanSupplier stop = REGISTERED.get(caller);
        return stop != null && stop.getAsBoolean();
    }

    private static final Map<Thread, BooleanSupplier> REGISTERED = new ConcurrentHashMap<>();

    /**
     * Registers a stop source for the current thread. Removal is by identity, so undoing one
     * registration cannot remove a different source registered later for the same thread.
     *
     * @param stop the supplier a {@link #requested(Thread)} will ask
     *
     * @return how to undo the registration
     */
    static StructureDiscovery.Stoppable register(BooleanSupplier stop) {
        Thread thread = Thread.currentThread();
        // This replaces any source registered earlier for this thread.
        REGISTERED.put(thread, stop);
        // The two-argument remove deletes the entry only while it still maps to this stop.
        return () -> REGISTERED.remove(thread, stop);
    }

    /**
     * Throws the stop when the current thread is asked to stop.
     *
     * @param search the search's own name, for the throw's message
     */
    static void ifInterrupted(String search) {
        if (requested(Thread.currentThread())) {
            throw stopped(search);
        }
    }

    /**
     * Throws the stop when the given thread is asked to stop, for code running on a thread other
     * than the one that started the search.
     *
     * @param caller the thread that asked
     * @param search the search's own name, for the throw's message
     */
    static void ifInterrupted(Thread caller, String search) {
        if (requested(caller)) {
            throw stopped(search);
        }
    }

    /** The exception reporting that the named search was stopped. */
    static StructureLearningException stopped(String search) {
        // The exception is returned rather than thrown, so callers can write throw stopped(...) as
        // the last statement.
        return new StructureLearningException("The " + search + " search was stopped before it finished.");
    }
}
