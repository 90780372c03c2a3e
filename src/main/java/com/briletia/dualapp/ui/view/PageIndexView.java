/*
 * Draws one dot per page in a single row and highlights the dot at curPageIndex. Page count, dot
 * size, spacing and both colours come from XML attributes read once in the constructor. setPageCnt
 * requests a new layout because the measured size depends on the count, while setCurPageIndex only
 * redraws. With fewer than two pages nothing is drawn.
 */
package com.briletia.dualapp.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.briletia.base.R;

public class PageIndexView extends View {
    protected int pageCnt;
    protected int dotSize;
    protected int dotSpacing;
    protected int curPageIndex;
    protected final Paint normalPaint = new Paint();
    protected final Paint selectedPaint = new Paint();

    public PageIndexView(Context context) {
        this(context, null);
    }

    public PageIndexView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndexView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PageIndexView, defStyleAttr, 0);
        pageCnt = typedArray.getInt(R.styleable.PageIndexView_pageCount, 0);
        // The unselected colour defaults to fully transparent and the selected one to opaque
        // white, so without a normalColor attribute only the current dot is visible.
        int normalColor = typedArray.getColor(R.styleable.PageIndexView_normalColor, 0x00000000);
        normalPaint.setColor(normalColor);
        normalPaint.setAntiAlias(true);
        int selectedColor = typedArray.getColor(R.styleable.PageIndexView_selectedColor, 0xFFFFFFFF);
        selectedPaint.setColor(selectedColor);
        selectedPaint.setAntiAlias(true);
        // getDimension returns pixels as a float, which is truncated here to whole pixels.
        dotSize = (int) typedArray.getDimension(R.styleable.PageIndexView_dotSize, 0);
        dotSpacing = (int) typedArray.getDimension(R.styleable.PageIndexView_dotSpacing, 0);

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A single page or none shows no dots and takes no size. Example: 3 pages, dotSize 10,
        // dotSpacing 6 give 3*10 + 2*6 = 42 wide and 10 high.
        int w = (pageCnt > 1 ? pageCnt * dotSize + (pageCnt - 1) * dotSpacing : 0);
        int h = (pageCnt > 1 ? dotSize : 0);
        setMeasuredDimension(measureSize(w, widthMeasureSpec), measureSize(h, heightMeasureSpec));
    }

    /**
     * EXACTLY takes the parent's size, AT_MOST caps the wanted size at the parent's and
     * UNSPECIFIED keeps the wanted size. For example, wanted 42 under AT_MOST 30 gives 30.
     */
    public int measureSize(int size, int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(size, specSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                result = size;
                break;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCnt > 1) {
            for (int i = 0; i < pageCnt; ++i) {
                // An index outside 0 to pageCnt-1 leaves every dot in the normal paint.
                Paint paint = (i == curPageIndex ? selectedPaint: normalPaint);
                // Dot i is centred at x = i*(dotSize+dotSpacing) + dotSize/2 and y = dotSize/2,
                // with radius dotSize/2, in integer math. Size 10, spacing 6 and i 2 give x 37, y
                // 5 and radius 5.
                canvas.drawCircle((dotSize + dotSpacing) * i + dotSize / 2,
                        dotSize / 2,
                        dotSize / 2, paint);
            }
        }
    }


    public void setCurPageIndex(int i) {
        if (curPageIndex != i) {
            curPageIndex = i;
            invalidate();
        }
    }

    public void setPageCnt(int pageCnt) {
        if (pageCnt != this.pageCnt) {
            this.pageCnt = pageCnt;
            requestLayout();
            invalidate();
        }
    }

    public int getCurPageIndex() {
        return curPageIndex;
    }

    public int getPageCnt() {
        return pageCnt;
    }
}
