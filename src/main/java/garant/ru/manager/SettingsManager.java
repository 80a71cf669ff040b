/*
 * Stores the user's settings and saved reading place in a private SharedPreferences file named by
 * PREFS_NAME. Every setter writes with commit, so the value is on disk before the call returns.
 * Enum settings are stored by name and read back with valueOf, which falls back to a default when
 * the name is unknown. setDoc and getDoc save and restore the reading place together with the
 * activity's view stack, which is encoded as a "|"-separated id string. getInstance returns null
 * until the activity has constructed a SettingsManager.
 */
package garant.ru.manager;

import android.content.Context;
import android.content.SharedPreferences;

import garant.ru.GarantActivity;
import garant.ru.object.BookmarkObject;
import garant.ru.object.CurrentViewHistory;
import garant.ru.object.DocumentState;
import garant.ru.object.RecentObject;

import java.util.ArrayList;
import java.util.List;

/**
 * User settings and the saved reading place, kept in the activity's SharedPreferences. The
 * instance made by the constructor is the one getInstance returns.
 */
public class SettingsManager {

    /**
     * Stored by name. ServiceModule uses each constant's ordinal as a radio button position and
     * shows at most three choices, so the order of constants decides which label maps to which
     * value.
     */
    public enum FONT_SIZE {
        SMALL, NORMAL, BIG
    }

    /** ANY_PLACE: the query may match anywhere; WORD_START: it must start a word. */
    public enum SEARCH_IN_CONTENTS {
        ANY_PLACE, WORD_START
    }

    /**
     * Public because ServiceModule registers a change listener on the same preferences file.
     */
    public static final String PREFS_NAME = "GarantSettings";

    /**
     * Reads fall back to defaults when a key is missing, so changing any of these key strings
     * silently drops the values already saved under the old key.
     */
    private static final String KEY_FONT = "font";
    private static final String KEY_SEARCH_OPTION = "searchOption";
    private static final String KEY_AUTO_ORIENTATION = "autoOrientation";
    private static final String KEY_RECENT_SIZE = "recentSize";
    private static final String KEY_SEARCH_LIST_SIZE = "searchListSize";
    private static final String KEY_CURRENT_VIEW = "currentView";
    private static final String KEY_DOC_HISTORY = "docHistory";
    private static final String KEY_DOC_ROW_ID = "docRowId";
    private static final String KEY_DOC_PARAGRAF = "docParagraf";
    private static final String KEY_DOC_PARAGRAF_OFFSET = "docParagrafOffset";
    private static final String KEY_DOC_RECENT_ROW_ID = "docRecentRowId";
    private static final String KEY_VIEW_HISTORY = "viewHistory";
    private static final String KEY_ITEM_POSITION = "itemPosition";

    /**
     * Set by the constructor, not created lazily.
     */
    private static SettingsManager instance = null;

    private SharedPreferences prefs;

    public SettingsManager(GarantActivity activity) {
        prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        instance = this;
    }

    public static SettingsManager getInstance() {
        return instance;
    }

    /**
     * Returns ANY_PLACE when nothing is saved.
     */
    public SEARCH_IN_CONTENTS getSearchOptions() {
        try {
            return SEARCH_IN_CONTENTS.valueOf(prefs.getString(KEY_SEARCH_OPTION, SEARCH_IN_CONTENTS.ANY_PLACE.name()));
        } catch (IllegalArgumentException e) {
            return SEARCH_IN_CONTENTS.ANY_PLACE;
        }
    }

    public void setSearchOptions(SEARCH_IN_CONTENTS option) {
        prefs.edit().putString(KEY_SEARCH_OPTION, option.name()).commit();
    }

    /**
     * Returns NORMAL when nothing is saved or the stored name is unknown.
     */
    public FONT_SIZE getFontSize() {
        try {
            return FONT_SIZE.valueOf(prefs.getString(KEY_FONT, FONT_SIZE.NORMAL.name()));
        } catch (IllegalArgumentException e) {
            return FONT_SIZE.NORMAL;
        }
    }

    public void setFont(FONT_SIZE font) {
        prefs.edit().putString(KEY_FONT, font.name()).commit();
    }

    public boolean getAutoOrientation() {
        // Auto-rotation is on until the user turns it off.
        return prefs.getBoolean(KEY_AUTO_ORIENTATION, true);
    }

    public void setAutoOrientation(boolean auto) {
        prefs.edit().putBoolean(KEY_AUTO_ORIENTATION, auto).commit();
    }

    public int getRecentSize() {
        // The default of 5 is also the first recent-size choice in ServiceModule.
        return prefs.getInt(KEY_RECENT_SIZE, 5);
    }

    public void setRecentSize(int size) {
        prefs.edit().putInt(KEY_RECENT_SIZE, size).commit();
    }

    public int getSearchListSize() {
        // The default of 25 is also one of ServiceModule's list-size choices.
        return prefs.getInt(KEY_SEARCH_LIST_SIZE, 25);
    }

    public void setSearchListSize(int size) {
        prefs.edit().putInt(KEY_SEARCH_LIST_SIZE, size).commit();
    }

    /** Null when no view was saved. */
    public GarantActivity.CURRENT_VIEW getCurrentView() {
        // getLong always returns a number, so this contains check is what tells "never saved"
        // apart from a saved value.
        if (!prefs.contains(KEY_CURRENT_VIEW)) {
            return null;
        }
        return GarantActivity.CURRENT_VIEW.getViewByLong(prefs.getLong(KEY_CURRENT_VIEW, 0));
    }

    public void setCurentView(GarantActivity.CURRENT_VIEW view) {
        if (view == null) {
            // Removing the key makes getCurrentView return null again.
            prefs.edit().remove(KEY_CURRENT_VIEW).commit();
        } else {
            prefs.edit().putLong(KEY_CURRENT_VIEW, view.value).commit();
        }
    }

    /** The in-document history as DocumentHistory JSON; null clears it. */
    public void setDocHistory(String history) {
        if (history == null) {
            prefs.edit().remove(KEY_DOC_HISTORY).commit();
        } else {
            prefs.edit().putString(KEY_DOC_HISTORY, history).commit();
        }
    }

    public String getDocHistory() {
        return prefs.getString(KEY_DOC_HISTORY, null);
    }

    /**
     * Saves the open node, its paragraph and offset, and the activity's view stack. The stack is
     * read by popping it and pushing it back in the same order.
     */
    public void setDoc(DocumentState doc, CurrentViewHistory hist) {
        // One editor collects every key, so the node, its position and the view stack are stored
        // in a single commit.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_DOC_ROW_ID, doc.rowID);
        if (doc.recent != null) {
            editor.putString(KEY_DOC_PARAGRAF, doc.recent.paragraf);
            editor.putString(KEY_DOC_PARAGRAF_OFFSET, doc.recent.paragrafOffset);
            editor.putLong(KEY_DOC_RECENT_ROW_ID, doc.recent.rowID);
        } else {
            // Without these removals, getDoc would restore the paragraph of a previously saved
            // document onto this one.
            editor.remove(KEY_DOC_PARAGRAF);
            editor.remove(KEY_DOC_PARAGRAF_OFFSET);
            editor.remove(KEY_DOC_RECENT_ROW_ID);
        }
        List<Long> views = new ArrayList<Long>();
        if (hist != null) {
            List<GarantActivity.CURRENT_VIEW> stack = new ArrayList<GarantActivity.CURRENT_VIEW>();
            GarantActivity.CURRENT_VIEW v;
            // getPrevious pops the newest entry first, and inserting at index 0 reverses the
            // order. For example, with A, B, C pushed, the pops give C, B, A and the stack becomes
            // [A, B, C].
            while ((v = hist.getPrevious()) != null) {
                stack.add(0, v);
            }
            for (GarantActivity.CURRENT_VIEW view : stack) {
                // Pushing the views back restores the live history that the loop emptied. Without
                // this, saving would wipe the user's Back path.
                hist.addHistory(view);
                views.add(view.value);
            }
        }
        // When hist is null, views is empty and "" is stored, which replaces any stack saved
        // earlier.
        editor.putString(KEY_VIEW_HISTORY, encodeLongToString(views));
        editor.commit();
    }

    /**
     * Fills out with the saved node (rowID 0 when none) and its recent position, and outHist with
     * the saved view stack.
     */
    public void getDoc(DocumentState out, CurrentViewHistory outHist) {
        // 0 means no node was saved.
        out.rowID = prefs.getLong(KEY_DOC_ROW_ID, 0);
        if (prefs.contains(KEY_DOC_PARAGRAF)) {
            RecentObject recent = new RecentObject(prefs.getString(KEY_DOC_PARAGRAF, null),
                    prefs.getString(KEY_DOC_PARAGRAF_OFFSET, null));
            // When the recent row key is missing, the position defaults to the saved node itself.
            recent.rowID = prefs.getLong(KEY_DOC_RECENT_ROW_ID, out.rowID);
            out.recent = recent;
        }
        if (outHist != null) {
            // Cleared first, so the saved stack replaces the live history instead of being
            // appended to it.
            outHist.clear();
            // The ids come back oldest first, the order setDoc wrote them in, so pushing them
            // rebuilds the same stack.
            for (Long value : decodeLongToString(prefs.getString(KEY_VIEW_HISTORY, null))) {
                outHist.addHistory(GarantActivity.CURRENT_VIEW.getViewByLong(value));
            }
        }
    }

    /** First visible row of the books list. */
    public void setItemPosition(int position) {
        prefs.edit().putInt(KEY_ITEM_POSITION, position).commit();
    }

    public int getItemPosition() {
        return prefs.getInt(KEY_ITEM_POSITION, 0);
    }

    /** [3, 7] gives "3|7|", an empty list "": the "a|b|" codec of BookmarkObject. */
    public static String encodeLongToString(List<Long> ids) {
        // BookmarkObject is used only for its id list and its "a|b|" encoding.
        BookmarkObject codec = new BookmarkObject();
        if (ids != null)
            codec.ids.addAll(ids);
        return codec.getIDS();
    }

    /** The reverse of encodeLongToString; null or "" gives an empty list. */
    public static List<Long> decodeLongToString(String ids) {
        // parceIDS fills codec.ids, and that list is returned directly.
        BookmarkObject codec = new BookmarkObject();
        if (ids != null)
            codec.parceIDS(ids);
        return codec.ids;
    }
}
