/*
 * Draws one vertical line per nesting level, from level 0 up to the current level, and sizes the
 * view's width to fit them. Dimensions are read from resources once at construction, and setLevel
 * triggers a new layout because the width depends on the level.
 */
package app.rennevex.app_gain_city.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import app.rennevex.app_gain_city.R;

public class LevelView extends View {

    private Paint paint;
    private int level;
    private int padding;
    private int beamLineWidth;
    private int beamLineOffset;



    public LevelView(Context context) {
        super(context);
        init();
    }

    public LevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setLevel(int level) {
        this.level = level;
        requestLayout();
    }

    private void init() {
        padding = (int) getResources().getDimension(R.dimen.data_item_row_padding);
        beamLineWidth = (int) getResources().getDimension(R.dimen.level_beam_line_width);
        beamLineOffset = (int) getResources().getDimension(R.dimen.level_beam_line_offset);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(beamLineWidth);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Example: padding 8, line width 2, offset 4 and level 2 give 8 + 3 × 6 = 26; the height
        // is whatever the parent offers.
        int width = padding + ( (level + 1) * (beamLineWidth + beamLineOffset));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i <= level; i++) {
            float startX = padding + (beamLineWidth * i);
            // For i = 0 the offset term would be zero anyway; with the example values the lines
            // start at 8, 14 and 20, each inside the measured width, and a negative level draws
            // nothing.
            if (i >= 1) startX += (beamLineOffset * i);
            // This overrides the red set in init, since textColorResId returns the same colour for
            // every index.
            paint.setColor(colorForResId(textColorResId(i)));
            canvas.drawLine(startX, 0, startX, canvas.getHeight(), paint);
        }
    }

    private int colorForResId(int colorResId) {
        return ContextCompat.getColor(getContext(), colorResId);
    }

    private int textColorResId(int index) {
            return R.color.textColorPrimary;
    }
}
