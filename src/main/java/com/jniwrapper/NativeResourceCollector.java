/*
 * Process-wide tracker of native resources tied to Java owners. The single instance, made on the
 * first getInstance call, starts a daemon release thread and registers a JVM shutdown hook. Helper
 * classes of the package reach the reference queue, resource set and running flag through the
 * static accessors. On reset, shutdown actions run first, then every tracked reference is
 * unregistered, the set is cleared and the wrapper's own native library is unloaded last.
 */
package com.jniwrapper;

import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeResourceCollector
{
    private final static Logger logger = LoggerFactory.getLogger(NativeResourceCollector.class);
    
    private static NativeResourceCollector instance = null;
    
    private final Set resourceSet = Collections.synchronizedSet(new HashSet());
    private final ReferenceQueue referenceQueue = new ReferenceQueue();
    
    private boolean running = false;
    private Thread collectorThread = null;
    
    /**
     * Run by collectResources before any resource is released; a failing action is logged and does
     * not stop the rest.
     */
    private final List shutdownActions = Collections.synchronizedList(new LinkedList());

    private NativeResourceCollector()
    {
        start();
    }

	public void addShutdownAction(Runnable shutdownAction)
	{
		shutdownActions.add(shutdownAction);
	}

	public void removeShutdownAction(Runnable shutdownAction)
	{
		shutdownActions.remove(shutdownAction);
	}

	public List getShutdownActions()
	{
		return shutdownActions;
	}

	/**
	 * Marks the collector stopped, then releases everything; the collector thread is not joined
	 * here.
	 */
	private void reset()
    {
        running = false;
        collectResources();
    }

    public void addNativeResource(Object owner, NativeResource resource)
    {
        if (resource == null)
        {
            throw new IllegalArgumentException("Native resource should not be null");
        }
        
        // The new reference is not kept here; collectResources later treats every resourceSet
        // entry as a NativeResourceReference.
        new NativeResourceReference(this, owner, resource);
    }
    
    /**
     * Lazy and synchronized. The first call starts the collector thread and installs the
     * shutdown hook.
     */
    public static synchronized NativeResourceCollector getInstance()
    {
        if (instance == null)
        {
            instance = new NativeResourceCollector();
        }
        return instance;
    }
    
    private boolean isRunning()
    {
        return running;
    }
    
    /**
     * No thread yet: adds the shutdown hook and starts one. Thread flagged not running: waits up
     * to one second for it to end, raising IllegalStateException if it is still alive, then starts
     * a fresh one. Thread flagged running: nothing. Since stop nulls collectorThread, a later
     * start takes the first path and adds another hook.
     */
    public void start()
    {
        if (collectorThread != null)
        {
            if (!isRunning())
            {
                if (collectorThread.isAlive())
                {
                    try
                    {
                        collectorThread.join(1000);
                        if (collectorThread.isAlive())
                        {
                            throw new InterruptedException();
                        }
                    }
                    catch (InterruptedException e)
                    {
                        throw new IllegalStateException("Unable to restart NativeResourceCollector thread.");
                    }
                }
                startThread();
            }
            return;
        }
        
        Runtime.getRuntime().addShutdownHook(new ResourceCollectorThread(this, "JNIWrapper.ShutdownHook"));
        startThread();
    }

    private void startThread()
    {
        collectorThread = new ReleaseQueueThread(this);
        collectorThread.setDaemon(true);
        collectorThread.setName(getClass().getName());
        // Set before the thread starts, so isRunning already reports true when it begins.
        running = true;
        collectorThread.start();
    }

    public void stop()
    {
        running = false;
        
        try
        {
            // Waits with no timeout; if interrupted, the error is logged and collectorThread keeps
            // its old value.
            collectorThread.join();
            collectorThread = null;
        }
        catch (InterruptedException e)
        {
            logger.debug("", e);
        }
    }

    private void collectResources()
    {
        synchronized (shutdownActions)
        {
            List list = new LinkedList(shutdownActions);
            for (Iterator iterator = list.iterator(); iterator.hasNext();)
            {
                Runnable action = (Runnable) iterator.next();
                try
                {
                    action.run();
                }
                catch (Exception e)
                {
                    logger.error("", e);
                }
            }
        }

        Set set;
        synchronized (resourceSet)
        {
            // Copies under the lock and unregisters outside it, so unregister calls that change
            // resourceSet cannot break the iteration.
            set = new HashSet(resourceSet);
        }
        
        for (Iterator iterator = set.iterator(); iterator.hasNext();)
        {
            final NativeResourceReference ref = (NativeResourceReference)iterator.next();
            try
            {
                ref.unregister();
            }
            catch (Throwable e)
            {
                logger.error("", e);
            }
        }
        synchronized (resourceSet)
        {
            resourceSet.clear();
        }
        // Unloads the wrapper's native library only after every reference has been unregistered.
        Library.unloadNativeCode();
    }

    // accessors used by the helper classes of this package
    public static void reset(NativeResourceCollector collector)
    {
        collector.reset();
    }

    public static boolean isRunning(NativeResourceCollector collector)
    {
        return collector.isRunning();
    }

    public static ReferenceQueue getReferenceQueue(NativeResourceCollector collector)
    {
        return collector.referenceQueue;
    }

    public static Logger getLogger()
    {
        return logger;
    }

    /**
     * Returns the value it was given, not the previous flag.
     */
    public static boolean setRunning(NativeResourceCollector collector, boolean running)
    {
        collector.running = running;
        return running;
    }

    public static Set getResourceSet(NativeResourceCollector collector)
    {
        return collector.resourceSet;
    }
}
