// Stands in for the Bayesian-network engine's CPU meter: the processor time tasks spend, charged to the thread that bound them.
package uk.co.agena.minerva.util.concurrency;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/** Charges the CPU time a task uses on whatever thread runs it to the thread that bound it. */
public final class CpuMeter {

    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();
    private static final ThreadLocal<AtomicLong> METER = ThreadLocal.withInitial(AtomicLong::new);

    private CpuMeter() {
    }

    /**
     * Wraps a task so the CPU time it uses is charged to the current thread's meter; tasks it
     * binds in turn charge the same meter.
     */
    public static <T> Callable<T> bind(Callable<T> task) {
        AtomicLong meter = METER.get();
        return () -> {
            AtomicLong own = METER.get();
            METER.set(meter);
            long start = cpu();
            try {
                return task.call();
            } finally {
                meter.addAndGet(cpu() - start);
                METER.set(own);
            }
        };
    }

    private static long cpu() {
        return THREADS.isCurrentThreadCpuTimeSupported() ? THREADS.getCurrentThreadCpuTime() : 0L;
    }
}
