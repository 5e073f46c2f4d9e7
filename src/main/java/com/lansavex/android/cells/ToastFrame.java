/*
 * Draws a card-like shape by hand: a filled five-sided frame in frColorCode whose lower-right
 * corner is cut diagonally, an outline stroke in the same color, and four offset lines in
 * increasingly transparent black that form a fading shadow along the right, diagonal and bottom
 * edges. Every size comes from the view's current width and height on each draw, so the shape
 * scales with the view.
 */
package com.lansavex.android.cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class ToastFrame extends View {
    /**
     * ARGB color used for both fill and outline; the default has alpha 0x7f, about half
     * transparent.
     */
    public  int frColorCode = 0x7fcaf6d3;

    public ToastFrame(Context context) {
        super(context);
    }

    public ToastFrame(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ToastFrame(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With a view 400 px wide, the frame's right edge sits at w = 380.
        int w     = getWidth() - 20;
        int h     = getHeight();
        // dx sets the cut on both axes, so the corner is trimmed at 45 degrees.
        int dx    = 50;
        int dh    = 20;
        // The frame ends 20 px left of the right edge and dh px above the bottom to leave room
        // for the shadow. With h = 300, the cut starts at 230 and the bottom edge sits at 280.
        int h0    = h - dh - dx;

        Paint paint = new Paint();
        paint.setColor(frColorCode);
        paint.setAntiAlias(true);

        Path path = new Path();
        // Vertices run (0,0), (w,0), (w,h0), (w-dx,h0+dx), (0,h0+dx), then back to the origin.
        path.moveTo(0, 0);
        path.lineTo(w , 0);
        path.lineTo(w , h0);
        path.lineTo(w-dx, h0+dx);
        path.lineTo(0 , h0+dx);
        path.lineTo(0 , 0);

        path.close();
        canvas.drawPath(path, paint);

        int stroke_width = 5;

        Paint paintLine = new Paint();
        paintLine.setColor(frColorCode);
        paintLine.setAntiAlias(true);

        // The 5 px outline is centred on the path edges, so half of it extends beyond the fill.
        paintLine.setStrokeWidth(stroke_width);
        canvas.drawLine(0, 0, w, 0, paintLine);
        canvas.drawLine(w, 0, w, h0, paintLine);
        canvas.drawLine(w, h0, w-dx, h0+dx, paintLine);
        canvas.drawLine(w-dx, h0+dx, 0, h0+dx, paintLine);
        canvas.drawLine(0, h0+dx, 0, 0, paintLine);

        paintLine = new Paint();
        // The shadow layers are offset by 5, 10, 15 and 20 px with alpha 0x30, 0x20, 0x10 and
        // 0x05. The outermost lines land at w + 20 and h0 + dx + 20 = h, the view's right and
        // bottom edges.
        paintLine.setColor(0x30000000);
        paintLine.setAntiAlias(true);

        paintLine.setStrokeWidth(stroke_width);
        // Each shadow layer traces only the right, diagonal and bottom edges, shifted right and
        // down; the top and left edges get no shadow.
        canvas.drawLine(w + 5, 5, w + 5, h0 + 2, paintLine);
        canvas.drawLine(w + 5, h0 + 2, w-dx+2, h0+dx+5, paintLine);
        canvas.drawLine(w-dx+2, h0+dx+5, 5, h0+dx+5, paintLine);

        paintLine = new Paint();
        paintLine.setColor(0x20000000);
        paintLine.setAntiAlias(true);

        paintLine.setStrokeWidth(stroke_width);
        canvas.drawLine(w + 10, 10, w + 10, h0 + 4, paintLine);
        canvas.drawLine(w + 10, h0 + 4, w-dx+4, h0+dx+10, paintLine);
        canvas.drawLine(w-dx+4, h0+dx+10, 10, h0+dx+10, paintLine);

        paintLine = new Paint();
        paintLine.setColor(0x10000000);
        paintLine.setAntiAlias(true);

        paintLine.setStrokeWidth(stroke_width);
        canvas.drawLine(w + 15, 15, w + 15, h0 + 6, paintLine);
        canvas.drawLine(w + 15, h0 + 6, w-dx+6, h0+dx+15, paintLine);
        canvas.drawLine(w-dx+6, h0+dx+15, 15, h0+dx+15, paintLine);

        paintLine = new Paint();
        paintLine.setColor(0x05000000);
        paintLine.setAntiAlias(true);

        paintLine.setStrokeWidth(stroke_width);
        canvas.drawLine(w + 20, 20, w + 20, h0 + 9, paintLine);
        canvas.drawLine(w + 20, h0 + 9, w-dx+9, h0+dx+20, paintLine);
        canvas.drawLine(w-dx+9, h0+dx+20, 20, h0+dx+20, paintLine);

    }
}
