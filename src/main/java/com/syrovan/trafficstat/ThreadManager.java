/*
 * Runs submitted tasks on one shared cached thread pool, created lazily by the synchronized
 * instance method. The pool reuses idle threads and starts new ones as needed. Each new thread is
 * named with a number from a counter that starts at 1.
 */
package com.syrovan.trafficstat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager {
	    
	    private static final ThreadFactory threadFactory = new ThreadFactory() {
	        private final AtomicInteger count = new AtomicInteger(1);
	        
	        @Override
	        public Thread newThread(Runnable r) {
	            return new Thread(r, "Managed Thread #" + count.getAndIncrement());
	        }
	    };
	    
	    private static ThreadManager instance = null;
	    
	    private ExecutorService executor;
	    
	    private ThreadManager() {
	        this.executor = Executors.newCachedThreadPool(threadFactory);
	    }
	    
	    public synchronized static ThreadManager instance() {
	        if(instance == null) {
	            instance = new ThreadManager();
	        }
	        return instance;
	    }
	    
	    public void add(Runnable item) {
	        executor.execute(item);
	    }
}
