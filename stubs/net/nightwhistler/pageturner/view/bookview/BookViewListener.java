/*
 * A small working replacement of outside code (no registry serves it), written from its callers.
 */
package net.nightwhistler.pageturner.view.bookview;

import net.nightwhistler.pageturner.dto.HighLight;
import net.nightwhistler.pageturner.entity.Book;

/**
 * Events of the BookView. It is also the progress interface given to
 * BookView.setProgressInterface: onStartLoading and onFinishLoading are called on the UI thread
 * around every text load.
 */
public interface BookViewListener {

    void bookOpened(Book book);

    void readingFile();

    void renderingText();

    void errorOnBookOpening(String errorMessage);

    void parseEntryStart(int entryNumber);

    void parseEntryComplete(String entryName);

    void progressUpdate(int progressPercentage, int lastCompletedPage, int totalPages);

    void onWordLongPressed(int startOffset, int endOffset, CharSequence word);

    void onHighLightClick(HighLight highLight);

    boolean onSwipeUp();

    boolean onSwipeDown();

    boolean onSwipeLeft();

    boolean onSwipeRight();

    boolean onTapLeftEdge();

    boolean onTapRightEdge();

    boolean onTapTopEdge();

    boolean onTapBottomEdge();

    boolean onLeftEdgeSlide(int pixels);

    boolean onRightEdgeSlide(int pixels);

    void onScreenTap();

    void onStartCalculatePageNumbers();

    void onCalculatePageNumbersComplete();

    void onStartLoading();

    /**
     * error is null on success, otherwise the Throwable that stopped the load.
     */
    void onFinishLoading(Object error);
}
