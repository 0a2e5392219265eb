/*
 * Builds threads with the JVM's default factory, wrapping each task in a ThreadPriorityRunnable
 * with argument 0, then replaces the generated name with the fixed one.
 */
package thread.naming;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import java.util.Objects;

/**
 * Thread factory that gives every thread it creates the same name.
 */
public class NamedThreadFactory implements ThreadFactory {
	
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private final String name;
    
    public NamedThreadFactory(String name) {
        // A null name fails here rather than later at setName.
        Objects.requireNonNull(name, "Name must not be null");
        this.name = name;
    }
    
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread result = defaultFactory.newThread(new ThreadPriorityRunnable(runnable, 0));
        result.setName(name);
        return result;
    }
    
}
