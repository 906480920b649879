/*
 * Tests PromoPlayerActivity with the intents that PromoManager builds. setUp serves two apps,
 * launches MainActivity and taps until a player intent appears. Each test then opens players from
 * copies of that intent with extras changed or removed. The tests cover layouts and orientations,
 * the UI hidden until the video is prepared, early finishing on bad input or a playback error, the
 * imp, click and close reports the stub prints, and a fresh index fetch once a player is paused.
 */
package com.yt.promolib;

import static com.yt.promolib.PromoStub.CALLER;
import static com.yt.promolib.PromoStub.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.priratec.hyperfillbattles.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PromoPlayerActivityTest {

    private PromoStub stub;
    private MainActivity main;
    private Intent play;
    private String pkg;

    @Before
    public void setUp() throws Exception {
        stub = PromoStub.shared();
        PromoStub.resetManager();
        // Both apps offer only layout 0, and either one may be chosen, so pkg is read from the
        // intent instead of assumed.
        stub.index(app("com.ex.a", "Desc a", "icon.png", 0), app("com.ex.b", "Desc b", "icon.png", 0));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        play = PromoStub.tapShowPromo(main, 10000);
        assertNotNull("the promo never got ready", play);
        pkg = play.getStringExtra(PromoPlayerActivity.EXTRA_PKGNAME);
    }

    private static ActivityController<PromoPlayerActivity> open(Intent intent) {
        // setup() runs create, start and resume, so the views and listeners are in place for the
        // tests.
        return Robolectric.buildActivity(PromoPlayerActivity.class, intent).setup();
    }

    /** The system pauses a player that finished, which makes PromoManager fetch a fresh index. */
    private static void assertPausedPlayerFetchesFreshIndex(ActivityController<PromoPlayerActivity> player) {
        // Pausing must finish the player. show() goes false while the new index loads, then true
        // again once an ad is ready.
        player.pause();
        assertTrue(player.get().isFinishing());
        assertFalse(PromoManager.getInstance().show());
        assertTrue(PromoStub.pumpUntil(PromoManager.getInstance()::show, 10000));
    }

    @Test
    public void eachLayoutGetsItsFormAndOrientation() {
        // Layouts 0 to 2 must give portrait with a vertical ui, layouts 3 and 4 landscape with a
        // horizontal one, and every layout must hold all six views.
        for (int layout = 0; layout <= 4; layout++) {
            Intent intent = new Intent(play).putExtra(PromoPlayerActivity.EXTRA_LAYOUT, layout);
            PromoPlayerActivity player = open(intent).get();
            boolean portrait = layout <= 2;
            assertEquals(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
            LinearLayout ui = player.findViewById(R.id.ui);
            assertEquals(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL, ui.getOrientation());
            for (int id : new int[] {R.id.video, R.id.icon, R.id.appname, R.id.desc, R.id.close, R.id.play}) {
                assertNotNull(player.findViewById(id));
            }
        }
    }

    @Test
    public void uiStaysHiddenUntilVideoIsPreparedWhichReportsImp() throws Exception {
        PromoPlayerActivity player = open(play).get();
        View ui = player.findViewById(R.id.ui);
        // Before the video is prepared the ui is INVISIBLE, while its text, icon and video path
        // are already filled in.
        assertEquals(View.INVISIBLE, ui.getVisibility());
        assertEquals("App " + pkg, ((TextView) player.findViewById(R.id.appname)).getText().toString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.desc).getVisibility());
        assertNotNull(((ImageView) player.findViewById(R.id.icon)).getDrawable());
        assertEquals(play.getDataString(), shadowOf((VideoView) player.findViewById(R.id.video)).getVideoPath());

        // prepareVideo fires the video's prepared listener, which must reveal the ui and send an
        // imp report with the caller and the ad.
        PromoStub.prepareVideo(player);
        assertEquals(View.VISIBLE, ui.getVisibility());
        assertTrue(stub.awaitReport("report imp caller=" + CALLER + " ad=" + pkg));

        // An empty description hides the desc view as GONE.
        PromoPlayerActivity noDesc = open(new Intent(play).putExtra(PromoPlayerActivity.EXTRA_DESC, "")).get();
        assertEquals(View.GONE, noDesc.findViewById(R.id.desc).getVisibility());
    }

    @Test
    public void closesWithoutPlayableDataOrOnPlaybackError() {
        // Layout 5 is outside 0 to 4. Together with the missing data and the missing package, each
        // of these must finish the player during create().
        Intent unknownLayout = new Intent(play).putExtra(PromoPlayerActivity.EXTRA_LAYOUT, 5);
        Intent noData = new Intent(play).setData(null);
        Intent noPackage = new Intent(play);
        noPackage.removeExtra(PromoPlayerActivity.EXTRA_PKGNAME);
        for (Intent intent : new Intent[] {unknownLayout, noData, noPackage}) {
            assertTrue(Robolectric.buildActivity(PromoPlayerActivity.class, intent).create().get().isFinishing());
        }

        PromoPlayerActivity player = open(play).get();
        VideoView video = player.findViewById(R.id.video);
        // A playback error is simulated through the listener the player set; the MediaPlayer only
        // fills the argument.
        shadowOf(video).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(player.isFinishing());
    }

    /** Opens the player, prepares its video, taps the button and waits for its report. */
    private ActivityController<PromoPlayerActivity> tap(int button, String report) throws Exception {
        ActivityController<PromoPlayerActivity> player = open(play);
        PromoStub.prepareVideo(player.get());
        player.get().findViewById(button).performClick();
        // The stub prints reports as "report TYPE caller=CALLER ad=AD", so the line is built in
        // that form.
        assertTrue(stub.awaitReport("report " + report + " caller=" + CALLER + " ad=" + pkg));
        return player;
    }

    @Test
    public void closeReportsCloseAndFinishes() throws Exception {
        ActivityController<PromoPlayerActivity> player = tap(R.id.close, "close");
        assertTrue(player.get().isFinishing());
        assertPausedPlayerFetchesFreshIndex(player);
    }

    @Test
    public void installReportsClickOpensStoreAndNextRefreshSkipsTheApp() throws Exception {
        ActivityController<PromoPlayerActivity> player = tap(R.id.play, "click");
        assertEquals("market://details?id=" + pkg,
                shadowOf(player.get()).getNextStartedActivity().getDataString());
        assertTrue(player.get().isFinishing());

        // Where nothing handles market://, the store's web page opens instead.
        String web = "https://play.google.com/store/apps/details?id=" + pkg;
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.ex.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PromoPlayerActivity second = open(play).get();
        second.findViewById(R.id.play).performClick();
        assertEquals(web, shadowOf(second).getNextStartedActivity().getDataString());

        ShadowLog.reset();
        // Pausing the clicked player fetches a fresh index that still has one app: the one not
        // clicked.
        assertPausedPlayerFetchesFreshIndex(player);
        assertTrue(PromoStub.awaitLog("onIndexLoaded: 1"));
        Intent next = shadowOf(main).getNextStartedActivity();
        // The next promo started from main must be a different app from the one just clicked.
        assertNotEquals(pkg, next.getStringExtra(PromoPlayerActivity.EXTRA_PKGNAME));
    }

    @Test
    public void leavingThePlayerFinishesItAndFetchesFreshIndex() {
        // Leaving without any tap must also finish the player and bring a fresh index.
        assertPausedPlayerFetchesFreshIndex(open(play));
    }
}
