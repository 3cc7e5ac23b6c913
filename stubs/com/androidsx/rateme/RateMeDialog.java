// Small replacement for the rate-me dialog library, which no registry here serves: the app's icon
// and name on a coloured header, stars, a rate button that opens the store page, and optional share
// and email feedback buttons; the listener is told what the user did.
package com.androidsx.rateme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class RateMeDialog extends DialogFragment {
    private static final String PACKAGE_NAME = "package_name";
    private static final String APP_NAME = "app_name";
    private static final String HEADER_COLOR = "header_color";
    private static final String BODY_COLOR = "body_color";
    private static final String TEXT_COLOR = "text_color";
    private static final String EMAIL = "email";
    private static final String ICON = "icon";
    private static final String SHARE = "share";
    private static final String STARS = "stars";
    private static final String RATE_COLOR = "rate_color";
    private static final String RATE_PRESSED_COLOR = "rate_pressed_color";
    private static final String LISTENER = "listener";

    private RatingBar stars;

    public static class Builder {
        private final Bundle args = new Bundle();

        public Builder(String packageName, String appName) {
            args.putString(PACKAGE_NAME, packageName);
            args.putString(APP_NAME, appName);
        }

        public Builder setHeaderBackgroundColor(int color) {
            args.putInt(HEADER_COLOR, color);
            return this;
        }

        public Builder setBodyBackgroundColor(int color) {
            args.putInt(BODY_COLOR, color);
            return this;
        }

        public Builder setBodyTextColor(int color) {
            args.putInt(TEXT_COLOR, color);
            return this;
        }

        public Builder enableFeedbackByEmail(String email) {
            args.putString(EMAIL, email);
            return this;
        }

        public Builder showAppIcon(int icon) {
            args.putInt(ICON, icon);
            return this;
        }

        public Builder setShowShareButton(boolean showShareButton) {
            args.putBoolean(SHARE, showShareButton);
            return this;
        }

        public Builder setDefaultNumberOfStars(int numberOfStars) {
            args.putInt(STARS, numberOfStars);
            return this;
        }

        public Builder setRateButtonBackgroundColor(int color) {
            args.putInt(RATE_COLOR, color);
            return this;
        }

        public Builder setRateButtonPressedBackgroundColor(int color) {
            args.putInt(RATE_PRESSED_COLOR, color);
            return this;
        }

        public Builder setOnRatingListener(OnRatingListener listener) {
            args.putParcelable(LISTENER, listener);
            return this;
        }

        public RateMeDialog build() {
            RateMeDialog dialog = new RateMeDialog();
            dialog.setArguments(args);
            return dialog;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String storeLink = "https://play.google.com/store/apps/details?id=" + args.getString(PACKAGE_NAME);

        TextView header = new TextView(getActivity());
        header.setText(args.getString(APP_NAME));
        header.setTextSize(20);
        header.setTextColor(Color.WHITE);
        header.setBackgroundColor(args.getInt(HEADER_COLOR, Color.DKGRAY));
        header.setPadding(24, 24, 24, 24);
        header.setCompoundDrawablePadding(24);
        header.setCompoundDrawablesWithIntrinsicBounds(args.getInt(ICON), 0, 0, 0);

        LinearLayout body = new LinearLayout(getActivity());
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(24, 24, 24, 24);
        body.setBackgroundColor(args.getInt(BODY_COLOR, Color.WHITE));
        TextView message = new TextView(getActivity());
        message.setText("If you enjoy using " + args.getString(APP_NAME) + ", please take a moment to rate it.");
        message.setTextColor(args.getInt(TEXT_COLOR, Color.BLACK));
        body.addView(message);
        stars = new RatingBar(getActivity());
        stars.setNumStars(5);
        stars.setStepSize(1);
        stars.setRating(args.getInt(STARS));
        body.addView(stars, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + args.getString(PACKAGE_NAME))));
                    tell(OnRatingListener.RatingAction.RATED);
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, args.getString(APP_NAME) + ": " + storeLink);
                    startActivity(Intent.createChooser(share, "Share"));
                    tell(OnRatingListener.RatingAction.SHARED);
                } else {
                    Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + args.getString(EMAIL)))
                            .putExtra(Intent.EXTRA_SUBJECT, args.getString(APP_NAME) + " feedback");
                    startActivity(Intent.createChooser(email, "Send feedback"));
                    tell(OnRatingListener.RatingAction.FEEDBACK);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setCustomTitle(header).setView(body).setPositiveButton("Rate", onClick);
        if (args.getBoolean(SHARE)) builder.setNeutralButton("Share", onClick);
        if (args.getString(EMAIL) != null) builder.setNegativeButton("Feedback", onClick);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                StateListDrawable background = new StateListDrawable();
                background.addState(new int[]{android.R.attr.state_pressed},
                        new ColorDrawable(args.getInt(RATE_PRESSED_COLOR, Color.BLACK)));
                background.addState(new int[0], new ColorDrawable(args.getInt(RATE_COLOR, Color.DKGRAY)));
                Button rate = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                rate.setBackground(background);
                rate.setTextColor(Color.WHITE);
            }
        });
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        tell(OnRatingListener.RatingAction.DISMISSED);
    }

    private void tell(OnRatingListener.RatingAction action) {
        OnRatingListener listener = getArguments().getParcelable(LISTENER);
        if (listener != null) listener.onRating(action, stars.getRating());
    }
}
