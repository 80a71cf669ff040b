/*
 * Checks the rating prompt's counting and outcomes without the app. launch builds the prompt with
 * the same settings each time and calls showAfter(6, false), so each call counts as one app start,
 * and it returns the dialog only if one is showing. Fresh FiveStarsDialog instances see earlier
 * launches and answers, which is what lets a sequence of launches reach the threshold. rate finds
 * the dialog's RatingBar by walking its views, sets the stars and presses the positive button. The
 * activity started then shows the outcome: mail to support for three stars, the store page for
 * five.
 */
package garant.ru.utils.ratecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FiveStarsDialogTest {

    /**
     * A plain activity hosts the dialog; its shadow records the activities the dialog starts.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** One launch as GarantActivity makes it; the dialog it shows, or null. */
    private AlertDialog launch() {
        // Reset so getLatestDialog cannot return a dialog from an earlier launch.
        ShadowAlertDialog.reset();
        new FiveStarsDialog(activity, "feedback@support.example").setRateText("Поставьте оценку")
                .setTitle("Оцените приложение").setForceMode(false).setUpperBound(4)
                .setPositiveButtonCaption("Оценить").setNegativeButtonCaption("Позже")
                .showAfter(6, false);
        // Runs posted main-looper work so a dialog shown from it is up before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static RatingBar ratingBar(View v) {
        // Depth-first search; the first RatingBar found is returned, or null when the tree has
        // none.
        if (v instanceof RatingBar)
            return (RatingBar) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RatingBar r = ratingBar(((ViewGroup) v).getChildAt(i));
                if (r != null)
                    return r;
            }
        return null;
    }

    private void rate(AlertDialog d, int stars) {
        ratingBar(d.getWindow().getDecorView()).setRating(stars);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLowRatingMailsTheSupportAndTheDialogNeverShowsAgain() {
        // Launches one to five show nothing; the sixth reaches the threshold passed to showAfter.
        for (int i = 1; i < 6; i++)
            assertNull(launch());
        AlertDialog d = launch();
        rate(d, 0);   // no star chosen: not an answer
        // No stars sends nothing, and the next launch shows the dialog again.
        assertNull(shadowOf(activity).getNextStartedActivity());
        d = launch();
        rate(d, 3);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@support.example", mail.getDataString());
        // After a low rating, ten more launches stay silent.
        for (int i = 0; i < 10; i++)
            assertNull(launch());
    }

    @Test
    public void laterStartsTheCountAnewAndATopRatingOpensTheStorePage() {
        for (int i = 1; i < 6; i++)
            launch();
        // Pressing later on the sixth launch resets the count: five more launches stay silent and
        // the sixth shows the dialog again.
        launch().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 1; i < 6; i++)
            assertNull(launch());
        AlertDialog d = launch();
        rate(d, 5);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id="));
        // After a top rating the dialog does not return.
        assertNull(launch());
    }
}
