/*
 * A small working replacement of outside code (no registry serves it), written from its callers.
 */
package net.nightwhistler.pageturner.view.bookview;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import garant.ru.exception.FileStorageException;
import garant.ru.manager.DocumentManager;
import garant.ru.manager.DocumentUpdater;
import garant.ru.object.DocumentState;
import garant.ru.object.SearchObject;
import garant.ru.view.DocumentView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jedi.option.Option;
import jedi.option.Options;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.spans.HighLightSpan;
import net.nightwhistler.pageturner.PlatformUtil;
import net.nightwhistler.pageturner.entity.Resource;

import roboguice.RoboGuice;

/**
 * The document text: a ScrollView holding one TextView (getChildAt(0)). restore() loads the text
 * around the start node in the background (through TextLoader and Resource), shows it and scrolls
 * to the node and relative offset given to setInitialScrollData. Scrolling near either end loads
 * more text there. Every document node is a &lt;div id="node key"&gt; in the HTML and an
 * HtmlSpanner.IdSpan in the text; the paragraph on screen is the one at the top line of the
 * view. Links call back through the NavigationHistoryUpdater.
 */
public class BookView extends ScrollView {

    public enum STATE {
        LOADING, VIEW
    }

    public interface BookMarkUiUpdater {
        /** Whether the paragraph on screen is bookmarked; called when that changes. */
        void bookMarkVisibility(boolean isVisible);
    }

    /**
     * Called on the UI thread for links and for the paragraph on screen.
     */
    public interface NavigationHistoryUpdater {
        /** An internal link from the shown node (from) to the target node (to). */
        void addHistory(DocumentState from, DocumentState to);

        /** The targets of a link with several targets. */
        void showMultiUrl(List<DocumentState> linksList);

        /** A web address (web links and documents not installed). */
        void goToUrl(String url);

        /** The title of the node on screen. */
        void changeTitle(String title);
    }

    /** Marks a bookmarked paragraph. */
    private static class BookmarkSpan extends BackgroundColorSpan {
        BookmarkSpan() {
            super(0xFFE1EBF7);
        }
    }

    /** A link in the text; a tap follows it. */
    private class LinkSpan extends URLSpan {
        LinkSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            followLink(getURL());
        }
    }

    private static final String PARAGRAPH_SEPARATOR = "\n\n";

    private final TextView textView;
    private SpannableStringBuilder content = new SpannableStringBuilder();
    private TextLoader textLoader;
    private Resource resource;
    private String fileName;
    private SearchObject searchInfo;
    private STATE state = STATE.VIEW;
    /** Raised by every restore and release; a load that finds it changed is dropped. */
    private int generation;
    private boolean scrollingEnabled = true;

    private Long initialNode;
    private float initialOffset;

    /** Where to scroll once the text is laid out: a paragraph and offset, or a text offset. */
    private String pendingParagraph;
    private float pendingOffset;
    private int pendingTextOffset = -1;

    private final Set<Long> bookmarkIds = new HashSet<Long>();
    private boolean bookmarkVisible;
    private String titleParagraph;

    private BookMarkUiUpdater bookMarkUiUpdater;
    private BookViewListener progressInterface;
    private NavigationHistoryUpdater navigationHistoryUpdater;
    private TextSelectionCallback textSelectionCallback;

    public BookView(Context context, AttributeSet attributes) {
        super(context, attributes);
        setFillViewport(true);
        textView = new TextView(context);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(0xFF000000);
        textView.setLineSpacing(0, 1.15f);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // Only links take touches; the rest goes to the ScrollView and its touch listener.
        textView.setFocusable(false);
        textView.setClickable(false);
        textView.setLongClickable(false);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void init() {
        if (textLoader == null) {
            try {
                textLoader = RoboGuice.getInjector(getContext()).getInstance(TextLoader.class);
            } catch (Throwable e) {
                textLoader = new TextLoader();
            }
        }
    }

    public STATE getState() {
        return state;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setEnableScrolling(boolean enable) {
        scrollingEnabled = enable;
    }

    public void setTextSize(int size) {
        keepPosition();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTextSelectionCallback(TextSelectionCallback callback) {
        textSelectionCallback = callback;
    }

    public void setBookmarkUiUpdaterInterface(BookMarkUiUpdater updater) {
        bookMarkUiUpdater = updater;
    }

    /**
     * A load already running is reported at once, so its progress shows.
     */
    public void setProgressInterface(BookViewListener listener) {
        progressInterface = listener;
        if (listener != null && state == STATE.LOADING) {
            listener.onStartLoading();
        }
    }

    public void setNavigationHistoryUpdater(NavigationHistoryUpdater updater) {
        navigationHistoryUpdater = updater;
    }

    public void setSearchInfo(SearchObject searchInfo) {
        this.searchInfo = searchInfo;
    }

    /**
     * The next restore() opens at this node, offset being the part of the paragraph's height
     * above the top of the view (0..1). Throws if the node's document cannot be read or has no
     * such node.
     */
    public void setInitialScrollData(long node, float offset) throws FileStorageException {
        if (!DocumentManager.getInstance().docByKey(node >> 32).checkNode(node)) {
            throw new FileStorageException("Node not found: " + node);
        }
        initialNode = node;
        initialOffset = offset;
    }

    /**
     * Loads the text around the node of setInitialScrollData (or of the file name), shows it and
     * scrolls there; with search info, to the search hit in that node.
     */
    public void restore() {
        init();
        long node;
        if (initialNode != null) {
            node = initialNode;
            pendingOffset = initialOffset;
            initialNode = null;
        } else {
            node = Long.parseLong(fileName);
            pendingOffset = 0f;
        }
        pendingParagraph = String.valueOf(node);
        pendingTextOffset = -1;
        generation++;
        load(ReadDirection.DIRECTION.NONE, node);
    }

    /**
     * Drops the shown text and any load in progress.
     */
    public void releaseResources() {
        generation++;
        resource = null;
        content = new SpannableStringBuilder();
        textView.setText(content);
        titleParagraph = null;
        if (state == STATE.LOADING) {
            state = STATE.VIEW;
            if (progressInterface != null) {
                progressInterface.onFinishLoading(null);
            }
        }
    }

    public void onConfigurationChanged() {
        keepPosition();
        requestLayout();
    }

    public void clearHighlight() {
        searchInfo = null;
        if (removeSpans(content, HighLightSpan.class)) {
            showContent();
        }
    }

    public void setBookmarkIdList(Set<Long> ids) {
        bookmarkIds.clear();
        if (ids != null) {
            bookmarkIds.addAll(ids);
        }
        markBookmarks();
        showContent();
    }

    public void removeBookmark(long id) {
        bookmarkIds.remove(id);
        markBookmarks();
        showContent();
        reportPosition();
    }

    /**
     * true: the paragraph on screen has just been bookmarked, so it is marked. false only
     * resets the reported state.
     */
    public void setBookmarkVisibility(boolean visible) {
        if (visible) {
            ArrayList<Object> data = getDivIdAndRelativeOffset(false);
            if (data.size() > 0) {
                bookmarkIds.add(Long.parseLong((String) data.get(0)));
                markBookmarks();
                showContent();
            }
        }
        bookmarkVisible = visible;
    }

    /**
     * The id of the paragraph on screen if it is bookmarked.
     */
    public Option<Long> getVisibleBookmarkId() {
        ArrayList<Object> data = getDivIdAndRelativeOffset(false);
        if (data.size() > 0) {
            Long id = parseId((String) data.get(0));
            if (id != null && bookmarkIds.contains(id)) {
                return Options.some(id);
            }
        }
        return Options.none();
    }

    /**
     * [String node id, Float offset] of the paragraph at the top of the view, the offset being
     * the part of its height scrolled above the top (0..1). Before the text is laid out, the
     * paragraph it is going to open at. Empty when there is none.
     */
    public ArrayList<Object> getDivIdAndRelativeOffset(boolean forBookmark) {
        ArrayList<Object> result = new ArrayList<Object>();
        Layout layout = textView.getLayout();
        if (hasPendingScroll() || layout == null) {
            String id = null;
            float offset = 0f;
            if (pendingTextOffset >= 0) {
                HtmlSpanner.IdSpan span = paragraphAt(pendingTextOffset);
                id = span == null ? null : span.id;
            } else if (pendingParagraph != null) {
                HtmlSpanner.IdSpan span = findParagraph(pendingParagraph);
                id = span == null ? pendingParagraph : span.id;
                offset = span == null || span.id.equals(pendingParagraph) ? pendingOffset : 0f;
            }
            if (id != null) {
                result.add(id);
                result.add(Float.valueOf(offset));
            }
            return result;
        }
        if (content.length() == 0) {
            return result;
        }
        int y = Math.max(0, getScrollY() - textTop());
        int offset = layout.getLineStart(layout.getLineForVertical(y));
        HtmlSpanner.IdSpan span = paragraphAt(offset);
        if (span == null) {
            return result;
        }
        int top = paragraphTop(layout, span);
        int bottom = paragraphBottom(layout, span);
        float relative = bottom > top ? (y - top) / (float) (bottom - top) : 0f;
        relative = Math.max(0f, Math.min(relative, 0.999f));
        result.add(span.id);
        result.add(Float.valueOf(relative));
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return scrollingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return scrollingEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (hasPendingScroll() && content.length() > 0 && textView.getLayout() != null) {
            scrollToPending();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!hasPendingScroll()) {
            reportPosition();
            loadMoreIfNeeded();
        }
    }

    private void load(final ReadDirection.DIRECTION direction, final long node) {
        final int loadGeneration = generation;
        final Resource current = resource;
        final SearchObject search = searchInfo;
        final TextLoader loader = textLoader;
        state = STATE.LOADING;
        if (progressInterface != null) {
            progressInterface.onStartLoading();
        }
        PlatformUtil.executeTask(new AsyncTask<Void, Void, Object>() {
            private Resource loaded;

            @Override
            protected Object doInBackground(Void... params) {
                DocumentUpdater.getInstance().lockUpdate();
                try {
                    loaded = direction == ReadDirection.DIRECTION.NONE
                            ? loader.getResource(String.valueOf(node)) : current;
                    String html;
                    synchronized (loaded) {
                        html = loaded.getText(direction, search);
                    }
                    return loader.getText(html);
                } catch (Throwable e) {
                    return e;
                } finally {
                    DocumentUpdater.getInstance().unlockUpdate();
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (loadGeneration != generation) {
                    return;
                }
                Object error = null;
                if (result instanceof SpannableStringBuilder) {
                    resource = loaded;
                    show(direction, (SpannableStringBuilder) result, search);
                } else {
                    error = result;
                    pendingParagraph = null;
                    pendingTextOffset = -1;
                }
                state = STATE.VIEW;
                if (progressInterface != null) {
                    progressInterface.onFinishLoading(error);
                }
                if (!hasPendingScroll()) {
                    reportPosition();
                    loadMoreLater();
                }
            }
        });
    }

    private void show(ReadDirection.DIRECTION direction, SpannableStringBuilder text, SearchObject search) {
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new LinkSpan(span.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (searchInfo == null) {
            removeSpans(text, HighLightSpan.class);
        }
        if (direction == ReadDirection.DIRECTION.NONE) {
            content = text;
            titleParagraph = null;
            if (search != null && search.navigateToResults) {
                search.navigateToResults = false;
                pendingTextOffset = hitOffset(pendingParagraph);
            }
        } else if (text.length() > 0) {
            if (direction == ReadDirection.DIRECTION.END) {
                if (content.length() > 0) {
                    content.append(PARAGRAPH_SEPARATOR);
                }
                content.append(text);
            } else {
                keepPosition();
                int shift = text.length() + (content.length() > 0 ? PARAGRAPH_SEPARATOR.length() : 0);
                if (pendingTextOffset >= 0) {
                    pendingTextOffset += shift;
                }
                if (content.length() > 0) {
                    text.append(PARAGRAPH_SEPARATOR);
                }
                content.insert(0, text);
            }
        }
        markBookmarks();
        showContent();
    }

    private void showContent() {
        textView.setText(content);
        requestLayout();
    }

    /**
     * Makes the next layout scroll back to the paragraph on screen now.
     */
    private void keepPosition() {
        if (hasPendingScroll() || textView.getLayout() == null || content.length() == 0) {
            return;
        }
        ArrayList<Object> data = getDivIdAndRelativeOffset(false);
        if (data.size() > 0) {
            pendingParagraph = (String) data.get(0);
            pendingOffset = (Float) data.get(1);
        } else {
            Layout layout = textView.getLayout();
            pendingTextOffset = layout.getLineStart(layout.getLineForVertical(Math.max(0, getScrollY() - textTop())));
        }
    }

    private boolean hasPendingScroll() {
        return pendingParagraph != null || pendingTextOffset >= 0;
    }

    private void scrollToPending() {
        Layout layout = textView.getLayout();
        int y = 0;
        if (pendingTextOffset >= 0) {
            y = layout.getLineTop(layout.getLineForOffset(Math.min(pendingTextOffset, content.length())));
        } else {
            HtmlSpanner.IdSpan span = findParagraph(pendingParagraph);
            if (span != null) {
                int top = paragraphTop(layout, span);
                float offset = span.id.equals(pendingParagraph) ? pendingOffset : 0f;
                y = top + Math.round(offset * (paragraphBottom(layout, span) - top));
            }
        }
        pendingParagraph = null;
        pendingTextOffset = -1;
        scrollTo(0, y + textTop());
        reportPosition();
        loadMoreLater();
    }

    private void loadMoreLater() {
        post(new Runnable() {
            @Override
            public void run() {
                loadMoreIfNeeded();
            }
        });
    }

    /**
     * Loads below when the end is within two screens, otherwise above when the start is within
     * one screen.
     */
    private void loadMoreIfNeeded() {
        if (state != STATE.VIEW || resource == null || hasPendingScroll() || textView.getLayout() == null
                || getHeight() == 0) {
            return;
        }
        int y = getScrollY();
        if (resource.isEndNotReached() && y + 2 * getHeight() >= textView.getHeight()) {
            load(ReadDirection.DIRECTION.END, 0);
        } else if (resource.isBeginNotReached() && y <= getHeight()) {
            load(ReadDirection.DIRECTION.BEGIN, 0);
        }
    }

    /**
     * Reports the bookmark state and the title of the paragraph on screen when they change.
     */
    private void reportPosition() {
        ArrayList<Object> data = getDivIdAndRelativeOffset(false);
        if (data.size() == 0) {
            return;
        }
        String id = (String) data.get(0);
        Long node = parseId(id);
        boolean visible = node != null && bookmarkIds.contains(node);
        if (visible != bookmarkVisible) {
            bookmarkVisible = visible;
            if (bookMarkUiUpdater != null) {
                bookMarkUiUpdater.bookMarkVisibility(visible);
            }
        }
        if (!id.equals(titleParagraph) && node != null && navigationHistoryUpdater != null) {
            titleParagraph = id;
            String title = null;
            try {
                DocumentState paragraphNode = DocumentManager.getInstance().loadByKey(node);
                title = paragraphNode == null ? null : paragraphNode.title();
            } catch (Throwable e) {
            }
            if (title != null) {
                navigationHistoryUpdater.changeTitle(title);
            }
        }
    }

    /**
     * entity://node, multy://id, external://doc:sub, or a web address.
     */
    private void followLink(String url) {
        if (state == STATE.LOADING || navigationHistoryUpdater == null || url == null) {
            return;
        }
        try {
            if (url.startsWith("entity://")) {
                long target = Long.parseLong(url.substring("entity://".length()).trim());
                navigationHistoryUpdater.addHistory(new DocumentState(Long.parseLong(fileName)),
                        new DocumentState(target));
            } else if (url.startsWith("multy://")) {
                long multyId = Long.parseLong(url.substring("multy://".length()).trim());
                List<DocumentState> links = DocumentManager.getInstance()
                        .multyForDoc(Long.parseLong(fileName) >> 32, multyId);
                if (links != null && links.size() > 0) {
                    navigationHistoryUpdater.showMultiUrl(links);
                }
            } else if (url.startsWith("external://")) {
                String data = url.substring("external://".length()).trim();
                navigationHistoryUpdater.goToUrl(DocumentView.getExternalUrl(DocumentView.parseUrlData(data, ":")));
            } else {
                navigationHistoryUpdater.goToUrl(url);
            }
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Text offset of the first-hit highlight inside the node's paragraph, else of its first
     * highlight, else -1.
     */
    private int hitOffset(String paragraph) {
        HtmlSpanner.IdSpan span = findParagraph(paragraph);
        if (span == null) {
            return -1;
        }
        int start = content.getSpanStart(span);
        int end = content.getSpanEnd(span);
        int first = -1;
        int any = -1;
        for (HighLightSpan hit : content.getSpans(start, end, HighLightSpan.class)) {
            int at = content.getSpanStart(hit);
            if (at < start || at >= end) {
                continue;
            }
            if (hit.isFirstToShow() && (first < 0 || at < first)) {
                first = at;
            }
            if (any < 0 || at < any) {
                any = at;
            }
        }
        return first >= 0 ? first : any;
    }

    /**
     * The paragraph with this id; failing that, the one with the smallest larger id of the same
     * document (a node without text of its own, such as the document root).
     */
    private HtmlSpanner.IdSpan findParagraph(String id) {
        if (id == null) {
            return null;
        }
        HtmlSpanner.IdSpan[] spans = content.getSpans(0, content.length(), HtmlSpanner.IdSpan.class);
        for (HtmlSpanner.IdSpan span : spans) {
            if (span.id.equals(id)) {
                return span;
            }
        }
        Long wanted = parseId(id);
        HtmlSpanner.IdSpan next = null;
        Long nextId = null;
        if (wanted != null) {
            for (HtmlSpanner.IdSpan span : spans) {
                Long spanId = parseId(span.id);
                if (spanId != null && spanId >> 32 == wanted >> 32 && spanId > wanted
                        && (nextId == null || spanId < nextId)) {
                    next = span;
                    nextId = spanId;
                }
            }
        }
        return next;
    }

    /**
     * The innermost paragraph holding the text offset; between paragraphs, the next one (or the
     * last one at the end).
     */
    private HtmlSpanner.IdSpan paragraphAt(int offset) {
        HtmlSpanner.IdSpan holding = null;
        HtmlSpanner.IdSpan next = null;
        HtmlSpanner.IdSpan last = null;
        int holdingStart = -1;
        int nextStart = Integer.MAX_VALUE;
        int lastStart = -1;
        for (HtmlSpanner.IdSpan span : content.getSpans(0, content.length(), HtmlSpanner.IdSpan.class)) {
            int start = content.getSpanStart(span);
            int end = content.getSpanEnd(span);
            if (start <= offset && offset < end && start > holdingStart) {
                holding = span;
                holdingStart = start;
            }
            if (start > offset && start < nextStart) {
                next = span;
                nextStart = start;
            }
            if (start > lastStart) {
                last = span;
                lastStart = start;
            }
        }
        return holding != null ? holding : next != null ? next : last;
    }

    private int paragraphTop(Layout layout, Object span) {
        return layout.getLineTop(layout.getLineForOffset(content.getSpanStart(span)));
    }

    private int paragraphBottom(Layout layout, Object span) {
        int end = Math.max(content.getSpanStart(span), content.getSpanEnd(span) - 1);
        return layout.getLineBottom(layout.getLineForOffset(end));
    }

    private int textTop() {
        return textView.getTop() + textView.getTotalPaddingTop();
    }

    private void markBookmarks() {
        removeSpans(content, BookmarkSpan.class);
        for (HtmlSpanner.IdSpan span : content.getSpans(0, content.length(), HtmlSpanner.IdSpan.class)) {
            Long id = parseId(span.id);
            if (id != null && bookmarkIds.contains(id)) {
                content.setSpan(new BookmarkSpan(), content.getSpanStart(span), content.getSpanEnd(span),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static boolean removeSpans(SpannableStringBuilder text, Class<?> type) {
        Object[] spans = text.getSpans(0, text.length(), type);
        for (Object span : spans) {
            text.removeSpan(span);
        }
        return spans.length > 0;
    }

    private static Long parseId(String id) {
        try {
            return Long.valueOf(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
