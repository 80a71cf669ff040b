/*
 * A small working replacement of outside code (no registry serves it), written from its callers.
 */
package net.nightwhistler.pageturner.view.bookview;

public interface TextSelectionCallback {

    void lookupWikipedia(String text);

    void lookupWiktionary(String text);

    void lookupDictionary(String text);

    void lookupGoogle(String text);

    boolean isDictionaryAvailable();

    void highLight(int from, int to, String selectedText);

    void share(int from, int to, String selectedText);
}
