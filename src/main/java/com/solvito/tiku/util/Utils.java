/*
 * Shares a background thread pool and image options that cache in memory and on disk.
 */
package com.solvito.tiku.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Utils {
    /**
     * Creates threads as needed and reuses idle ones, so no job waits in a queue.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    public static void executeTask(Runnable task) {
        executor.execute(task);
    }
}
