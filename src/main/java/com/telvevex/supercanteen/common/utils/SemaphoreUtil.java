/*
 * Offers one-permit, non-reentrant locks in three scopes: one per thread, one per tag object, and
 * one shared semaphore. The try methods return at once with success or failure, while
 * acquireLockForTag blocks. The release methods add a permit only when none is free, so those
 * calls never lift a lock above one permit, and any thread may release.
 */
package com.telvevex.supercanteen.common.utils;

import java.util.concurrent.Semaphore;

import org.jivesoftware.smack.util.collections.ReferenceMap;

public class SemaphoreUtil {
    private static final ThreadLocal<Semaphore> THREAD_SEMAPHORE = new ThreadLocal<Semaphore>();
    /**
     * Tags are held weakly, so once a tag is otherwise unreachable its semaphore can be dropped.
     */
    private static final ReferenceMap<Object, Semaphore> FRAGMENT_SEMAPHORE_MAPPING = new ReferenceMap<Object, Semaphore>(
            ReferenceMap.WEAK, ReferenceMap.HARD);
    private static final Semaphore mCommonSignal = new Semaphore(1);

    public static boolean tryThreadLock() {
        Semaphore sem = THREAD_SEMAPHORE.get();
        if (sem == null) {
            sem = new Semaphore(1);
            THREAD_SEMAPHORE.set(sem);
        }
        return sem.tryAcquire();
    }

    public static boolean tryLockForTag(Object tag) {
        Semaphore sem;
        // Lookup and creation share one lock, so two callers with the same tag get the same
        // semaphore.
        synchronized (FRAGMENT_SEMAPHORE_MAPPING) {
            sem = FRAGMENT_SEMAPHORE_MAPPING.get(tag);
            if (sem == null) {
                sem = new Semaphore(1);
                FRAGMENT_SEMAPHORE_MAPPING.put(tag, sem);
            }
        }
        return sem.tryAcquire();
    }

    public static void acquireLockForTag(Object tag) throws InterruptedException {
        Semaphore sem;
        synchronized (FRAGMENT_SEMAPHORE_MAPPING) {
            sem = FRAGMENT_SEMAPHORE_MAPPING.get(tag);
            if (sem == null) {
                sem = new Semaphore(1);
                FRAGMENT_SEMAPHORE_MAPPING.put(tag, sem);
            }
        }
        sem.acquire();
    }

    public static void releaseIfNecessaryForThreadLock() {
        Semaphore sem = THREAD_SEMAPHORE.get();
        // Releasing twice in a row still leaves one permit, not two.
        if (sem != null && sem.availablePermits() <= 0) {
            sem.release();
        }
    }

    public static void releaseIfNecessaryForTag(Object tag) {
        Semaphore sem;
        synchronized (FRAGMENT_SEMAPHORE_MAPPING) {
            sem = FRAGMENT_SEMAPHORE_MAPPING.get(tag);
        }
        if (sem != null && sem.availablePermits() <= 0) {
            sem.release();
        }
    }

    public static void clearThreadLock() {
        THREAD_SEMAPHORE.remove();
    }

    public static void clearLockForTag(Object tag) {
        synchronized (FRAGMENT_SEMAPHORE_MAPPING) {
            // If this tag is held when it is removed, the next tryLockForTag makes a fresh free
            // semaphore, so a second caller gets in.
            FRAGMENT_SEMAPHORE_MAPPING.remove(tag);
        }
    }

    public static Semaphore getCommonSemaphore() {
        return mCommonSignal;
    }
}
