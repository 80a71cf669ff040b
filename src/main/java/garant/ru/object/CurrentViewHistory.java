package garant.ru.object;

import garant.ru.GarantActivity.CURRENT_VIEW;

import java.util.ArrayList;

/**
 * Back stack of the activity's views, plus the last full-text search for the result view.
 */
public class CurrentViewHistory {

    private final ArrayList<CURRENT_VIEW> history = new ArrayList<CURRENT_VIEW>();

    public SearchObject searchObject;

    public void clear() {
        history.clear();
    }

    /** A null view (none shown yet) is not recorded. */
    public void addHistory(CURRENT_VIEW view) {
        if (view != null)
            history.add(view);
    }

    /** Removes and returns the last view, or null when the stack is empty. */
    public CURRENT_VIEW getPrevious() {
        return history.isEmpty() ? null : history.remove(history.size() - 1);
    }

    /** The last view without removing it, or null when the stack is empty. */
    public CURRENT_VIEW getPreviousNotRemove() {
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }
}
