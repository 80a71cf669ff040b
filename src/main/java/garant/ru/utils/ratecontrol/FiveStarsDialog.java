package garant.ru.utils.ratecontrol;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import utils.reznic.net.Utils;

/**
 * Asks for a rating of the app once the launch count reaches a number. A rating above the upper
 * bound opens the app's store page, a lower one a mail to the support address; either way the
 * dialog is answered and never shows again. "Later" starts the count anew.
 */
public class FiveStarsDialog {

    private static final String PREFS_NAME = "FiveStarsDialogPrefs";
    private static final String LAUNCHES = "launches";
    private static final String ANSWERED = "answered";

    private final Context context;
    private final String supportEmail;
    private String rateText;
    private String title;
    private boolean forceMode = false;
    private int upperBound;
    private String positiveButtonCaption;
    private String negativeButtonCaption;

    public FiveStarsDialog(Context context, String supportEmail) {
        this.context = context;
        this.supportEmail = supportEmail;
    }

    public FiveStarsDialog setRateText(String rateText) {
        this.rateText = rateText;
        return this;
    }

    public FiveStarsDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /** In force mode a tap on the stars acts at once, without the positive button. */
    public FiveStarsDialog setForceMode(boolean forceMode) {
        this.forceMode = forceMode;
        return this;
    }

    /** Ratings above this go to the store, ratings at or below it to the support mail. */
    public FiveStarsDialog setUpperBound(int upperBound) {
        this.upperBound = upperBound;
        return this;
    }

    public FiveStarsDialog setPositiveButtonCaption(String caption) {
        this.positiveButtonCaption = caption;
        return this;
    }

    public FiveStarsDialog setNegativeButtonCaption(String caption) {
        this.negativeButtonCaption = caption;
        return this;
    }

    /**
     * Counts this launch and shows the dialog once the count reaches launches, unless it was
     * answered before or the activity is finishing.
     */
    public void showAfter(int launches, boolean isFinishing) {
        SharedPreferences prefs = prefs();
        if (prefs.getBoolean(ANSWERED, false))
            return;
        int count = prefs.getInt(LAUNCHES, 0) + 1;
        prefs.edit().putInt(LAUNCHES, count).commit();
        Utils.LOG.d(getClass(), "showAfter launches " + count + " of " + launches);
        if (count >= launches && !isFinishing)
            show();
    }

    private void show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);
        TextView text = new TextView(context);
        text.setText(rateText);
        layout.addView(text);
        final RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(positiveButtonCaption, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        onRated((int) ratingBar.getRating());
                    }
                })
                .setNegativeButton(negativeButtonCaption, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        prefs().edit().putInt(LAUNCHES, 0).commit();
                    }
                })
                .create();
        if (forceMode) {
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                    if (fromUser) {
                        dialog.dismiss();
                        onRated((int) rating);
                    }
                }
            });
        }
        dialog.show();
    }

    /** A rating of 0 (no star chosen) leaves the dialog unanswered, to be shown next launch. */
    private void onRated(int rating) {
        if (rating <= 0)
            return;
        prefs().edit().putBoolean(ANSWERED, true).commit();
        Intent intent;
        if (rating > upperBound) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        } else {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportEmail));
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utils.LOG.w(getClass(), "No activity for " + intent.getData());
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
