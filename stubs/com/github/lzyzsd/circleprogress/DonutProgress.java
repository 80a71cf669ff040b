/*
 * Stand-in for the outside widget library com.github.lzyzsd.circleprogress, which no registry
 * serves: a small working replacement written from its caller in this project (DocStatusView).
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring: the finished arc runs clockwise from the starting degree over progress/100 of the
 * circle, the unfinished arc covers the rest, and the percent text may be drawn in the middle.
 */
public class DonutProgress extends View {

    private static final float MAX = 100f;

    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private float progress = 0;
    private int finishedStrokeColor = Color.rgb(66, 145, 241);
    private int unfinishedStrokeColor = Color.rgb(204, 204, 204);
    private float finishedStrokeWidth;
    private float unfinishedStrokeWidth;
    private boolean showText = true;
    private int startingDegree = 0;

    public DonutProgress(Context context, AttributeSet attrs) {
        // The attrs are only handed to View, so colours, widths or progress set as XML attributes
        // have no effect here, whereas the library reads its styled attributes from them.
        // Everything starts at the defaults and changes only through the setters.
        super(context, attrs);
        finishedStrokeWidth = Utils.dp2px(getResources(), 10);
        unfinishedStrokeWidth = finishedStrokeWidth;
        finishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.rgb(66, 145, 241));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finishedStrokeColor = color;
        invalidate();
    }

    public void setUnfinishedStrokeColor(int color) {
        unfinishedStrokeColor = color;
        invalidate();
    }

    public void setFinishedStrokeWidth(float width) {
        finishedStrokeWidth = width;
        invalidate();
    }

    public void setUnfinishedStrokeWidth(float width) {
        unfinishedStrokeWidth = width;
        invalidate();
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        invalidate();
    }

    public void setStartingDegree(int startingDegree) {
        this.startingDegree = startingDegree;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = Math.max(finishedStrokeWidth, unfinishedStrokeWidth) / 2;
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);

        float sweep = progress / MAX * 360f;
        finishedPaint.setColor(finishedStrokeColor);
        finishedPaint.setStrokeWidth(finishedStrokeWidth);
        unfinishedPaint.setColor(unfinishedStrokeColor);
        unfinishedPaint.setStrokeWidth(unfinishedStrokeWidth);
        canvas.drawArc(rect, startingDegree + sweep, 360f - sweep, false, unfinishedPaint);
        canvas.drawArc(rect, startingDegree, sweep, false, finishedPaint);

        if (showText) {
            String text = (int) progress + "%";
            textPaint.setTextSize(Math.min(getWidth(), getHeight()) / 4f);
            float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(text, getWidth() / 2f, y, textPaint);
        }
    }
}
