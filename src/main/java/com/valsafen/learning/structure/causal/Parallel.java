package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import uk.co.agena.minerva.util.Concurrency;

/**
 * The causal package's worker pool: runs a body per index on the shared {@link Concurrency engine pool}
 * and returns the results in index order, whatever order the workers finish in. A body's unchecked
 * throwable is rethrown on the calling thread.
 */
final class Parallel {
    private Parallel() {
    }

    /**
     * Run a body per index and block for all of them.
     *
     * @param count the number of indices
     * @param body the body, indexed {@code 0..count}
     */
    static void forEach(int count, IntConsumer body) {
        // The null results are discarded; only completion and failures matter.
        map(count, i -> {
            body.accept(i);
            return null;
        });
    }

    /**
     * Run a body per index and collect the results in index order.
     *
     * @param count the number of indices
     * @param body the body, indexed {@code 0..count}
     * @param <T> the result type
     * @return the results, slot {@code i} holding the result of index {@code i}
     */
    static <T> List<T> map(int count, IntFunction<T> body) {
        // Captured here because the bodies run on pool threads, where currentThread would name the
        // worker.
        Thread caller = Thread.currentThread();
        // An interrupt already pending stops the call before any task is submitted.
        SearchStop.ifInterrupted("structure");
        AtomicBoolean stopped = new AtomicBoolean();
        List<Callable<Piece<T>>> tasks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int index = i;
            tasks.add(() -> {
                try {
                    // Set once the caller is interrupted, so tasks starting afterwards throw
                    // instead of running their body.
                    if (stopped.get()) {
                        throw SearchStop.stopped("structure");
                    }
                    // The caller's interrupt flag, not the worker's, stops the bodies
                    SearchStop.ifInterrupted(caller, "structure");
                    // Failures travel back in the piece, to be rethrown on the caller's thread
                    return new Piece<>(body.apply(index), null);
                } catch (RuntimeException | Error e) {
                    // Caught inside the task so that every index yields a piece, and the throwable
                    // reaches the caller unwrapped.
                    return new Piece<>(null, e);
                }
            });
        }
        List<Piece<T>> pieces;
        try {
            pieces = Concurrency.invokeAllOnPool(Concurrency.enginePool(), tasks);
        } catch (InterruptedException e) {
            // Tell bodies not yet started to stop, and restore the caller's flag
            stopped.set(true);
            // Restores the flag, so callers further up still see the interrupt.
            Thread.currentThread().interrupt();
            throw new StructureLearningException("Interrupted", e);
        } catch (ExecutionException e) {
            // Only the cause is kept, as both the message and the cause.
            throw new StructureLearningException(String.valueOf(e.getCause()), e.getCause());
        }
        List<T> out = new ArrayList<>(count);
        // Pieces are scanned in list order, so the rethrown failure is the lowest failing index,
        // not the first in time. All results are then discarded.
        for (Piece<T> piece : pieces) {
            if (piece.failure instanceof RuntimeException) {
                throw (RuntimeException) piece.failure;
            }
            if (piece.failure instanceof Error) {
                throw (Error) piece.failure;
            }
            out.add(piece.value);
        }
        return out;
    }

    /** One body's answer: its value, or the throwable it died with. */
    private static final class Piece<T> {
        final T value;
        final Throwable failure;

        Piece(T value, Throwable failure) {
            this.value = value;
            this.failure = failure;
        }
    }
}
