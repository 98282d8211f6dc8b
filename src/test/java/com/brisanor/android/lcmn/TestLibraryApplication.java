package com.brisanor.android.lcmn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.AppStore;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;

import de.greenrobot.event.EventBus;

import eu.obrarix.Piano;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Robolectric runs all tests in one process and uses this class, if present, instead of the
 * manifest's Application. It first forgets the process-wide objects, as a new process would, then
 * starts the app as LibraryApplication does.
 */
public class TestLibraryApplication extends LibraryApplication {

    @Override
    public void onCreate() {
        // Closes the previous test's database before super.onCreate() builds a new manager that
        // opens its own.
        LibraryCpgManager previous = (LibraryCpgManager) forget(LibraryCpgManager.class, "instance");
        if (previous != null) {
            previous.getEntity(LibraryPersistentStore.class).getWritableSession().getDatabase().close();
        }
        // Clearing these static fields makes each getInstance() build a new object on this test's
        // application instead of returning one left by an earlier test.
        forget(ApplicationManager.class, "instance");
        forget(EventBus.class, "defaultInstance");
        forget(Piano.class, "instance");
        forget(Piano.class, "articleViews");
        forget(Piano.class, "articleViewTimes");
        AppStore.getInstance().reset();
        // Must come after the forgetting, or the start would reuse the previous test's singletons.
        super.onCreate();
    }

    /**
     * Runs the main looper until the condition holds, as network answers arrive from other threads.
     */
    public static void runMainLooperUntil(Callable<Boolean> condition) throws Exception {
        // Wall-clock limit of 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the tasks posted to the main thread; the sleep gives the network threads time
            // to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Sets the static field to null and returns what it held. */
    private static Object forget(Class<?> clazz, String field) {
        try {
            // Looks only at fields declared on that class itself, and get(null) works only for
            // static ones; a renamed field ends the start with IllegalStateException.
            Field f = clazz.getDeclaredField(field);
            f.setAccessible(true);
            Object held = f.get(null);
            f.set(null, null);
            return held;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
