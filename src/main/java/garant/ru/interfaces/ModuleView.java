/*
 * Base class for app screens that also serves as the banner handler for AdvManager. onShow hands
 * the screen to AdvManager, which calls back showAdv to load the animated banner into the
 * activity's adv ImageView or to hide it. A touch on the banner reports a close or a link back to
 * AdvManager. The tab helpers wire the tab bar buttons of the same activity to view switches. All
 * view access goes through the activity field, which this class never assigns, so a subclass must
 * set it before use.
 */
package garant.ru.interfaces;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import garant.ru.GarantActivity;
import garant.ru.event.DocEvent;
import garant.ru.manager.AdvManager;

import jedi.tuple.Tuple2;

import lib.garant.ru.R;

import utils.reznic.net.Utils;

abstract public class ModuleView implements AdvManager.IAdvVisibilityHandler {
    /**
     * Host activity used for view lookups, resources and view switching.
     */
    protected GarantActivity activity;

    /**
     * Empty by default; subclasses handle document events here.
     */
    public void onMessageEvent(DocEvent event){}
    /**
     * AdvManager may show the banner now, or call showAdv later once its asynchronous host check
     * is done.
     */
    public void onShow() {
        AdvManager.getInstance().showAdvIfNeed(this);
    }
    public void onBack() {
    }
    public void notifyUpdateList() {
    }

    /**
     * These empty hooks run right after this class hides or shows the banner.
     */
    protected void onAdvHided() {
    }

    protected void onAdvShown() {
    }

    /**
     * Showing acts only when the view exists and is GONE, so repeat calls while the banner is
     * visible neither reload the image nor replace the listener; exceptions are logged, not
     * thrown.
     */
    @Override
    public void showAdv(boolean showAdv) {
        try {
            final ImageView iv = (ImageView)activity.findViewById(R.id.adv);
            if (showAdv) {
                if (iv != null && iv.getVisibility() == View.GONE) {
                    // a() is the GIF and b() is its placeholder while it loads; null means the
                    // stored index is out of range, and the banner stays hidden.
                    Tuple2<Integer, Integer> advDrawables = AdvManager.getInstance().getAdvDrawable();
                    if (advDrawables != null) {
                        Glide.with(activity).load(advDrawables.a())
                                .asGif()
                                .placeholder(advDrawables.b())
                                .crossFade()
                                .into(iv);
                        iv.setVisibility(View.VISIBLE);
                        onAdvShown();
                        iv.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                int[] location = new int[2];
                                iv.getLocationOnScreen(location);
                                Utils.LOG.d(getClass(), "Adv Location X:" + location[0] + " Y:" + location[1]);
                                int advHeight = iv.getHeight();
                                int advWidth = iv.getWidth();
                                Utils.LOG.d(getClass(), "Adv size width:" + advWidth + " height:" + advHeight);
                                int advTouchPosX = (int)event.getX();
                                int advTouchPosY = (int)event.getY();
                                Utils.LOG.d(getClass(), "Adv touch pos X" + advTouchPosX + " Y:" + advTouchPosY);
                                // Only a banner wider than it is tall reacts to touches. Example:
                                // with width 600 and height 100, an x above 500 closes the banner
                                // and an x up to 500 opens the link; either way the banner hides
                                // at once.
                                if (advWidth > advHeight) {
                                    // the square area at the right edge closes the banner, the rest opens the link
                                    if (advTouchPosX > advWidth - advHeight) {
                                        AdvManager.getInstance().onClose();
                                    } else {
                                        AdvManager.getInstance().onLink();
                                    }
                                    iv.setVisibility(View.GONE);
                                    onAdvHided();
                                }
                                // Not consuming the event lets the view's default touch handling
                                // continue.
                                return false;
                            }
                        });
                    }
                }
            } else {
                iv.setVisibility(View.GONE);
                onAdvHided();
            }
        } catch (Exception ex) {
            Utils.LOG.e(getClass(), ex, ex.getMessage());
        }
    }

    /**
     * Only a visible banner is reloaded, and it picks up the currently stored index; a hidden
     * banner waits for the next showAdv.
     */
    public void reloadAdv() {
        try {
            ImageView iv = (ImageView) activity.findViewById(R.id.adv);
            if (iv != null && iv.getVisibility() == View.VISIBLE) {
                Tuple2<Integer, Integer> advDrawables = AdvManager.getInstance().getAdvDrawable();
                if (advDrawables != null) {
                    Glide.with(activity).load(advDrawables.a())
                            .asGif()
                            .placeholder(advDrawables.b())
                            .crossFade()
                            .into(iv);
                }
            }
        } catch (Exception ex) {
            Utils.LOG.e(getClass(), ex, ex.getMessage());
        }
    }

    /**
     * AdvManager asks this before each show; subclasses return false to keep the banner off their
     * screen.
     */
    @Override
    public boolean needToShow() {
        return true;
    }

    /**
     * All four tab ids default to 0; subclasses override them for activateTabBarButton.
     */
    protected int getTabButtonImageViewResource() {
        return 0;
    }
    protected int getTabButtonActiveDrawableResource() {
        return 0;
    }
    protected int getTabButtonLayoutResource() {
        return 0;
    }
    protected int getTabButtonTextResource() {
        return 0;
    }
    /**
     * Styles this screen's tab as active with its active icon, a white 14dip label and the
     * round_rect background; a failed lookup is logged and can leave the tab only partly styled.
     */
    protected void activateTabBarButton() {
        try {
            ImageView codexButtonImageView = (ImageView)activity.findViewById(getTabButtonImageViewResource());
            codexButtonImageView.setImageDrawable(activity.getResources().getDrawable(getTabButtonActiveDrawableResource()));
            TextView textViewForButton = (TextView)activity.findViewById(getTabButtonTextResource());
            textViewForButton.setTextColor(Color.parseColor("#ffffff"));
            textViewForButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            LinearLayout ll = (LinearLayout)activity.findViewById(getTabButtonLayoutResource());
            ll.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.round_rect));
        } catch  (Exception ex) {
            Utils.LOG.e(getClass(), ex, ex.getMessage());
        }
    }

    /**
     * Each tab helper wires its button only if the current layout has that button; the books
     * button only switches view, while the others first send a TabBar statistic event.
     */
    protected void setMainMenuButton() {
        LinearLayout booksBtn = (LinearLayout)activity.findViewById(R.id.books_btn);
        if (booksBtn != null) {
            booksBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.changeView(GarantActivity.CURRENT_VIEW.MENU_BOOKS, false);
                }
            });
        }
    }

    protected void setBookMarkButton() {
        LinearLayout bookmarksBtn = (LinearLayout)activity.findViewById(R.id.bookmark_btn);
        if (bookmarksBtn != null) {
            bookmarksBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.sendStatisticEvents("TabBar", "FavoriteTab");
                    activity.changeView(GarantActivity.CURRENT_VIEW.MENU_BOOKMARKS, false);
                }
            });
        }
    }

    protected void setSearchButton() {
        LinearLayout searchBtn = (LinearLayout)activity.findViewById(R.id.search_btn);
        if (searchBtn != null) {
            searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.sendStatisticEvents("TabBar", "SearchTab");
                    activity.changeView(GarantActivity.CURRENT_VIEW.MENU_SEARCH, false);
                }
            });
        }
    }

    protected void setServiceButton() {
        LinearLayout serviceBtn = (LinearLayout)activity.findViewById(R.id.service_btn);
        if (serviceBtn != null) {
            serviceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.sendStatisticEvents("TabBar", "ServiceTab");
                    activity.changeView(GarantActivity.CURRENT_VIEW.MENU_SERVICE, false);
                }
            });
        }
    }

}
