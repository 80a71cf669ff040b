/*
 * Runs a full-text search on a background thread, either across all documents or inside one
 * document, and hands a SearchObject to the responder. Callers first call prepareQueryForAllDocs
 * or prepareQueryForDoc, which set the mode fields and return the lowercased query, then execute
 * the task with that query as the first parameter. The constructor text is only recorded as the
 * displayed query. During the search DocumentUpdater's update lock is held, and onPostExecute
 * builds the set of row ids on the main thread.
 */
package garant.ru.tasks;

import android.os.AsyncTask;

import garant.ru.exception.FileStorageException;
import garant.ru.interfaces.ISearchResponder;
import garant.ru.manager.DocumentManager;
import garant.ru.manager.DocumentUpdater;
import garant.ru.object.DocumentState;
import garant.ru.object.SearchObject;
import garant.ru.object.SearchResultObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import utils.reznic.net.Utils;

public class SearchTask extends AsyncTask<String, Void, SearchObject> {

  /**
   * responder, объект должен быть имплементирован активити или другим объектом
   */
  private ISearchResponder responder;
  private long docId;
  /**
   * Set by the prepare methods; if neither is called the search runs across all documents.
   */
  private boolean findInDoc = false;
  /**
   * Key of the row whose index becomes the result's startIndex.
   */
  private long startRowId = 0; // строка с которой надо выделить в запущенном документе
  private String searchText;

  /**
   * txt is stored as the result's searchQuery, separate from the string actually searched.
   */
  public SearchTask(String txt, ISearchResponder responder) {
    this.responder = responder;
    searchText = txt;
  }

  @Override protected void onPreExecute() {
    // responder is called without a null check, so it must be non-null.
    responder.onStartSearch();
  }

  /**
   * для поиска по всем документам
   */
  public String prepareQueryForAllDocs(String txt) {
    // toLowerCase() uses the default locale.
    findInDoc = false;
    return txt.toLowerCase();
  }

  /**
   * для поиска в документе
   */
  public String prepareQueryForDoc(String txt, long id, long startRowId) {
    // Must be called before execute, because doInBackground reads docId and startRowId from these
    // fields.
    findInDoc = true;
    docId = id;
    this.startRowId = startRowId;
    return txt.toLowerCase();
  }

  @Override
  protected SearchObject doInBackground(String... s) {
    SearchObject res = new SearchObject();
    res.startIndex = 0;
    res.docs = new ArrayList<>();
    long searchStartTime = System.currentTimeMillis();

    List<DocumentState> findedDocs = null;
      // Taken before the try block and released in finally, so the update lock is freed even when
      // the search throws.
      DocumentUpdater.getInstance().lockUpdate();
    try {
      if (findInDoc) {
        findedDocs = DocumentManager.getInstance().fullTextSearchInDoc(s[0], docId);
          DocumentState ds = DocumentManager.getInstance().loadByKey(startRowId);
          res.startIndex = ds.getIndex();
      } else {
        findedDocs = DocumentManager.getInstance().fullTextSearch(s[0]);
      }
    } catch (FileStorageException e) {
      // при ошибке хранилища результат поиска остаётся пустым
    } finally {
        DocumentUpdater.getInstance().unlockUpdate();
    }

    if (findedDocs != null && findedDocs.size() > 0) {
      Utils.LOG.d(getClass(), "Find docs and pos for lemma " + s[0] + " count:" +
                  findedDocs.size() + " in time:" +
                  (System.currentTimeMillis() - searchStartTime));
    } else {
      Utils.LOG.d(getClass(), "FTS empty results for lemma" + s[0] + " in time:" +
                  (System.currentTimeMillis() - searchStartTime));
    }

    long addStartTime = System.currentTimeMillis();
    if (findedDocs != null && findedDocs.size() > 0) {
      // Copying into res.docs keeps the list non-null even when nothing was found.
      res.docs.addAll(findedDocs);
    }
    Utils.LOG.d(getClass(), "time: " + (System.currentTimeMillis() - addStartTime));

    SearchResultObject obj = new SearchResultObject();
    obj.searchQuery = searchText;
    obj.isFindInDoc = findInDoc;
    if (findedDocs != null && findedDocs.size() > 0) {
      // Set only when results exist.
      obj.counter = findedDocs.size();
    }
    obj.date = System.currentTimeMillis();
    res.obj = obj;
    // obj.docs and res.docs are the same list object.
    obj.docs = res.docs;
    return res;
  }

  @Override protected void onPostExecute(SearchObject result) {

    // Row ids of the found documents; a duplicate rowID appears once in the set.
    result.ids = new HashSet<>();
    for(DocumentState doc: result.docs) {
        result.ids.add(doc.rowID);
    }

    responder.onFinishSearch(result);
  }

}
