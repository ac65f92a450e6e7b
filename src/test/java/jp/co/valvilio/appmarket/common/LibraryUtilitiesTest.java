/*
 * Robolectric tests for the market SDK's utility classes, each test exercising one group. HTTP GET
 * and POST tasks run against a loopback HttpServer that echoes the request. BaseSharedPreference
 * round-trips public fields, and AbstractExternalProcess runs sh. Also covered are MD5 and size
 * labels, FileUtil recursion, small Java helpers, animations and resource lookups. A shadow
 * ActivityManager feeds fixed memory figures to MemoryUtil and MemInfo. HTTP callbacks arrive on
 * other threads and the main looper, so they append to the synchronized outcome list, and await
 * polls until something lands.
 */
package jp.co.valvilio.appmarket.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Matrix;
import android.os.Debug;
import android.os.SystemClock;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.valvilio.appmarket.common.android.AbstractExternalProcess;
import jp.co.valvilio.appmarket.common.android.AnimUtil;
import jp.co.valvilio.appmarket.common.android.AsyncHttpGetTask;
import jp.co.valvilio.appmarket.common.android.AsyncHttpPostTask;
import jp.co.valvilio.appmarket.common.android.BaseSharedPreference;
import jp.co.valvilio.appmarket.common.android.LogUtil;
import jp.co.valvilio.appmarket.common.android.MemoryUtil;
import jp.co.valvilio.appmarket.common.android.ResourceReflector;
import jp.co.valvilio.appmarket.common.android.TimeUtil;
import jp.co.valvilio.appmarket.common.java.AnnotationUtil;
import jp.co.valvilio.appmarket.common.java.FileUtil;
import jp.co.valvilio.appmarket.common.java.ListUtil;
import jp.co.valvilio.appmarket.common.java.LockObject;
import jp.co.valvilio.appmarket.common.java.MD5;
import jp.co.valvilio.appmarket.common.java.SizeUtil;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Job 13, the market SDK's library calls, and job 9, MemInfo. */
@RunWith(RobolectricTestRunner.class)
public class LibraryUtilitiesTest {

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What an HTTP task reported: "finished code type body" or "error". */
    private final List<String> outcome = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Up to 250 rounds of idling the main looper, so callbacks posted there run, then sleeping 20
     * ms: about 5 s in all. It returns as soon as the list has an entry and never fails by itself;
     * the caller's assertion reports a timeout.
     */
    private void await(List<?> list) throws InterruptedException {
        for (int i = 0; i < 250 && list.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Decodes the body as UTF-8, so a server echo of "GET null null null" becomes "finished 200
     * text/plain GET null null null".
     */
    private void finished(int code, String type, byte[] body) {
        outcome.add("finished " + code + " " + type + " " + new String(body, StandardCharsets.UTF_8));
    }

    private class Get extends AsyncHttpGetTask {
        Get(String url) throws Exception {
            super(url);
        }
        Get(String url, int timeoutMsec) throws Exception {
            super(url);
            // mTimeoutMsec is an inherited protected field set after super, so the shorter timeout
            // applies only to this task.
            mTimeoutMsec = timeoutMsec;
        }
        @Override
        protected void onFinished(int code, String type, byte[] body) {
            finished(code, type, body);
        }
        @Override
        protected void onError() {
            outcome.add("error");
        }
    }

    private class Post extends AsyncHttpPostTask {
        Post(String url, Map<String, String> form) throws Exception {
            super(url, form);
        }
        Post(String url, JSONObject json) throws Exception {
            super(url, json);
        }
        @Override
        protected void onFinished(int code, String type, byte[] body) {
            finished(code, type, body);
        }
        @Override
        protected void onError() {
            outcome.add("error");
        }
    }

    @Test
    public void httpTasksRunInTheBackground() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Echoes method, Content-Type, X-Test and the body's first line, separated by spaces. A
        // missing header, or the null from readLine on an empty body, prints as "null" through
        // string concatenation.
        server.createContext("/", exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + exchange.getRequestHeaders().getFirst("X-Test") + " "
                    + new BufferedReader(new InputStreamReader(exchange.getRequestBody())).readLine();
            byte[] body = request.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            new Get(url).execute();
            await(outcome);
            assertEquals("finished 200 text/plain GET null null null", outcome.remove(0));

            // LinkedHashMap keeps q before n, so the encoded body order is fixed: "a b&c" becomes
            // "a+b%26c", then "&n=1".
            Map<String, String> form = new LinkedHashMap<String, String>();
            form.put("q", "a b&c");
            form.put("n", "1");
            Post post = new Post(url, form);
            // Set before execute; the server echoes it as "yes".
            post.addRequestHeader("X-Test", "yes");
            post.execute();
            await(outcome);
            assertEquals("finished 200 text/plain POST application/x-www-form-urlencoded yes q=a+b%26c&n=1", outcome.remove(0));

            // A JSON body goes out as application/json without X-Test, so that slot echoes null.
            new Post(url, new JSONObject().put("k", "v")).execute();
            await(outcome);
            assertEquals("finished 200 text/plain POST application/json null {\"k\":\"v\"}", outcome.remove(0));
        } finally {
            server.stop(0);
        }

        int closedPort;
        // Binding port 0 and closing the socket at once yields a port with no listener, so the
        // GET's connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        new Get("http://127.0.0.1:" + closedPort + "/").execute();
        await(outcome);
        // The extra wait and idle give a second callback time to appear; the list must still hold
        // exactly one "error".
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("error"), outcome);

        // A server that takes the connection but never answers ends in onError once the time is up.
        outcome.clear();
        // The socket accepts connections into its backlog but never reads or answers. The 300 ms
        // timeout therefore ends in onError well inside await's 5 s.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Get("http://127.0.0.1:" + silent.getLocalPort() + "/", 300).execute();
            await(outcome);
            assertEquals(Arrays.asList("error"), outcome);
        }
    }

    /**
     * Public fields with initial values; the base class saves and loads them under the preference
     * name "settings".
     */
    public static class Settings extends BaseSharedPreference {
        public int count = 1;
        public long time;
        public boolean on;
        public float ratio;
        public String name = "initial";
        public int[] numbers = {};
        public boolean[] flags = {};
        public String[] words = {};
        public double other = 0.5;

        public Settings(Context context) {
            super(context, "settings");
        }
    }

    @Test
    public void sharedPreferenceSavesAndLoadsEachFieldType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings fresh = new Settings(app);
        // Loading from an empty store keeps count at 1 but turns name into "".
        fresh.load();
        assertEquals(1, fresh.count);
        assertEquals("", fresh.name);

        Settings saved = new Settings(app);
        saved.count = 7;
        // 1L << 40 is beyond int range, so the long is checked at full width.
        saved.time = 1L << 40;
        saved.on = true;
        saved.ratio = 0.25f;
        saved.name = "bxb";
        saved.numbers = new int[] {3, 4};
        saved.flags = new boolean[] {true, false};
        saved.words = new String[] {"a", "b"};
        saved.other = 9;
        saved.save();

        Settings loaded = new Settings(app);
        loaded.load();
        assertEquals(7, loaded.count);
        assertEquals(1L << 40, loaded.time);
        assertTrue(loaded.on);
        assertEquals(0.25f, loaded.ratio, 0f);
        assertEquals("bxb", loaded.name);
        assertArrayEquals(new int[] {3, 4}, loaded.numbers);
        assertArrayEquals(new boolean[] {true, false}, loaded.flags);
        assertArrayEquals(new String[] {"a", "b"}, loaded.words);
        // The double field is not carried over: the 9 that was saved comes back as the initializer
        // 0.5.
        assertEquals(0.5, loaded.other, 0);
    }

    static class Shell extends AbstractExternalProcess {
        /**
         * Collects the process's output from the inherited inputStream on its own run, so lines
         * fill in after exec returns.
         */
        static class Collector extends OutputReader {
            final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
            @Override
            public void run() {
                new BufferedReader(new InputStreamReader(inputStream)).lines().forEach(lines::add);
            }
        }

        private final String script;

        Shell(String script, Collector collector) {
            super(collector);
            this.script = script;
        }

        @Override
        protected void makeCommandList(List<String> commands) {
            // The base class runs whatever this list holds; "sh -c" takes the whole script as one
            // argument.
            commands.addAll(Arrays.asList("sh", "-c", script));
        }
    }

    @Test
    public void externalProcessReportsSuccessAndOutput() throws Exception {
        Shell.Collector out = new Shell.Collector();
        // exec gives true for exit status 0, and the output is awaited separately because the
        // reader may lag.
        assertTrue(new Shell("echo hello", out).exec());
        await(out.lines);
        assertEquals(Arrays.asList("hello"), out.lines);
        // A non-zero status such as 3 gives false.
        assertFalse(new Shell("exit 3", new Shell.Collector()).exec());
    }

    @Test
    public void hashesAndSizeLabels() throws Exception {
        // Lowercase 32-digit hex digests of the empty string and "abc".
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.hash(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.hash("abc"));
        // Worked labels: 1024 bytes stays in bytes with a padded unit, 1100 / 1024 ≈ 1.074 gives
        // "1.07KB", and 1048577 bytes gives "1.00MB". 3L << 29 is 1.5 × 2^30, which gives "1.5GB".
        assertEquals("1024B ", SizeUtil.byteSizeLabel(1024, 2));
        assertEquals("1.07KB", SizeUtil.byteSizeLabel(1100, 2));
        assertEquals("1.00MB", SizeUtil.byteSizeLabel(1024 * 1024 + 1, 2));
        assertEquals("1.5GB", SizeUtil.byteSizeLabel(3L << 29, 2));
    }

    @Test
    public void fileUtilSkipsDotEntriesAndRefusesNonFolders() throws Exception {
        File root = folder.getRoot();
        new File(root, "sub").mkdir();
        new File(root, ".dot").mkdir();
        // Only a.txt and sub/b.txt have no dot-named part; .hidden and everything under .dot are
        // skipped.
        for (String name : new String[] {"a.txt", "sub/b.txt", ".hidden", ".dot/c.txt"}) {
            Files.write(new File(root, name).toPath(), new byte[] {1});
        }
        List<String> names = FileUtil.filenamesRecursive(root);
        // The names come without folders, in no guaranteed order, so they are sorted before
        // comparing.
        Collections.sort(names);
        assertEquals(Arrays.asList("a.txt", "b.txt"), names);
        assertEquals(2, FileUtil.filesRecursive(root).size());

        // Deletion also skips dot entries, so .hidden and .dot/c.txt remain.
        FileUtil.deleteRecursive(root);
        assertFalse(new File(root, "sub/b.txt").exists());
        assertTrue(new File(root, ".dot/c.txt").exists());
        assertTrue(new File(root, ".hidden").exists());
        assertThrows(IllegalArgumentException.class, () -> FileUtil.filesRecursive(new File(root, "missing")));
        // Both a missing path and a plain file are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> FileUtil.deleteRecursive(new File(root, ".hidden")));

        // A stream that has nothing available yet is still copied whole.
        File copy = new File(root, "copy.txt");
        // The first stream is empty, so available() starts at 0, yet both bytes of the second are
        // written.
        FileUtil.writeFile(copy, new SequenceInputStream(new ByteArrayInputStream(new byte[0]), new ByteArrayInputStream(new byte[] {1, 2})));
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(copy.toPath()));
    }

    /**
     * Deprecated has runtime retention, so the reflective lookup below can find it on this method.
     */
    @Deprecated
    @Config(instrumentedPackages = "jp.co.valvilio.appmarket.common.android")
    @Test
    public void smallJavaUtilities() throws Exception {
        LockObject lock = new LockObject();
        assertTrue(lock.lock());
        // A second lock fails even on the same thread; after unlock it succeeds again.
        assertFalse(lock.lock());
        lock.unlock();
        assertTrue(lock.lock());

        String[] array = {"a", "b", "c", "d"};
        List<String> list = ListUtil.arrayToList(array);
        ListUtil.shuffle(list);
        // shuffle's order is random, so the list is sorted before it is compared with the array.
        Collections.sort(list);
        assertEquals(Arrays.asList(array), list);

        Method method = getClass().getMethod("smallJavaUtilities");
        // getAnnotations sees Deprecated, Config and Test here; Rule is absent, so findByClass
        // gives null.
        assertTrue(AnnotationUtil.containsInstanceOf(method.getAnnotations(), Deprecated.class));
        assertNotNull(AnnotationUtil.findByClass(method.getAnnotations(), Test.class));
        assertNull(AnnotationUtil.findByClass(method.getAnnotations(), Rule.class));

        Map<String, Object> nested = new LinkedHashMap<String, Object>();
        nested.put("k", Arrays.asList(1, null));
        // Map keys print without quotes, and the null inside the list prints as "null".
        assertEquals("{k:[1, null]}", LogUtil.extract(nested));

        // 2026-01-01 20:00 UTC is 2026-01-02 05:00 in Japan, whose day began at 2026-01-01 15:00 UTC.
        assertEquals(1767279600000L, TimeUtil.jstStartOfDay(1767297600000L));

        // At 2026-01-02 03:38 in Japan, 02:08 comes 22 h 30 min later and 03:38 a full day later.
        SystemClock.setCurrentTimeMillis(1767292680000L);
        // 1350 = 22 × 60 + 30. A target equal to the current clock time gives 1440, not 0.
        assertEquals(1350, TimeUtil.minutesForNextClockTime(2, 8));
        assertEquals(1440, TimeUtil.minutesForNextClockTime(3, 38));
    }

    /** The host's answer for the process's memory, which Robolectric leaves empty. */
    @Implements(ActivityManager.class)
    public static class MemoryAnswer extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 100;
            info.nativePss = 20;
            info.otherPss = pids[0] == android.os.Process.myPid() ? 3 : 0;
            return new Debug.MemoryInfo[] {info};
        }
    }

    @Config(shadows = MemoryAnswer.class)
    @Test
    public void androidUtilitiesAndMemInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // After initOnce scans that R class, getNameForId maps a drawable id back to its entry
        // name.
        ResourceReflector.initOnce(codes.grimoire.R.drawable.class);
        int id = app.getResources().getIdentifier("notification_ridy_icon", "drawable", app.getPackageName());
        assertEquals(app.getResources().getResourceEntryName(id), ResourceReflector.getNameForId(id));

        MemoryUtil.checkMemoryUsage("here");
        // checkMemoryUsage writes two lines under LogUtil.tag: first the label, then the usage
        // figures.
        assertTrue(ShadowLog.getLogsForTag(LogUtil.tag).get(0).msg.contains("CHECK AT [ here ]"));
        assertTrue(ShadowLog.getLogsForTag(LogUtil.tag).get(1).msg.contains("USAGE [ max:"));

        Animation show = AnimUtil.createHorizontalSlideMenuAnimation(app, true);
        // The animation is initialized with 10 × 10 sizes and its transformation is sampled at its
        // start time 0.
        show.initialize(10, 10, 10, 10);
        show.setStartTime(0);
        Transformation start = new Transformation();
        show.getTransformation(0, start);
        float[] values = new float[9];
        start.getMatrix().getValues(values);
        // The showing slide starts 400 dp off to the left, scaled to pixels by the display
        // density.
        assertEquals(-400 * app.getResources().getDisplayMetrics().density, values[Matrix.MTRANS_X], 0.01);
        assertEquals(200, AnimUtil.createVerticalSlideMenuAnimation(app, false).getDuration());

        UnityPlayer.currentActivity = Robolectric.buildActivity(UnityPlayerActivity.class).create().get();
        // The method is private, hence setAccessible, and static, hence invoke(null).
        Method used = codes.grimoire.memorychecker.MemInfo.class.getDeclaredMethod("getUsedMemorySize");
        used.setAccessible(true);
        // 123 = 100 + 20 + 3, so the call must have asked about this process's own pid.
        assertEquals(123L, used.invoke(null));
    }
}
