// Stands in for the Bayesian-network engine's concurrency helper: the shared pool and the allocation in effect.
package uk.co.agena.minerva.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;

import uk.co.agena.minerva.util.concurrency.ParallelismAllocation;

/** The process-wide worker pool, and the parallelism allocation each thread works under. */
public final class Concurrency {

    private static final ThreadLocal<ParallelismAllocation> CURRENT = new ThreadLocal<>();
    private static ForkJoinPool pool;

    private Concurrency() {
    }

    /** @return how many threads the process may keep busy: its available processors */
    public static int getProcessBudget() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** @return the allocation the current thread works under, or null when there is none */
    public static ParallelismAllocation currentAllocation() {
        return CURRENT.get();
    }

    /** Runs a task with the given allocation (null for none) in effect on this thread, then restores the one before. */
    public static <T> T callWithAllocation(ParallelismAllocation allocation, Callable<T> task) throws Exception {
        ParallelismAllocation previous = CURRENT.get();
        CURRENT.set(allocation);
        try {
            return task.call();
        } finally {
            CURRENT.set(previous);
        }
    }

    /** @return the shared pool, one worker per processor; its workers are daemon threads */
    public static synchronized ExecutorService enginePool() {
        if (pool == null) {
            pool = new ForkJoinPool(getProcessBudget());
        }
        return pool;
    }

    /**
     * Runs the tasks on the pool under the caller's allocation and waits for them all.
     *
     * @return the results in task order
     * @throws ExecutionException the first task, in order, that threw
     */
    public static <T> List<T> invokeAllOnPool(ExecutorService executor, List<? extends Callable<T>> tasks)
            throws InterruptedException, ExecutionException {
        ParallelismAllocation allocation = currentAllocation();
        List<Callable<T>> carried = new ArrayList<>(tasks.size());
        for (Callable<T> task : tasks) {
            carried.add(() -> callWithAllocation(allocation, task));
        }
        List<T> out = new ArrayList<>(tasks.size());
        // A task already on this pool runs its sub-tasks itself, so nested calls never wait on a
        // pool whose every worker is waiting too.
        if (executor instanceof ForkJoinPool && ForkJoinTask.getPool() == executor) {
            for (Callable<T> task : carried) {
                try {
                    out.add(task.call());
                } catch (Exception ex) {
                    throw new ExecutionException(ex);
                }
            }
            return out;
        }
        for (Future<T> future : executor.invokeAll(carried)) {
            out.add(future.get());
        }
        return out;
    }
}
