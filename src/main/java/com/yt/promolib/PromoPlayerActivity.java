/*
 * Plays a downloaded promo video full screen with the app's name, description and icon, in a
 * layout and orientation chosen by the layout extra. It needs the data string and the package
 * extra, which PromoManager.show sets, and finishes at once without them. Playback loops, and the
 * overlay with the close and play controls appears only once the video is prepared, when an
 * impression is reported. Closing, tapping play or pausing all finish the activity, and onPause
 * also asks PromoManager for a new promo; each of these reaches PromoManager through getInstance,
 * so init must have run first.
 */
package com.yt.promolib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

public class PromoPlayerActivity extends Activity {

    public static final String EXTRA_PKGNAME = "pkgName";
    public static final String EXTRA_APPNAME = "appName";
    public static final String EXTRA_DESC = "desc";
    public static final String EXTRA_LAYOUT = "layout";
    public static final String EXTRA_ICON = "icon";

    private VideoView mVideoView;
    private View mCloseButton;
    private View mPlayButton;

    private String mPkgName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The data string is the cached local media path that show set as the intent data.
        String url = getIntent().getDataString();
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        mPkgName = getIntent().getStringExtra(EXTRA_PKGNAME);
        if (TextUtils.isEmpty(mPkgName)) {
            finish();
            return;
        }

        // requestWindowFeature must run before setContentView, so the window is configured before
        // the layout switch.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int layout = getIntent().getIntExtra(EXTRA_LAYOUT, 0);
        // Same split as PromoManager's orientation filter: 0 to 2 portrait, 3 and above landscape;
        // a negative value also gets portrait and then finishes in the default case.
        if (layout <= 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        switch (layout) {
            case 0:
                setContentView(R.layout.activity_promo_player);
                break;
            case 1:
                setContentView(R.layout.activity_promo_player_2);
                break;
            case 2:
                setContentView(R.layout.activity_promo_player_land);
                break;
            case 3:
                setContentView(R.layout.activity_land_promo_player);
                break;
            case 4:
                setContentView(R.layout.activity_land_ad_land);
                break;
            // Unknown layout numbers, e.g. 5, close the activity.
            default:
                finish();
                return;
        }

        mVideoView = findViewById(R.id.video);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
                // The overlay hidden at the end of onCreate appears only once playback starts, so
                // its buttons can't be tapped before the video is ready.
                findViewById(R.id.ui).setVisibility(View.VISIBLE);
                PromoManager.getInstance().notifyView();
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Restarting on completion loops the video until the user leaves.
                player.start();
            }
        });

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // A playback error closes the ad without an impression being reported.
                finish();
                return false;
            }
        });

        mVideoView.setVideoPath(url);

        mCloseButton = findViewById(R.id.close);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClose();
            }
        });
        mPlayButton = findViewById(R.id.play);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPlay();
            }
        });

        TextView appName = findViewById(R.id.appname);
        appName.setText(getIntent().getStringExtra(EXTRA_APPNAME));

        TextView desc = findViewById(R.id.desc);
        String descString = getIntent().getStringExtra(EXTRA_DESC);
        desc.setText(descString);
        if (TextUtils.isEmpty(descString)) {
            desc.setVisibility(View.GONE);
        }

        ImageView icon = findViewById(R.id.icon);
        try {
            String iconPath = getIntent().getStringExtra(EXTRA_ICON);
            // decodeFile returns null for a missing or unreadable file, which leaves the icon
            // blank; the catch covers only thrown exceptions.
            Bitmap bitmap = BitmapFactory.decodeFile(iconPath);
            icon.setImageBitmap(bitmap);
        } catch (Exception ex) {
        }

        findViewById(R.id.ui).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        // Any pause, including the store opening from onPlay, ends the ad and starts a new index
        // fetch, which clears the item the next show would use.
        super.onPause();
        finish();
        PromoManager.getInstance().refresh();
    }

    private void onClose() {
        PromoManager.getInstance().notifyClose();
        finish();
    }

    /**
     * Reports the click, which also records the 48-hour skip, then opens the app's store page;
     * when no activity handles the market: link it falls back to the web page.
     */
    private void onPlay() {
        PromoManager.getInstance().notifyClick();

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPkgName));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mPkgName));
            startActivity(intent);
        }

        finish();
    }
}
