/*
 * Times one named task at a time in wall-clock milliseconds and logs it only when it exceeds the
 * threshold; start first closes out any task still running.
 */
package net.zenromex.noisecaster.util;

import java.util.function.Consumer;

public class CodeTimer {
    private final long threshold;
    private final Consumer<String> logger;

    private String task;
    private long startTime;

    public CodeTimer(long threshold, Consumer<String> logger) {
        this.threshold = threshold;
        this.logger = logger;
    }

    public void start(String task) {
        tick();

        this.task = task;
        startTime = System.currentTimeMillis();
    }

    public void stop() {
        tick();

        this.task = null;
    }

    private void tick() {
        if (task == null) {
            return;
        }

        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;

        // The test is strictly greater: with threshold 100, a task of 150 ms logs "load took 150",
        // while exactly 100 ms stays silent.
        if (duration > threshold) {
            logger.accept(String.format("%1$s took %2$d", task, duration));
        }
    }
}
