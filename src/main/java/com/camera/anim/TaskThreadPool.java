/*
 * Runs queued Runnables on a fixed set of three background threads, shared through a lazily
 * created singleton. execute appends a task to a synchronized list and wakes waiters; each Worker
 * waits on that same list until it is non-empty and not paused, removes the head, and runs it
 * outside the lock. shutdown flags every worker to stop, empties the queue and drops the
 * singleton, so the next getInstance builds a fresh pool with new threads.
 */
package com.camera.anim;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class TaskThreadPool {
    private static TaskThreadPool instance=null;
    private int threadCount=3;
    private volatile boolean paused=false;
    public boolean enabled=false;
    private List taskQueue= Collections.synchronizedList(new LinkedList());
    private Worker[] workers;
    private static int poolCount=0;

    private TaskThreadPool() {
        workers = new Worker[threadCount];
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new Worker(i);
        }
    }

    public synchronized static TaskThreadPool getInstance() {
        if (instance == null) {
            instance = new TaskThreadPool();
        }
        return instance;
    }

    public void execute(Runnable task) {
        synchronized (taskQueue) {
        	// contains uses equals, so resubmitting the same Runnable while it is still waiting is
        	// ignored; once a worker has taken it, it can be queued again.
        	if (taskQueue.contains(task)) {
        		FileLogger.info("ThreadPool", "task in taskQueueList, return. ");
        		return;
			}
            taskQueue.add(task);
            taskQueue.notifyAll();
        }
    }

    public synchronized void shutdown() {
        for (int i = 0; i < threadCount; i++) {
            workers[i].requestStop();
            workers[i] = null;
        }
        workers = null;
        taskQueue.clear();
        instance = null;
    }

    private class Worker extends Thread {
        private int index = -1;
        private boolean running = true;
        private boolean idle = true;

        /**
         * start() runs from inside the pool's constructor; this works because the taskQueue field
         * initializer has already run by then.
         */
        public Worker(int index) {
            this.index = index;
            start();
        }

        private void requestStop() {
            running = false;
        }

        @Override
        public void run() {
            Runnable r = null;
            while (running) {
                synchronized (taskQueue) {
                    while (running && (paused || taskQueue.isEmpty())) {
                        try {
                            // The 20 ms timeout lets a worker notice requestStop without a notify,
                            // since shutdown does not signal the queue.
                            taskQueue.wait(20);
                        } catch (InterruptedException ie) {
                        	FileLogger.error("ThreadPool", "taskQueue wait");
                        }
                    }
                    if (!running) {
                        break;
                    }
                    r = (Runnable) taskQueue.remove(0);
                }
                if (r != null) {
                    idle = false;
                    try {
                        r.run();
                    }
                    catch (Exception e) {
                    	FileLogger.error("ThreadPool", "task run");
                    }

                    idle = true;
                }
            }

        }

    }

}
