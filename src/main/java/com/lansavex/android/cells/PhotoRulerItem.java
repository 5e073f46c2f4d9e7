/*
 * Inflates a square photo cell of side w and appends it to a LinearLayout at construction.
 * setWithDelta later binds it to a delta: it shows the creator's picture, stores the cell's index
 * and listener, and reports that index when the cell's button is tapped. setHighlighted toggles a
 * white rounded background on the frame.
 */
package com.lansavex.android.cells;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lansavex.android.R;
import com.lansavex.android.objects.MemoDelta;
import com.lansavex.android.utils.RoundedImageView;
import com.lansavex.android.utils.Utils;

public class PhotoRulerItem {
    private Context          mCtx = null;

    private View             myView = null;
    private RoundedImageView img = null;
    private RelativeLayout   frm = null;
    private Button           btn = null;

    private int mIndex;

    private PhotoClickedListener mListener = null;

    public PhotoRulerItem(Context context,
                          LinearLayout ll,
                          int w) {
        mCtx = context;

        LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myView = inflater.inflate(R.layout.cell_photo_ruler, null);
        myView.setLayoutParams(new RelativeLayout.LayoutParams(w, w));

        frm = (RelativeLayout) myView.findViewById(R.id.frm);
        img = (RoundedImageView) myView.findViewById(R.id.img);
        btn = (Button) myView.findViewById(R.id.btn);

        ll.addView(myView);
    }

    /**
     * Does the same as the constructor, including adding the cell to ll.
     */
    public static PhotoRulerItem createButton(Context context, LinearLayout ll, int w) {
        return new PhotoRulerItem(context, ll, w);
    }

    public void removeFromSuperView(LinearLayout ll){
        ll.removeView(myView);
    }

    /**
     * Each call replaces the listener and index and clears the highlight; the image loads through
     * ctx rather than the context stored at construction.
     */
    public void setWithDelta(Context ctx,
                             MemoDelta delta,
                             int idx,
                             PhotoClickedListener listener)
    {
        mListener = listener;
        mIndex    = idx;

        setHighlighted(false);

        // set view photo
        Utils.SetFacebookImage(ctx, img, delta.creatorFBID);

        // set Button onClick
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // mIndex is read at tap time, so rebinding the cell changes the index it
                    // reports.
                    mListener.onClicked(mIndex);
                }
            }
        });
    }

    public void setHighlighted(boolean highlighted){
        // A resource ID of 0 removes the background.
        frm.setBackgroundResource(highlighted ? R.drawable.rounded_rect_white : 0);
    }

    public interface PhotoClickedListener {
        void onClicked(int idx);
    }
}
