/*
 * Drives PromoManager end to end through MainActivity against the shared PromoStub server. Each
 * test writes an index.json, launches the activity and then pumps the main looper until the promo
 * can be shown. It then checks the player intent, the cached files, which apps the index filtering
 * keeps, and how refreshes and failed downloads leave show(). The stub and its temporary folder
 * persist for the whole JVM, while setUp drops the manager singleton so that every launch makes a
 * fresh one.
 */
package com.yt.promolib;

import static com.yt.promolib.PromoStub.CALLER;
import static com.yt.promolib.PromoStub.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.priratec.hyperfillbattles.MainActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PromoManagerTest {

    private PromoStub stub;

    @Before
    public void setUp() throws Exception {
        stub = PromoStub.shared();
        // Without this, a later init would keep the previous test's manager along with its loaded
        // ad.
        PromoStub.resetManager();
    }

    private static MainActivity launch() {
        // setup() takes the activity through onCreate, so each launch calls PromoManager.init.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Intent showPromo(MainActivity main) {
        // Taps every 20 ms for up to 10 seconds; a null result means no player was ever started.
        Intent play = PromoStub.tapShowPromo(main, 10000);
        assertNotNull("the promo never got ready", play);
        return play;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void launchFetchesIndexDownloadsAdAndShowOpensPlayer() throws Exception {
        stub.index(app("com.ex.a", "Desc a", "icon.png", 1));
        MainActivity main = launch();
        // Right after launch, nothing has pumped the main looper yet, so no ad is ready and show()
        // must be false.
        assertFalse(PromoManager.getInstance().show());

        Intent play = showPromo(main);
        // Cached files are named after the package plus the URL's last segment: "com.ex.a" and
        // clip.mp4 give com.ex.a_clip.mp4 in the cache folder.
        File video = new File(main.getCacheDir(), "com.ex.a_clip.mp4");
        File icon = new File(main.getCacheDir(), "com.ex.a_icon.png");
        assertEquals(PromoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), play.getDataString());
        // The stub serves clip.mp4 as "clip" and icon.png as "icon", so these lines check the
        // downloaded bytes.
        assertEquals("clip", read(video));
        assertEquals("icon", read(icon));
        assertEquals("com.ex.a", play.getStringExtra(PromoPlayerActivity.EXTRA_PKGNAME));
        assertEquals("App com.ex.a", play.getStringExtra(PromoPlayerActivity.EXTRA_APPNAME));
        assertEquals("Desc a", play.getStringExtra(PromoPlayerActivity.EXTRA_DESC));
        // The single ad in the entry has layout 1, and it comes through unchanged as the player's
        // layout extra.
        assertEquals(1, play.getIntExtra(PromoPlayerActivity.EXTRA_LAYOUT, -1));
        assertEquals(icon.getAbsolutePath(), play.getStringExtra(PromoPlayerActivity.EXTRA_ICON));
    }

    @Test
    public void indexLeavesOutOwnAndInstalledAppsAndAdsThatDoNotFitOrientation() throws Exception {
        // Registering a launcher activity for com.ex.installed makes that package look installed.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ResolveInfo installed = new ResolveInfo();
        installed.activityInfo = new ActivityInfo();
        installed.activityInfo.packageName = "com.ex.installed";
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addResolveInfoForIntent(launcher, installed);
        // Every entry has ads for layouts 0 and 3; the caller's own package and the installed one
        // must be dropped, which leaves the count of 1 seen below.
        stub.index(app(CALLER, "", "icon.png", 0, 3), app("com.ex.installed", "", "icon.png", 0, 3),
                app("com.ex.fit", "", "icon.png", 0, 3));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        // Building it registers the app's launcher, which would hide the app as installed.
        pm.setComponentEnabledSetting(new ComponentName(CALLER, MainActivity.class.getName()),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        Intent play = showPromo(main.setup().get());
        assertTrue(PromoStub.awaitLog("onIndexLoaded: 1"));
        assertEquals("com.ex.fit", play.getStringExtra(PromoPlayerActivity.EXTRA_PKGNAME));
        // In the default portrait configuration the layout 0 ad is chosen; after "+land" the
        // layout 3 ad is chosen.
        assertEquals(0, play.getIntExtra(PromoPlayerActivity.EXTRA_LAYOUT, -1));

        // The manager and the logs are reset so that the next "onIndexLoaded: 1" comes from the
        // landscape launch, not the earlier one.
        PromoStub.resetManager();
        ShadowLog.reset();
        RuntimeEnvironment.setQualifiers("+land");
        play = showPromo(launch());
        assertTrue(PromoStub.awaitLog("onIndexLoaded: 1"));
        assertEquals(3, play.getIntExtra(PromoPlayerActivity.EXTRA_LAYOUT, -1));
    }

    @Test
    public void badEntryKeepsTheItemsReadBeforeIt() throws Exception {
        // The middle entry has no appName, desc or ads. Loading is expected to stop there, keeping
        // com.ex.good but not com.ex.after, so the count is 1.
        stub.index(app("com.ex.good", "", "icon.png", 0), "{'pkgName':'com.ex.bad'}",
                app("com.ex.after", "", "icon.png", 0));

        Intent play = showPromo(launch());
        assertTrue(PromoStub.awaitLog("onIndexLoaded: 1"));
        assertEquals("com.ex.good", play.getStringExtra(PromoPlayerActivity.EXTRA_PKGNAME));
    }

    @Test
    public void failedOrEmptyIndexLeavesShowFalse() throws Exception {
        // Without index.json the stub answers 404; the test waits for the failure log before
        // checking show().
        Files.deleteIfExists(stub.dir.resolve("index.json"));
        launch();
        assertTrue(PromoStub.awaitLog("promo index: "));
        assertFalse(PromoManager.getInstance().show());

        PromoStub.resetManager();
        // With no arguments, index() writes "[]", so the index loads with zero items.
        stub.index();
        launch();
        assertTrue(PromoStub.awaitLog("onIndexLoaded: 0"));
        assertFalse(PromoManager.getInstance().show());
    }

    @Test
    public void failedIconDownloadOrFileOutsideCacheLeavesShowFalseAfterRefresh() throws Exception {
        stub.index(app("com.ex.a", "", "icon.png", 0));
        MainActivity main = launch();
        showPromo(main);

        // missing.png is not in the stub's folder and gets a 404. The refresh must still drop ad
        // a, so show() is false afterwards.
        stub.index(app("com.ex.b", "", "missing.png", 0));
        PromoManager.getInstance().refresh();
        assertTrue(PromoStub.awaitLog("failed to download app icon"));
        assertFalse(PromoManager.getInstance().show());

        ShadowLog.reset();
        // "../outside" would put the icon at the cache folder's parent. The download must be
        // refused with the same log, and no file may appear there.
        stub.index(app("../outside", "", "icon.png", 0));
        PromoManager.getInstance().refresh();
        assertTrue(PromoStub.awaitLog("failed to download app icon"));
        assertFalse(PromoManager.getInstance().show());
        assertFalse(new File(main.getCacheDir().getParentFile(), "outside_icon.png").exists());
    }

    /** Waits until a download has posted its report to the main looper, without handling it. */
    private static void awaitPosted() throws InterruptedException {
        // Loops only while the looper is idle, so it returns as soon as a task is posted, or
        // silently after 10 seconds; it never runs that task.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 10000; looper.isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    @Test
    public void refreshDropsTheOldAdAndDownloadsStillUnderWay() throws Exception {
        stub.index(app("com.ex.a", "", "icon.png", 0));
        MainActivity main = launch();
        showPromo(main);

        stub.index(app("com.ex.b", "", "icon.png", 0));
        ShadowLog.reset();
        // After this refresh, a is gone and b's files are not there yet, so show() is false once
        // the index has loaded.
        PromoManager.getInstance().refresh();
        assertTrue(PromoStub.awaitLog("onIndexLoaded: 1"));
        assertFalse(PromoManager.getInstance().show());
        // Refreshes while b's icon download has reported back unhandled, then again at b's video.
        awaitPosted();
        // This refresh runs while b's icon result is still queued; that stale result must not make
        // b showable.
        PromoManager.getInstance().refresh();
        // The base URL is the one PromoStub set; the test waits until the video download has begun
        // before queuing the next stale result.
        assertTrue(PromoStub.awaitLog("download: " + System.getProperty("promo.base_url") + "/clip.mp4"));
        awaitPosted();
        stub.index(app("com.ex.c", "", "icon.png", 0));
        ShadowLog.reset();
        // The second refresh switches to c while b's video result is still queued.
        PromoManager.getInstance().refresh();
        assertTrue(PromoStub.awaitLog("onIndexLoaded: 1"));
        assertFalse(PromoManager.getInstance().show());

        Intent play = showPromo(main);
        // The ad that ends up shown is c with c's own clip, so neither of b's queued results was
        // used.
        assertEquals("com.ex.c", play.getStringExtra(PromoPlayerActivity.EXTRA_PKGNAME));
        assertEquals(new File(main.getCacheDir(), "com.ex.c_clip.mp4").getAbsolutePath(), play.getDataString());
    }

    @Test
    public void downloadThatBreaksOffIsNotReusedLater() throws Exception {
        MainActivity main;
        // A loopback socket on a free port with a backlog of 1. Its thread reads the request,
        // sends headers and one 2-byte chunk "cl", then closes, so the body breaks off.
        try (ServerSocket broken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Sends part of a chunked body, then hangs up.
            new Thread(() -> {
                try (Socket socket = broken.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    socket.getOutputStream().write(
                            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n2\r\ncl\r\n".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            // Only the video URL goes to the broken socket; the icon still comes from the stub.
            stub.index(app("com.ex.a", "", "icon.png", 0).replace("{base}/clip.mp4",
                    "http://127.0.0.1:" + broken.getLocalPort() + "/clip.mp4"));
            main = launch();
            // Waits for the download-finished log, then closing the socket ends the helper.
            assertTrue(PromoStub.awaitLog("downloaded: "));
        }

        stub.index(app("com.ex.a", "", "icon.png", 0));
        PromoManager.getInstance().refresh();
        // Once the normal URL is back, the player must get the full "clip", so the partial "cl"
        // file was not kept as a cache hit.
        assertEquals("clip", read(new File(showPromo(main).getDataString())));
    }

    @Test
    public void fileAlreadyInCacheIsReused() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // The files are written under the names PromoManager would use, with contents the stub
        // never serves.
        Files.write(new File(cache, "com.ex.a_icon.png").toPath(), "old icon".getBytes());
        Files.write(new File(cache, "com.ex.a_clip.mp4").toPath(), "old clip".getBytes());
        stub.index(app("com.ex.a", "", "icon.png", 0));

        Intent play = showPromo(launch());
        // "old clip" and "old icon" show that both cached files were used instead of being
        // downloaded again.
        assertEquals("old clip", read(new File(play.getDataString())));
        assertEquals("old icon", read(new File(play.getStringExtra(PromoPlayerActivity.EXTRA_ICON))));
    }

    @Test
    public void laterInitKeepsTheManagerAndLetsTheDestroyedActivityGo() throws Exception {
        stub.index(app("com.ex.a", "", "icon.png", 0));
        // The first activity is created and destroyed, and only a weak reference to it is kept.
        WeakReference<MainActivity> first = new WeakReference<>(
                Robolectric.buildActivity(MainActivity.class).setup().destroy().get());
        PromoManager manager = PromoManager.getInstance();
        MainActivity second = launch();
        // A second init keeps the existing manager instead of making a new one.
        assertSame(manager, PromoManager.getInstance());
        // Up to 20 collections, 50 ms apart; the destroyed activity must become unreachable, so
        // the manager does not hold it strongly.
        for (int i = 0; i < 20 && first.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(first.get());

        assertTrue(PromoStub.pumpUntil(manager::show, 10000));
        // show() succeeds and starts the player from the second, live activity.
        assertNotNull(shadowOf(second).getNextStartedActivity());
    }
}
