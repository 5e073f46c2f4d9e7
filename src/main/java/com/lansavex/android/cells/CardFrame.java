package com.lansavex.android.cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a white card inset 20 px, with its bottom-right corner cut by a 50 px diagonal. It is
 * outlined in frColorCode and has four fading shadow strokes toward the bottom right.
 */
public class CardFrame extends View {
    /**
     * The outline colour is read on every draw. A new value shows only after the view redraws.
     */
    public int frColorCode = 0xffffffff;

    public CardFrame(Context context) {
        super(context);
    }

    public CardFrame(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CardFrame(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // For a 400x300 view, r=380, l=330, t=20, b=280, t2=230. t serves as both the left x and
        // the top y.
        int r = this.getWidth() - 20;
        int l = r - 50;
        int t = 20;
        int b = this.getHeight() - 20;
        int t2 = b - 50;

        Paint p = new Paint();
        p.setColor(android.graphics.Color.WHITE);
        p.setAntiAlias(true);

        Path path = new Path();

        path.moveTo(t, t);
        path.lineTo(r, t);
        path.lineTo(r, t2);
        path.lineTo(l, b);
        path.lineTo(t, b);
        path.lineTo(t, t);

        path.close();


        canvas.drawPath(path, p);

        Paint p2 = new Paint();
        p2.setColor(frColorCode);
        p2.setAntiAlias(true);
        p2.setStrokeWidth(5);
        
        canvas.drawLine(t, t, r, t, p2);
        canvas.drawLine(r, t, r, t2, p2);
        canvas.drawLine(r, t2, l, b, p2);
        canvas.drawLine(l, b, t, b, p2);
        canvas.drawLine(t, b, t, t, p2);



        // Shadow layers step 5 px outward with alpha 0x30, 0x20, 0x10 and 0x05. The last layer
        // reaches r+20 and b+20, which are the view's right and bottom edges.
        Paint p3 = new Paint();
        p3.setColor(0x30000000);
        p3.setAntiAlias(true);
        p3.setStrokeWidth(5);
        
        canvas.drawLine(r +5, t + 5, r +5, t2 + 2, p3);
        canvas.drawLine(r +5, t2 + 2, l + 2, b + 5, p3);
        canvas.drawLine(l + 2, b + 5, t + 5, b + 5, p3);

        p3.setColor(0x20000000);
        p3.setAntiAlias(true);
        p3.setStrokeWidth(5);
        
        canvas.drawLine(r +10, t + 10, r +10, t2 + 4, p3);
        canvas.drawLine(r +10, t2 + 4, l + 4, b + 10, p3);
        canvas.drawLine(l + 4, b + 10, t + 10, b + 10, p3);

        p3.setColor(0x10000000);
        p3.setAntiAlias(true);
        p3.setStrokeWidth(5);
        
        canvas.drawLine(r +15, t + 15, r + 15, t2 + 6, p3);
        canvas.drawLine(r +15, t2 + 6, l + 6, b + 15, p3);
        canvas.drawLine(l + 6, b + 15, t + 15, b + 15, p3);

        p3.setColor(0x05000000);
        p3.setAntiAlias(true);
        p3.setStrokeWidth(5);
        
        canvas.drawLine(r +20, t + 20, r + 20, t2 + 9, p3);
        canvas.drawLine(r + 20, t2 + 9, l + 9, b + 20, p3);
        canvas.drawLine(l + 9, b + 20, t + 20, b + 20, p3);
    }
}
