package com.yt.promolib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs stubs/PromoServer.java in its own process on a free loopback port, points promo.base_url
 * and promo.report_url at it, and keeps the report lines that it prints.
 */
final class PromoStub {

    static final String CALLER = "com.priratec.hyperfillbattles";

    private static PromoStub sShared;

    final Path dir;
    private final List<String> mReports = new ArrayList<>();

    private PromoStub(Path dir) throws Exception {
        this.dir = dir;
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/PromoServer.java", "0", dir.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        final BufferedReader out = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String base = out.readLine();
        if (base == null) {
            throw new IllegalStateException("stubs/PromoServer.java did not start");
        }
        System.setProperty("promo.base_url", base);
        System.setProperty("promo.report_url", base);
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (mReports) {
                        mReports.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** A stand-in serving dir, for a run of the app. */
    static PromoStub start(String dir) throws Exception {
        return new PromoStub(new File(dir).getAbsoluteFile().toPath());
    }

    /**
     * The tests' stand-in, one per JVM since PromoManager reads its addresses once. It serves a
     * temporary folder holding icon.png, clip.mp4 and the index that a test writes.
     */
    static synchronized PromoStub shared() throws Exception {
        if (sShared == null) {
            Path dir = Files.createTempDirectory("promo");
            Files.write(dir.resolve("icon.png"), "icon".getBytes(StandardCharsets.UTF_8));
            Files.write(dir.resolve("clip.mp4"), "clip".getBytes(StandardCharsets.UTF_8));
            sShared = new PromoStub(dir);
        }
        return sShared;
    }

    /** One index entry, with an ad for each layout, all on icon.png (or the given icon). */
    static String app(String pkg, String desc, String icon, int... layouts) {
        StringBuilder ads = new StringBuilder();
        for (int layout : layouts) {
            ads.append(ads.length() == 0 ? "" : ",").append("{'layout':").append(layout)
                    .append(",'url':'{base}/clip.mp4','icon':'{base}/").append(icon).append("'}");
        }
        return "{'pkgName':'" + pkg + "','appName':'App " + pkg + "','desc':'" + desc
                + "','ads':[" + ads + "]}";
    }

    /** Writes index.json from the given entries, with ' for ". */
    void index(String... entries) throws Exception {
        Files.write(dir.resolve("index.json"),
                ("[" + String.join(",", entries) + "]").replace('\'', '"')
                        .getBytes(StandardCharsets.UTF_8));
    }

    List<String> reports() {
        synchronized (mReports) {
            return new ArrayList<>(mReports);
        }
    }

    boolean awaitReport(final String line) {
        return pumpUntil(() -> reports().contains(line), 10000);
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    static boolean pumpUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits for PromoManager to log this message. */
    static boolean awaitLog(final String message) {
        return pumpUntil(() -> ShadowLog.getLogsForTag("_promo_").stream()
                .anyMatch(item -> item.msg.equals(message)), 10000);
    }

    /** Taps MainActivity's only button until it opens the player; null if it never does. */
    static Intent tapShowPromo(Activity main, long millis) {
        final Intent[] started = new Intent[1];
        pumpUntil(() -> {
            ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).performClick();
            started[0] = shadowOf(main).getNextStartedActivity();
            return started[0] != null;
        }, millis);
        return started[0];
    }

    /**
     * Plays the media framework's part: tells the player's video that it is prepared, with a
     * MediaPlayer that knows the video's path.
     */
    static void prepareVideo(PromoPlayerActivity player) throws Exception {
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getVideoPath()), new MediaInfo());
        MediaPlayer media = new MediaPlayer();
        media.setDataSource(video.getVideoPath());
        media.prepare();
        video.getOnPreparedListener().onPrepared(media);
    }

    /** Drops PromoManager's singleton, so that the next init makes a fresh one. */
    static void resetManager() throws Exception {
        Field instance = PromoManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
