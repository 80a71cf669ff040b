/*
 * Shows one document's update state as an accessory: a disclosure arrow, a percentage ring, an
 * indeterminate spinner or an update button, with the error button hidden by every branch. The
 * caller sets docId, then status arrives from setUserData or from bus events, as maps keyed by
 * that id with a DocumentUpdater.DocumentStatus value. prepareViewForData alone decides which
 * child is visible, and leaves the views unchanged for a status it does not handle. Progress
 * events are cached per document in a shared static map, so a view bound later can show the last
 * known value.
 */
package garant.ru.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.lzyzsd.circleprogress.Utils;

import garant.ru.event.DocEvent;
import garant.ru.event.DocEventProgress;
import garant.ru.manager.DocumentUpdater;
import garant.ru.services.DownloadService;

import java.util.HashMap;
import java.util.Map;

import lib.garant.ru.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DocStatusView extends RelativeLayout {

    /**
     * Kept for starting DownloadService from the update button.
     */
    private Context mContext;
    private ImageView mDisclosureArrowView;
    private DonutProgress mProgressView;
    private ProgressBar mRingProgress;
    private ImageButton mDownloadErrorButton;
    private Button mUpdateButton;
    /**
     * Must be set before the update button is clicked, since the click handler calls toString on
     * it; it is also the key looked up in every status map.
     */
    private Integer docId;
    /**
     * Defaults to true in init; read only when an ACTUAL status is applied, so changing it does
     * not redraw the view.
     */
    private boolean mIsActualStatusMustBeShown;
    /**
     * Static and keyed by doc id, so every instance shares it. Progress that any attached view
     * receives for a document no view shows is still there when a view is bound to it. The entry
     * is dropped once the document is ACTUAL.
     */
    private static Map<Integer, Float> mProgressForDoc = new HashMap();

    public void setProgressColor(String progressColor){
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse, so
        // callers pass forms such as "#275789".
        mProgressView.setFinishedStrokeColor(Color.parseColor(progressColor));
    }

    public void setProgressBackgroundColor(String progressBackgroundColor){
        mProgressView.setUnfinishedStrokeColor(Color.parseColor(progressBackgroundColor));
    }

    public DocStatusView(Context context) {
        super(context);
        init(context);
    }

    public DocStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DocStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setIsActualStatusMustBeShown(boolean isActual){
        mIsActualStatusMustBeShown = isActual;
    }

    /**
     * Every constructor ends here; inflating must come first because the findViewById calls below
     * look up children of the inflated layout.
     */
    private void init(Context context) {
        View.inflate(getContext(), R.layout.document_status_accessory, this);

        mContext = context;

        mIsActualStatusMustBeShown = true;

        mDisclosureArrowView = (ImageView)findViewById(R.id.arrow_accessory);
        mDisclosureArrowView.setVisibility(View.VISIBLE);

        mProgressView = (DonutProgress)findViewById(R.id.circle_progress_accessory);
        // Starts in the neutral state: only the arrow is visible until a status map is applied.
        mProgressView.setVisibility(View.GONE);
        mProgressView.setProgress(0.0f);
        float unfinishedStrokeWidthDp = 4;
        float finishedStrokeWidthDp = 4;
        // Stroke widths are given in dp and converted to pixels for the current screen.
        mProgressView.setUnfinishedStrokeWidth(Utils.dp2px(context.getResources(), unfinishedStrokeWidthDp));
        mProgressView.setFinishedStrokeWidth(Utils.dp2px(context.getResources(), finishedStrokeWidthDp));
        mProgressView.setFinishedStrokeColor(Color.parseColor("#275789"));
        mProgressView.setShowText(false);
        // 270 degrees puts the start of the arc at the top of the ring.
        mProgressView.setStartingDegree(270);

        mDownloadErrorButton = (ImageButton)findViewById(R.id.update_error_accessory);
        mDownloadErrorButton.setVisibility(View.GONE);

        mRingProgress = (ProgressBar)findViewById(R.id.ring_progress_accessory);
        mRingProgress.setVisibility(View.GONE);

        mUpdateButton = (Button) findViewById(R.id.update_btn);
        mUpdateButton.setVisibility(View.GONE);
        mUpdateButton.setFocusable(false);

        mUpdateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, DownloadService.class);
                // The document id is sent as the intent action, e.g. id 42 becomes action "42".
                intent.setAction(docId.toString());
                mContext.startService(intent);
            }
        });
    }

    // Registered while attached to a window, so every shown instance receives every event and
    // filters by docId; a discarded view is not kept by the bus.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    public void setDocId(Integer docId){
        this.docId = docId;
    }

    private void prepareViewForData(Map _userData){
        // A missing or unhandled status falls through every branch below and changes nothing.
        DocumentUpdater.DocumentStatus status = (DocumentUpdater.DocumentStatus) _userData.get(docId);
        if (status == DocumentUpdater.DocumentStatus.IN_UPDATE) {
            mDisclosureArrowView.setVisibility(GONE);
            mDownloadErrorButton.setVisibility(GONE);
            mUpdateButton.setVisibility(GONE);

            // The map's own "progress" entry wins over the cached value for docId; with neither,
            // the spinner is shown.
            if(_userData.containsKey("progress")) {
                Float progress = (Float) _userData.get("progress");

                // Zero means no measurable progress yet, so the indeterminate spinner is shown;
                // otherwise the fraction is scaled, e.g. 0.37 becomes 37.
                if (progress == 0){
                    mProgressView.setVisibility(GONE);
                    mRingProgress.setVisibility(VISIBLE);
                }
                else {
                    mProgressView.setProgress((int)(progress*100));
                    mProgressView.setVisibility(VISIBLE);
                    mRingProgress.setVisibility(GONE);
                }
            } else if(mProgressForDoc.containsKey(docId)){
                Float progress = mProgressForDoc.get(docId);
                if (progress == 0){
                    mProgressView.setVisibility(GONE);
                    mRingProgress.setVisibility(VISIBLE);
                }
                else {
                    mProgressView.setProgress((int)(progress*100));
                    mProgressView.setVisibility(VISIBLE);
                    mRingProgress.setVisibility(GONE);
                }

            } else{
                mProgressView.setVisibility(GONE);
                mRingProgress.setVisibility(VISIBLE);
            }
        }
        else if(status == DocumentUpdater.DocumentStatus.ACTUAL){
            mProgressView.setVisibility(GONE);
            if(mIsActualStatusMustBeShown)
                mDisclosureArrowView.setVisibility(VISIBLE);
            else
                mDisclosureArrowView.setVisibility(GONE);
            mDownloadErrorButton.setVisibility(GONE);
            mRingProgress.setVisibility(GONE);
            mUpdateButton.setVisibility(GONE);

            // Clearing the cache means a later IN_UPDATE without progress shows the spinner, not a
            // stale percentage.
            if(mProgressForDoc.containsKey(docId))
                mProgressForDoc.remove(docId);
        }
        else if(status == DocumentUpdater.DocumentStatus.UPDATE_ERROR) {
            // UPDATE_ERROR and OUTDATED look the same: only the update button shows.
            mProgressView.setVisibility(GONE);
            mDisclosureArrowView.setVisibility(GONE);
            mDownloadErrorButton.setVisibility(GONE);
            mUpdateButton.setVisibility(VISIBLE);
            mRingProgress.setVisibility(GONE);
        }
        else if(status == DocumentUpdater.DocumentStatus.OUTDATED) {
            mProgressView.setVisibility(GONE);
            mDisclosureArrowView.setVisibility(GONE);
            mDownloadErrorButton.setVisibility(GONE);
            mUpdateButton.setVisibility(VISIBLE);
            mRingProgress.setVisibility(GONE);
        }
    }

    public void setUserData(Map _userData){
        // Maps without an entry for this docId are ignored.
        if(_userData.containsKey(docId))
            prepareViewForData(_userData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DocEvent event) {
        // Every status event reaches every attached view; only a view whose docId is a key of the
        // map redraws.
        if(event.userData.containsKey(docId))
            prepareViewForData(event.userData);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DocEventProgress eventProgress) {
        if(eventProgress.userData.containsKey("key") && eventProgress.userData.containsKey("progress")) {
            // Cached for whichever document "key" names, not only this view's, so views bound
            // later find it; the values must be an Integer and a Float or the casts throw.
            mProgressForDoc.put((Integer) eventProgress.userData.get("key"), (Float) eventProgress.userData.get("progress"));
        }
        // Redraws only when the same map also carries a status for this docId.
        if(eventProgress.userData.containsKey(docId))
            prepareViewForData(eventProgress.userData);
    }


}
