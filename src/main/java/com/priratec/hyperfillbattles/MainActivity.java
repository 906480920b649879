/*
 * Launcher screen that starts PromoManager with this activity and fills the window with one button
 * whose tap asks the PromoManager singleton to show its promo.
 */
package com.priratec.hyperfillbattles;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.yt.promolib.PromoManager;
import com.yt.promolib.R;

/**
 * The app's launcher: starts the promo library and offers one button that shows the promo.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init has to run before any tap, because the click handler only reaches the manager
        // through getInstance().
        PromoManager.init(this);

        Button showButton = new Button(this);
        showButton.setText(R.string.show_promo);
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result of show() is dropped; it stays false until an ad is ready, so the
                // tests tap again and again until a player starts.
                PromoManager.getInstance().show();
            }
        });
        // The button is the content view's only child, which is how the tests find it to tap.
        setContentView(showButton);
    }
}
