/*
 * One square friend-photo tile in a horizontal ruler. It is inflated from cell_friend_ruler, added
 * to the given panel and filled with the photo for a Facebook id. Its photo and X buttons report
 * back through FriendClickedListener with the index given at construction. removeFromSuperView
 * takes the tile back out of that panel.
 */
package com.lansavex.android.cells;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lansavex.android.R;
import com.lansavex.android.Splash;
import com.lansavex.android.utils.RoundedImageView;
import com.lansavex.android.utils.Utils;

public class FriendsRulerItem {
    /**
     * Callbacks for taps on the tile's photo and its X button, each given the tile's index.
     */
    public interface FriendClickedListener {
        void onClicked_Photo(int index);
        void onClicked_X(int index);
    }

    private Context mCtx = null;
    private View myView = null;
    private RoundedImageView img= null;
    private ImageView imgX = null;
    private Button btnX = null;
    private Button btnPhoto = null;

    /**
     * Set only in the constructor; nothing in this class updates it, so callbacks always report
     * the position the tile was created with.
     */
    private int mIndex;
    private FriendClickedListener mListener = null;

    public FriendsRulerItem(Context ctx, LinearLayout panelRuler, int width, int index, String facebookId, FriendClickedListener listener) {
        mCtx = ctx;
        mIndex = index;
        mListener = listener;

        LayoutInflater li = (LayoutInflater)mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myView = li.inflate(R.layout.cell_friend_ruler, null);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, width);

        // Every item but the first (index 0) gets the 8-unit left margin.
        if (index > 0)
            lp.setMargins(Splash.CalcReal(8), 0, 0, 0);

        myView.setLayoutParams(lp);

        img = (RoundedImageView)myView.findViewById(R.id.img);
        imgX = (ImageView)myView.findViewById(R.id.imgX);
        btnPhoto = (Button)myView.findViewById(R.id.btnPhoto);
        btnX = (Button)myView.findViewById(R.id.btnX);

        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, taps are ignored.
                if (mListener != null)
                    mListener.onClicked_Photo(mIndex);
            }
        });
        btnX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onClicked_X(mIndex);
            }
        });
        panelRuler.addView(myView);

        // The photo is requested after the tile has been added to the panel.
        Utils.SetFacebookImage(mCtx, img, facebookId);

    }

    /**
     * Removes the tile only from the panel that is passed, so the caller must pass the one it was
     * added to.
     */
    public void removeFromSuperView(LinearLayout panelRuler) {
        panelRuler.removeView(myView);
    }
}
