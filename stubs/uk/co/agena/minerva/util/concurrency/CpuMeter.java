// Stands in for the Bayesian-network engine's CPU meter: nothing here reads the time tasks spend, so a bound task is handed on as it is.
package uk.co.agena.minerva.util.concurrency;

import java.util.concurrent.Callable;

/** Binds tasks to the engine's CPU meter, which nothing in this program reads. */
public final class CpuMeter {

    private CpuMeter() {
    }

    /** The task itself: with no reader of the meter there is nothing to charge. */
    public static <T> Callable<T> bind(Callable<T> task) {
        return task;
    }
}
