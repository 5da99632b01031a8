/*
 * Each test builds one Phone before it touches the app. The constructor clears process-wide state
 * left by earlier tests, makes AsyncTasks run inline, and indexes every .ogg asset by its
 * descriptor offset, so the MediaPlayer and MediaMetadataRetriever shadows can answer for it.
 * After starting services, a test calls settle, which alternates idling the main looper with
 * handing the next recorded start intent to deliver. deliver finds or creates the instance through
 * service. service and keepStarted read Robolectric's bound-service records through record, so a
 * started service and a bound one resolve to the same object, which is remembered in services
 * across calls.
 */
package com.ixlerel.dev500880.app1287455;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the phone's part for the app under Robolectric, which records started services but runs
 * none: each started service of the app is created once and handed its intents, an IntentService's
 * work and the AsyncTasks run to rest, and MediaPlayer learns each source's real length (and
 * MediaMetadataRetriever its tags), as a device's decoder would. Bindings are connected by
 * Robolectric itself (robolectric.bindRealServices), and a started service that is also bound is
 * that same instance, kept past its last unbinding.
 */
final class Phone {

    /**
     * Every ComponentName, asset lookup and file path here is made against this application, and
     * tests reach the context through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the instances handed out by service, keyed by component. An entry is overwritten with
     * the bound instance whenever Robolectric holds one, so the map always keeps the last instance
     * returned.
     */
    private final Map<ComponentName, Service> services = new HashMap<>();
    /** Lengths in ms of the sources MediaPlayer may be given, by data source. */
    private final Map<DataSource, Integer> lengths = new HashMap<>();

    Phone() {
        // LocalBroadcastManager is a process-wide singleton: a new test is a new process, so the
        // receivers of the last one must not hear this one's broadcasts.
        try {
            // Clearing the static mInstance field makes the next getInstance call create a fresh
            // manager with no receivers registered.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Nor does a new process hold a playlist in its managers.
        Audioplayer_1618234965_a974cb1382_PlaylistManager.setSharedPlaylist(null);
        Audioplayer_1618235000_3f4a49f210_PlaylistManager.setSharedPlaylist(null);
        Audioplayer_1618237180_e3ff0741f0_PlaylistManager.setCurrentPlaylist(null);
        PlaylistManager.setSharedPlaylist(null);
        // With this executor each AsyncTask's background work runs on the calling thread at
        // execute time. Results the task posts to the main looper are then run by settle's idle.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // An asset's descriptor is named by its place in the app's package, so that each open of
        // the same asset is one source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        // A source with no recorded length gets -1 as its duration, and 0 as its preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Integer length = lengths.get(source);
            return new ShadowMediaPlayer.MediaInfo(length != null ? length : -1, 0);
        });
        try {
            AssetManager assets = app.getAssets();
            // Only files directly inside Playlist.ASSET_FOLDER are read. Names not ending in .ogg
            // are skipped, so those sources report length -1.
            for (String name : assets.list(Playlist.ASSET_FOLDER)) {
                String path = Playlist.ASSET_FOLDER + "/" + name;
                if (!name.endsWith(".ogg")) {
                    continue;
                }
                // openFd supplies the offset used as the key and open supplies the bytes. Both are
                // closed after each file.
                try (AssetFileDescriptor afd = assets.openFd(path); InputStream in = assets.open(path)) {
                    byte[] data = readAll(in);
                    DataSource source = DataSource.toDataSource("apk@" + afd.getStartOffset());
                    lengths.put(source, oggLength(data));
                    addTags(source, data);
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, the started services and their work until nothing is left. */
    void settle() {
        // The cap of 1000 rounds bounds a chain in which each delivered intent starts another.
        // Running out throws instead of hanging the test.
        for (int round = 0; round < 1000; round++) {
            // Idling first runs main-thread work already posted, which may start further services
            // before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // null means the shadow has no start intents left queued, so the app is at rest.
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new AssertionError("the app never came to rest");
    }

    /** The running instance of an app service, created as the system would on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ComponentName name = new ComponentName(app, cls);
        // The bound instance first: one that Robolectric destroyed at its last unbinding is gone.
        Service service = boundService(name);
        if (service == null) {
            service = services.get(name);
        }
        if (service == null) {
            // A new instance only goes through create. Its intents come later through deliver, so
            // a service a test fetches here has seen no intent yet.
            service = Robolectric.buildService(cls).create().get();
        }
        // Storing even an instance that was found keeps the map on the bound object. After a later
        // unbinding, the started path then finds that same instance.
        services.put(name, service);
        return (T) service;
    }

    /** Hands one started intent to its service, as settle does. */
    void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        // An intent with no component, or one addressed to another package, is dropped, because no
        // app service here can take it.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            return;
        }
        Class<? extends Service> cls;
        try {
            cls = Class.forName(component.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Service service = service(cls);
        if (service instanceof IntentService) {
            try {
                // onHandleIntent is protected, so it is invoked reflectively through
                // IntentService's declaration. It runs synchronously on the test thread, and the
                // service's onStartCommand is never called.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                // InvocationTargetException wraps whatever onHandleIntent threw, and unwrapping it
                // makes the test report the app's own exception.
                throw new AssertionError(e.getCause() != null ? e.getCause() : e);
            }
        } else if (keepStarted(component, intent)) {
            // Every delivery passes flags 0 and startId 1.
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** Holds a started service's binding, as a phone does: unbinding ends neither it nor its state. */
    private static final ServiceConnection STARTED = new ServiceConnection() {
        // Both callbacks are empty because the connection only needs to sit in a record's
        // connection set, so that Robolectric still counts the service as bound.
        @Override
        public void onServiceConnected(ComponentName name, android.os.IBinder binder) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Robolectric destroys a bound service at its last unbinding, started or not, and makes a new
     * one at the next bind. It lists each bind's intent as started too: those start nothing, and
     * false says so.
     */
    @SuppressWarnings("unchecked")
    private static boolean keepStarted(ComponentName name, Intent intent) {
        Object record = record(name);
        // A component with no bound record is a plain started service and is always kept.
        if (record != null) {
            try {
                Field binders = record.getClass().getDeclaredField("binders");
                binders.setAccessible(true);
                // binders is keyed by FilterComparison of each bind's intent. A start intent that
                // is filter-equal to one of them (same action, data, type, class and categories)
                // is taken as that bind's echo.
                if (((Map<?, ?>) binders.get(record)).containsKey(new Intent.FilterComparison(intent))) {
                    return false;
                }
                // With STARTED in the record's connections, unbinding the app's own connection
                // still leaves one, so Robolectric keeps the instance. Being a set, it holds
                // STARTED once however often the service is started.
                Field connections = record.getClass().getDeclaredField("connections");
                connections.setAccessible(true);
                ((Set<ServiceConnection>) connections.get(record)).add(STARTED);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    /** The instance Robolectric created for a binding, if any. */
    private static Service boundService(ComponentName name) {
        Object record = record(name);
        if (record == null) {
            return null;
        }
        try {
            // The record's service field holds the instance Robolectric created when the binding
            // was made.
            Field service = record.getClass().getDeclaredField("service");
            service.setAccessible(true);
            return (Service) service.get(record);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Robolectric's record of a bound service, if any. */
    private static Object record(ComponentName name) {
        try {
            // The path runs from the shadow Instrumentation to its realBoundServices object, then
            // to that object's records map, keyed by ComponentName. null means the component is
            // not bound right now.
            Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
            Field bound = instrumentation.getClass().getDeclaredField("realBoundServices");
            bound.setAccessible(true);
            Object real = bound.get(instrumentation);
            Field records = real.getClass().getDeclaredField("records");
            records.setAccessible(true);
            return ((Map<?, ?>) records.get(real)).get(name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Length in ms of an Ogg Vorbis stream: the last page's granule position over the rate. */
    static int oggLength(byte[] data) {
        // The sample rate is read little-endian at byte 40 of the stream.
        int rate = int32(data, 40);
        long granule = 0;
        // The scan runs backward from the last position where a 27-byte page header could start,
        // so the first "OggS" it meets is the last page.
        for (int i = data.length - 27; i >= 0; i--) {
            if (data[i] == 'O' && data[i + 1] == 'g' && data[i + 2] == 'g' && data[i + 3] == 'S') {
                for (int b = 7; b >= 0; b--) {
                    // The loop builds the 64-bit granule from bytes 6 to 13 of that page, highest
                    // byte first, which reads a little-endian field. For example, granule 441000
                    // at rate 44100 gives 441000*1000/44100 = 10000 ms.
                    granule = granule << 8 | (data[i + 6 + b] & 0xff);
                }
                break;
            }
        }
        // The multiplication stays in long before the cast. If no page is found, granule is still
        // 0 and the length is 0.
        return (int) (granule * 1000 / rate);
    }

    /** Tells MediaMetadataRetriever the tags in an Ogg Vorbis comment header, as a device's decoder reads them. */
    private static void addTags(DataSource source, byte[] data) {
        for (int i = 0; i + 7 < data.length; i++) {
            // The match is a byte 3 followed by "vorbis". From there the vendor length sits at
            // i+7, the comment count at i+11+vendor, and the first comment at i+15+vendor. With a
            // vendor length of 5, the count is at i+16 and the first comment at i+20.
            if (data[i] == 3 && new String(data, i + 1, 6, StandardCharsets.US_ASCII).equals("vorbis")) {
                int vendor = int32(data, i + 7);
                int at = i + 15 + vendor;
                for (int n = int32(data, i + 11 + vendor); n > 0; n--) {
                    int length = int32(data, at);
                    // Each comment is a 32-bit length followed by KEY=value. The split limit of 2
                    // keeps any further "=" inside the value, and a key such as TITLE is looked up
                    // as METADATA_KEY_TITLE.
                    String[] tag = new String(data, at + 4, length, StandardCharsets.UTF_8).split("=", 2);
                    at += 4 + length;
                    try {
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.class
                                .getField("METADATA_KEY_" + tag[0].toUpperCase()).getInt(null), tag[1]);
                    } catch (ReflectiveOperationException e) {
                        // a tag the retriever has no key for
                    }
                }
                // Only the first comment header found is read.
                return;
            }
        }
    }

    private static int int32(byte[] data, int at) {
        // The lowest byte comes first: bytes 0x44 0xAC 0x00 0x00 give 44100.
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | (data[at + 3] & 0xff) << 24;
    }

    /**
     * Reads to the end of the stream in 8 KB chunks. The caller owns and closes the stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
