package com.yt.promolib;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.priratec.hyperfillbattles.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Runs the app in Robolectric against stubs/PromoServer.java serving -Dpromo.dir (stubs/promo by
 * default): launches MainActivity, taps "Show promo" until the player opens, prepares its video
 * and prints what the player shows and what the stand-in reported. It asserts nothing, and the
 * plain test run skips it: mvn test -Dtest=StartApp [-Dpromo.dir=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        PromoStub stub = PromoStub.start(System.getProperty("promo.dir", "stubs/promo"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent play = PromoStub.tapShowPromo(main, 20000);
        if (play == null) {
            System.out.println("The promo never got ready in 20 seconds.");
            throw new IllegalStateException("the promo never got ready");
        }

        PromoPlayerActivity player = Robolectric.buildActivity(PromoPlayerActivity.class, play).setup().get();
        PromoStub.prepareVideo(player);
        TextView desc = player.findViewById(R.id.desc);
        ShadowVideoView video = Shadows.shadowOf((VideoView) player.findViewById(R.id.video));
        System.out.println("Player, layout " + play.getIntExtra(PromoPlayerActivity.EXTRA_LAYOUT, -1));
        System.out.println("  app name:    " + ((TextView) player.findViewById(R.id.appname)).getText());
        System.out.println("  description: " + (desc.getVisibility() == View.VISIBLE ? desc.getText() : "(hidden)"));
        System.out.println("  icon:        " + (((ImageView) player.findViewById(R.id.icon)).getDrawable() != null
                ? "loaded" : "not loaded"));
        System.out.println("  video:       " + video.getVideoPath());

        stub.awaitReport("report imp caller=" + PromoStub.CALLER + " ad="
                + play.getStringExtra(PromoPlayerActivity.EXTRA_PKGNAME));
        System.out.println("Reports:");
        for (String line : stub.reports()) {
            System.out.println("  " + line);
        }
    }
}
