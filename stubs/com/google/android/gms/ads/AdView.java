// Stand-in for the ads SDK's banner view: a load succeeds later on the main thread and shows a
// plain placeholder in place of an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdListener listener = new AdListener() {
    };

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    private final Runnable loaded = new Runnable() {
        @Override
        public void run() {
            setText("Ad");
            setTextColor(Color.BLACK);
            setBackgroundColor(Color.LTGRAY);
            listener.onAdLoaded();
        }
    };

    public void loadAd(AdRequest request) {
        post(loaded);
    }

    public void destroy() {
        removeCallbacks(loaded);
    }
}
