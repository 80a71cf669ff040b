package garant.ru.interfaces;

import garant.ru.object.SearchObject;

/** Told by SearchTask when a search starts and when its result is ready. */
public interface ISearchResponder {
    void onStartSearch();

    void onFinishSearch(SearchObject rez);
}
