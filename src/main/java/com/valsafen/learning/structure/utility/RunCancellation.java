package com.valsafen.learning.structure.utility;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.HashSet;
import java.util.Set;

/**
 * Propagates a user cancellation into every thread working for the current run.
 *
 * <p>The work may be spread across threads, so a latched flag is not enough on its own: it is
 * raised first, and then every guarded thread is interrupted so that it wakes from whatever it is
 * blocked on.</p>
 *
 * <p>{@link #isCancelled()} asks whether a cancellation has fired, and {@link #check()} throws
 * if one has.</p>
 */
public final class RunCancellation {
    
    /** Thrown inside the run to unwind it after a cancellation.
     */
    public static final class CancelledException extends StructureLearningException {

        private static final long serialVersionUID = 1L;

        /** Builds the exception.
         */
        public CancelledException() {
            super("The run was cancelled.");
        }
    }

    /** A guard, held while a thread works within the run and is to be interrupted in case of cancellation.
     *
     * <p>The thread is registered when the guard is obtained and taken back off the list when it is
     * closed, so it belongs in a {@code try}-with-resources or {@code try + finally}.</p>
     */
    public interface Interrupting extends AutoCloseable {

        @Override
        void close();
    }

    /**
     * This is volatile so check and isCancelled see a cancel without taking the lock.
     */
    private volatile boolean cancelled;

    /** The threads currently guarded; also the lock shared by cancelling and guarding.
     */
    private final Set<Thread> interruptible = new HashSet<>();

    /** Cancels the run, interrupting every guarded thread.
     *
     * <p>The flag is raised and the interrupts are sent under a lock shared with
     * {@link #interruptingWhileOpen()}, so no thread entering or leaving its guard is missed. The
     * flag stays raised for good.</p>
     */
    public void cancel() {
        synchronized (interruptible) {
            // The flag is raised under the lock. A thread guarded before this point is in the set
            // and is interrupted, and one guarded after sees the flag and interrupts itself.
            cancelled = true;
            interruptible.forEach(Thread::interrupt);
        }
    }

    /** Guards the calling thread, so that a cancellation may interrupt it.
     *
     * <p>If the run is already cancelled, the thread is interrupted at once. When the guard is
     * closed after a cancellation, the thread's interrupt flag is cleared.</p>
     *
     * @return a release to be put in a {@code try + finally}
     */
    public Interrupting interruptingWhileOpen() {
        Thread thread = Thread.currentThread();
        synchronized (interruptible) {
            // The set holds each thread once. When a thread is guarded twice, the first close
            // takes it off, and a cancel no longer interrupts it while the outer guard is still
            // open.
            interruptible.add(thread);
            if (cancelled) {
                thread.interrupt();
            }
        }
        return () -> {
            synchronized (interruptible) {
                interruptible.remove(thread);
                // Without a cancel, the interrupt status is left alone, so an interrupt from
                // elsewhere survives the close.
                if (cancelled) {
                    // Absorb the interrupt a cancel left behind, so it does not leak into whatever
                    // the thread does next.
                    Thread.interrupted();
                }
            }
        };
    }

    /** @return whether the run has been cancelled. */
    public boolean isCancelled() {
        return cancelled;
    }

    /** Throws {@link CancelledException} if the run has been cancelled.
     */
    public void check() {
        if (cancelled) {
            throw new CancelledException();
        }
    }
}
