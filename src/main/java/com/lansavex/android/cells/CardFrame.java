/*
 * Draws a white card with its bottom-right corner cut off at 45 degrees, inset 20 px from every
 * edge of the view. The card is outlined in frColorCode with 5 px lines. A stepped drop shadow
 * follows: four black lines of falling alpha, each set further right and down, trace the right
 * edge, the cut and the bottom edge. frColorCode is read on every onDraw, so a new value shows on
 * the next redraw.
 */
package com.lansavex.android.cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class CardFrame extends View {
    /**
     * ARGB outline colour. The default opaque white matches the fill, so the outline cannot be
     * seen until another colour is set.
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

        // For a 400x300 view, r=380, cutX=330, t=20, b=280, cutY=230. t serves as both the left x
        // and the top y.
        int r = this.getWidth() - 20;
        // Cutting 50 px on both axes gives a 45-degree corner.
        int cutX = r - 50;
        int t = 20;
        int b = this.getHeight() - 20;
        int cutY = b - 50;

        // A new Paint uses fill style, so drawPath fills the polygon rather than stroking it.
        Paint p = new Paint();
        p.setColor(android.graphics.Color.WHITE);
        p.setAntiAlias(true);

        Path path = new Path();

        path.moveTo(t, t);
        path.lineTo(r, t);
        path.lineTo(r, cutY);
        path.lineTo(cutX, b);
        path.lineTo(t, b);
        path.lineTo(t, t);

        path.close();


        canvas.drawPath(path, p);

        Paint p2 = new Paint();
        p2.setColor(frColorCode);
        p2.setAntiAlias(true);
        // The 5 px stroke is centred on each edge, so the outline reaches 2.5 px outside the
        // filled card.
        p2.setStrokeWidth(5);
        
        canvas.drawLine(t, t, r, t, p2);
        canvas.drawLine(r, t, r, cutY, p2);
        canvas.drawLine(r, cutY, cutX, b, p2);
        canvas.drawLine(cutX, b, t, b, p2);
        canvas.drawLine(t, b, t, t, p2);



        // Shadow layers use alpha 0x30, 0x20, 0x10 and 0x05 at offsets 5, 10, 15 and 20 px; along
        // the cut the offsets are 2, 4, 6 and 9. In the 400x300 example the first layer's right
        // edge runs at x=385 from y=25 to 232, and the last layer sits at x=400 and y=300, centred
        // on the view's own edges.
        Paint p3 = new Paint();
        p3.setColor(0x30000000);
        p3.setAntiAlias(true);
        p3.setStrokeWidth(5);
        
        canvas.drawLine(r +5, t + 5, r +5, cutY + 2, p3);
        canvas.drawLine(r +5, cutY + 2, cutX + 2, b + 5, p3);
        canvas.drawLine(cutX + 2, b + 5, t + 5, b + 5, p3);

        p3.setColor(0x20000000);
        p3.setAntiAlias(true);
        p3.setStrokeWidth(5);
        
        canvas.drawLine(r +10, t + 10, r +10, cutY + 4, p3);
        canvas.drawLine(r +10, cutY + 4, cutX + 4, b + 10, p3);
        canvas.drawLine(cutX + 4, b + 10, t + 10, b + 10, p3);

        p3.setColor(0x10000000);
        p3.setAntiAlias(true);
        p3.setStrokeWidth(5);
        
        canvas.drawLine(r +15, t + 15, r + 15, cutY + 6, p3);
        canvas.drawLine(r +15, cutY + 6, cutX + 6, b + 15, p3);
        canvas.drawLine(cutX + 6, b + 15, t + 15, b + 15, p3);

        p3.setColor(0x05000000);
        p3.setAntiAlias(true);
        p3.setStrokeWidth(5);
        
        canvas.drawLine(r +20, t + 20, r + 20, cutY + 9, p3);
        canvas.drawLine(r + 20, cutY + 9, cutX + 9, b + 20, p3);
        canvas.drawLine(cutX + 9, b + 20, t + 20, b + 20, p3);
    }
}
