package com.valratro.hati.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The Android system's part for tests and runs under Robolectric: the remote hosts (a {@link ContentServer} used as
 * the JVM's HTTP proxy), media playback, launching, real services, and idling until the app has nothing left to do.
 * Create one per test on the main thread and close it at the end. While it is open, startService and bindService
 * reach real services through the shadows below (src/test/resources/robolectric.properties installs them); without a
 * Host, Robolectric's default applies (services are only recorded).
 */
public final class Host implements AutoCloseable {
    private static final long TIMEOUT_MS = 20_000;

    private final ContentServer server;
    private final AtomicInteger asyncTasks = new AtomicInteger();
    private final AtomicReference<Throwable> crash = new AtomicReference<>();
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    /** Serves the folder as every remote host; external storage is mounted, as on a device. */
    public Host(File content) throws IOException {
        Services.begin();
        server = ContentServer.start(content);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run as on a device (one after another in the background); counted so that idle() can wait.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            asyncTasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    asyncTasks.decrementAndGet();
                }
            });
        });
        // An exception on a background thread crashes the app on a device: here idle() and close() rethrow it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.compareAndSet(null, e));
    }

    public ContentServer server() {
        return server;
    }

    /** Lets the media player play any data source, as a device would, each lasting durationMs. */
    public void acceptAnyMedia(int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Starts the app's MAIN/LAUNCHER activity of this simple name, found through the PackageManager. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> launch(String activity) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            ActivityInfo a = info.activityInfo;
            if (a.name.endsWith("." + activity)) {
                Intent intent = new Intent(main).setClassName(a.packageName, a.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                return Robolectric.buildActivity((Class<T>) app.getClassLoader().loadClass(a.name), intent).setup();
            }
        }
        throw new AssertionError("no launcher activity " + activity);
    }

    /**
     * Runs the main looper, the IntentService workers and the AsyncTasks until none has anything left to do (delayed
     * messages wait for {@link #advance}). Fails after 20 s, or with an exception a background thread threw.
     */
    public void idle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            check(deadline, "main looper busy");
            main.idle();
            for (Looper worker : Services.active().workers()) {
                await(worker, deadline);
            }
            while (asyncTasks.get() > 0) {
                check(deadline, asyncTasks.get() + " AsyncTasks running");
                Thread.sleep(5);
            }
        } while (!main.isIdle());
        check(deadline, "");
    }

    /** Moves the clock on (a track's end, position updates), running what falls due, then idles. */
    public void advance(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }

    /** The running instance of this service, or null. */
    public <T extends Service> T service(Class<T> type) {
        return Services.active().running(type);
    }

    @Override
    public void close() {
        Services.end();
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        check(Long.MAX_VALUE, "");
    }

    private void check(long deadline, String state) {
        if (crash.get() != null) {
            throw new AssertionError("a background thread crashed", crash.get());
        }
        if (System.currentTimeMillis() > deadline) {
            throw new AssertionError("not idle after " + TIMEOUT_MS + " ms: " + state);
        }
    }

    // Waits until the worker has handled all it was given (a quitting one: until its thread has ended).
    private void await(Looper worker, long deadline) throws InterruptedException {
        CountDownLatch handled = new CountDownLatch(1);
        boolean posted = new Handler(worker).post(handled::countDown);
        while (worker.getThread().isAlive() && (!posted || handled.getCount() > 0)) {
            check(deadline, worker.getThread().getName() + " busy");
            worker.getThread().join(5);
        }
    }

    /**
     * The system's service records: one instance per component. Decisions are taken at the call, as the system
     * server does; the service's callbacks then run on the main looper in call order.
     */
    static final class Services {
        private static Services current;

        private final Application app = RuntimeEnvironment.getApplication();
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Map<ComponentName, Record> records = new HashMap<>();
        private final Map<ServiceConnection, Record> clients = new HashMap<>();
        private final List<Looper> workers = new ArrayList<>();

        private static final class Record {
            final ComponentName name;
            final Intent intent;
            final Set<ServiceConnection> clients = new HashSet<>();
            Service service;
            IBinder binder;
            boolean bound;
            boolean started;
            int lastStartId;

            Record(ComponentName name, Intent intent) {
                this.name = name;
                this.intent = intent;
            }
        }

        static synchronized void begin() {
            current = new Services();
        }

        static synchronized void end() {
            current = null;
        }

        // The open Host's records, or null (each test has its own Application: a Host left open does not count).
        static synchronized Services active() {
            return current != null && current.app == RuntimeEnvironment.getApplication() ? current : null;
        }

        synchronized ComponentName start(Intent intent) {
            Record r = record(intent, true);
            if (r == null) {
                return null;
            }
            r.started = true;
            int startId = ++r.lastStartId;
            Intent copy = new Intent(intent);
            main.post(() -> create(r).onStartCommand(copy, 0, startId));
            return r.name;
        }

        synchronized boolean stop(Intent intent) {
            Record r = record(intent, false);
            if (r == null || !r.started) {
                return false;
            }
            r.started = false;
            destroyIfUnused(r);
            return true;
        }

        synchronized boolean stopSelf(Service service, int startId) {
            for (Record r : records.values()) {
                if (r.service == service && (startId < 0 || startId == r.lastStartId)) {
                    r.started = false;
                    destroyIfUnused(r);
                    return true;
                }
            }
            return false;
        }

        synchronized boolean bind(Intent intent, ServiceConnection connection) {
            Record r = record(intent, true);
            if (r == null) {
                return false;
            }
            if (r.clients.add(connection)) {
                clients.put(connection, r);
                Intent copy = new Intent(intent);
                main.post(() -> connect(r, copy, connection));
            }
            return true;
        }

        synchronized void unbind(ServiceConnection connection) {
            Record r = clients.remove(connection);
            if (r == null) {
                throw new IllegalArgumentException("Service not registered: " + connection);
            }
            r.clients.remove(connection);
            if (r.clients.isEmpty()) {
                main.post(() -> r.service.onUnbind(r.intent));
                destroyIfUnused(r);
            }
        }

        synchronized List<Looper> workers() {
            workers.removeIf(worker -> !worker.getThread().isAlive());
            return new ArrayList<>(workers);
        }

        synchronized <T extends Service> T running(Class<T> type) {
            Record r = records.get(new ComponentName(app, type));
            return r == null ? null : type.cast(r.service);
        }

        private Record record(Intent intent, boolean create) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return null;
            }
            ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            Record r = records.get(name);
            if (r == null && create) {
                r = new Record(name, new Intent(intent));
                records.put(name, r);
            }
            return r;
        }

        private void destroyIfUnused(Record r) {
            if (!r.started && r.clients.isEmpty()) {
                records.remove(r.name);
                main.post(() -> r.service.onDestroy());
            }
        }

        // Main looper from here on.
        private Service create(Record r) {
            synchronized (this) {
                if (r.service != null) {
                    return r.service;
                }
            }
            Service service;
            try {
                service = Robolectric.buildService(app.getClassLoader().loadClass(r.name.getClassName())
                        .asSubclass(Service.class), r.intent).get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            synchronized (this) {
                r.service = service;
            }
            service.onCreate();
            if (service instanceof IntentService) {
                synchronized (this) {
                    workers.add(ReflectionHelpers.getField(service, "mServiceLooper"));
                }
            }
            return service;
        }

        private void connect(Record r, Intent intent, ServiceConnection connection) {
            Service service = create(r);
            if (!r.bound) {
                r.binder = service.onBind(intent);
                r.bound = true;
            }
            synchronized (this) {
                if (!r.clients.contains(connection)) {
                    return;
                }
            }
            if (r.binder != null) {
                connection.onServiceConnected(r.name, r.binder);
            } else {
                connection.onNullBinding(r.name);
            }
        }
    }

    /**
     * Shows a managed dialog as the platform does: prepared on every call, not only when it is created (Robolectric
     * creates and prepares it once, then only shows it again). Dismissing and removing stay Robolectric's.
     */
    @Implements(Activity.class)
    public static class ActivityShadow extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                ReflectionHelpers.callInstanceMethod(Activity.class, real, "onPrepareDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                        ClassParameter.from(Bundle.class, args));
            }
            // A new dialog is created and prepared here; an existing one is only shown.
            return super.showDialog(id, args);
        }
    }

    /** Routes the app's service calls to the open Host's {@link Services}; startService is recorded all the same. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ContextShadow extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            ComponentName recorded = super.startService(intent);
            Services services = Services.active();
            return services == null ? recorded : services.start(intent);
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            boolean recorded = super.stopService(intent);
            Services services = Services.active();
            return services == null ? recorded : services.stop(intent);
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            Services services = Services.active();
            return services == null ? super.bindService(intent, connection, flags) : services.bind(intent, connection);
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            Services services = Services.active();
            if (services == null) {
                super.unbindService(connection);
            } else {
                services.unbind(connection);
            }
        }
    }

    /** Lets a service stop itself: onDestroy follows when no client is bound. */
    @Implements(Service.class)
    public static class ServiceShadow extends ShadowService {
        @RealObject
        private Service real;

        @Implementation
        @Override
        protected void stopSelf() {
            stopSelf(-1);
        }

        @Implementation
        @Override
        protected void stopSelf(int startId) {
            super.stopSelf(startId);
            stopped(startId);
        }

        @Implementation
        @Override
        protected boolean stopSelfResult(int startId) {
            return super.stopSelfResult(startId) && stopped(startId);
        }

        private boolean stopped(int startId) {
            Services services = Services.active();
            return services == null || services.stopSelf(real, startId);
        }
    }

    /** Replaces Robolectric's IntentService shadow so that IntentServices get {@link ServiceShadow} too. */
    @Implements(IntentService.class)
    public static class IntentServiceShadow extends ServiceShadow {
    }
}
