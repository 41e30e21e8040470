// Stands in for the Bayesian-network engine's parallelism allocation: the permits a run may spend at once.
package uk.co.agena.minerva.util.concurrency;

import java.util.concurrent.Semaphore;

/** A number of permits, each a thread's worth of work that may run at once. */
public final class ParallelismAllocation {

    private final int permits;
    private final Semaphore semaphore;

    /** An allocation of this many permits, at least one. */
    public ParallelismAllocation(int permits) {
        this.permits = Math.max(1, permits);
        this.semaphore = new Semaphore(this.permits, true);
    }

    /** @return the permits granted, the width that can be spent at once */
    public int permits() {
        return permits;
    }

    /** Waits for a permit and takes it. */
    public void acquire() throws InterruptedException {
        semaphore.acquire();
    }

    /** Gives a permit back. */
    public void release() {
        semaphore.release();
    }
}
