// Small replacement for the rate-me dialog library, which no registry here serves: what the dialog
// tells its listener when the user acts.
package com.androidsx.rateme;

import android.os.Parcelable;

public interface OnRatingListener extends Parcelable {
    void onRating(RatingAction action, float rating);

    enum RatingAction {
        RATED, SHARED, FEEDBACK, DISMISSED
    }
}
