/*
 * Process-wide registry that finds startup component classes in a metadata Bundle and creates each
 * one once. Discovery keeps keys whose value equals a marker string and that name Initializer
 * subclasses. initializeComponent then builds each class's dependencies first, caches the created
 * object per class, and detects cycles using a set of classes still being built.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

public final class AppInitializer {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    public static volatile AppInitializer instance;
    public static final Object LOCK = new Object();
    public final Context appContext;
    public final HashSet discoveredClasses;
    public final HashMap initializedComponents;

    public AppInitializer(Context context) {
        // The application context is kept rather than the caller's, and it is the context that
        // every component's create receives.
        this.appContext = context.getApplicationContext();
        this.discoveredClasses = new HashSet();
        this.initializedComponents = new HashMap();
    }

    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    public final void discoverComponents(Bundle bundle) {
        // string resource whose value marks startup component entries in the metadata bundle
        String string = this.appContext.getString(2131296256);
        try {
            if (bundle != null) {
                HashSet<Class> hashSet = new HashSet();
                HashSet<Class> hashSet2 = this.discoveredClasses;
                for (String str : bundle.keySet()) {
                    if (string.equals(bundle.getString(str, null))) {
                        Class<Initializer> cls = Initializer.class;
                        Class<?> cls2 = Class.forName(str);
                        if (cls.isAssignableFrom(cls2)) {
                            // Marked classes that are not Initializer subclasses are skipped
                            // without error; a key naming no loadable class throws
                            // StartupException.
                            hashSet2.add((Class<Initializer>) cls2);
                        }
                    }
                }
                // Iterates every class discovered so far, including those from earlier calls;
                // classes already built return from the cache.
                for (Class<Initializer> cls3 : hashSet2) {
                    initializeComponent(cls3, hashSet);
                }
            }
        } catch (ClassNotFoundException e) {
            throw new StartupException(e);
        }
    }

    public final Object initializeComponent(Class<Initializer> cls, HashSet<Class> hashSet) {
        boolean isTracingEnabled = androidx.tracing.Trace.isEnabled();
        try {
            if (isTracingEnabled) {
                androidx.tracing.Trace.beginSection(cls.getSimpleName());
            }
            // The set holds the classes on the current build path; with A needing B and B needing
            // A, building B reaches A again and throws.
            if (hashSet.contains(cls)) {
                throw new IllegalStateException("Cannot initialize " + cls.getName() + ". Cycle detected.");
            }
            // Uses containsKey rather than a null check, so a component whose create returned null
            // still counts as built.
            if (!this.initializedComponents.containsKey(cls)) {
                hashSet.add(cls);
                try {
                    Constructor<Initializer> initializer = cls.getDeclaredConstructor(new Class[0]);
                    Initializer appComponent = initializer.newInstance(new Object[0]);
                    List<Class<Initializer>> dependencies = appComponent.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Class<Initializer> cls2 : dependencies) {
                            if (!this.initializedComponents.containsKey(cls2)) {
                                initializeComponent(cls2, hashSet);
                            }
                        }
                    }
                    Object create = appComponent.create(this.appContext);
                    // The class leaves the path and is cached only after create succeeds; any
                    // throwable from the constructor, the dependencies or create is wrapped in
                    // StartupException.
                    hashSet.remove(cls);
                    this.initializedComponents.put(cls, create);
                } catch (Throwable th) {
                    throw new StartupException(th);
                }
            }
            return this.initializedComponents.get(cls);
        } finally {
            Trace.endSection();
        }
    }
}
