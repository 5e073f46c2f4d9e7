/*
 * Builds one square category tile, width by width, from cell_category inside a RelativeLayout bar,
 * and restyles it on demand from the MyApplication.mArrCategories entry at a given index. A
 * current tile gets its numbered coloured background, enabled image and category colour; any other
 * tile gets a gray background, disabled image and gray text. A "soon" badge follows the entry's
 * Status. Image, badge and text sizes scale from a 170-unit design height of imgBk, so that
 * scaling only happens once the tile has been laid out and has a height.
 */
package com.lansavex.android.cells;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansavex.android.MyApplication;
import com.lansavex.android.R;
import com.lansavex.android.utils.Utils;

import org.json.JSONObject;

/**
 * Not a View. It inflates one category tile and adds it to catBar when constructed.
 */
public class CategoryButton {
    private Context mCtx = null;

    private View myView = null;

    private ImageView imgBk = null;
    private RelativeLayout btnCat = null;
    private ImageView imgCat = null;
    private TextView lblCat = null;
    private ImageView imgSoon = null;

    public CategoryButton(Context ctx, RelativeLayout catBar, int width) {
        mCtx = ctx;

        LayoutInflater li = (LayoutInflater)mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myView = li.inflate(R.layout.cell_category, null);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width, width);

        myView.setLayoutParams(rlp);

        imgBk = (ImageView)myView.findViewById(R.id.imgBk);
        btnCat = (RelativeLayout)myView.findViewById(R.id.btnCat);
        imgCat = (ImageView)myView.findViewById(R.id.imgCat);
        lblCat = (TextView)myView.findViewById(R.id.lblCat);
        imgSoon = (ImageView)myView.findViewById(R.id.imgSoon);

        catBar.addView(myView);
    }

    /**
     * Only wraps the constructor; the tile is already added to catBar when this returns.
     */
    public static CategoryButton createButton(Context ctx, RelativeLayout catBar, int width) {
        return new CategoryButton(ctx, catBar, width);
    }

    public void UpdateCatButton(int index, int lastCat, int pendingCat) {
        // Indexed directly by index, so these six-entry tables cover tiles 0 to 5.
        int[] arrCatClrs = { 0xffcd4700, 0xffc90049, 0xff743eaf, 0xff0a61c1, 0xff207d35, 0xffc17f00};
        // Image sizes at the 170-unit design height of imgBk.
        int[] arrCatImgWidth = {77, 63, 63, 67, 70, 63};
        int[] arrCatImgHeight = {53, 67, 60, 63, 70, 60};

        int mySelectedCategory = lastCat;
        int iCatStatus;
        int iCatBkHeight = 0;
        int iAvailable = -1;
        int newCatWidth = 0;
        int newCatHeight = 0;

        boolean isCurrent = true;
        JSONObject cat;
        int clr;
        String strCatBk;
        String strCatName;
        String strCatImg;

        if (myView == null) {
            return;
        }

        // Indices past the list hide the tile's button, image, label and "soon" badge. imgBk is
        // left as it is.
        if (index >= MyApplication.mArrCategories.size()) {
            btnCat.setVisibility(View.INVISIBLE);
            imgCat.setVisibility(View.INVISIBLE);
            lblCat.setVisibility(View.INVISIBLE);
            imgSoon.setVisibility(View.INVISIBLE);
            return;
        }

        btnCat.setVisibility(View.VISIBLE);
        imgCat.setVisibility(View.VISIBLE);
        lblCat.setVisibility(View.VISIBLE);

        isCurrent = ((mySelectedCategory == index) || (mySelectedCategory == pendingCat));

        // Chooses the gray for a non-current tile: 0xff4a4a4a when the button is enabled, lighter
        // 0xff949494 when it is disabled.
        iAvailable = btnCat.isEnabled() ? 1 : 0;

        cat = MyApplication.mArrCategories.get(index);
        
        iCatStatus = Utils.GetIntFromDict(cat, "Status", -1);
        // A missing Status (default -1) or 1 hides the badge; any other value shows it.
        if (iCatStatus == -1 || iCatStatus == 1) {
            imgSoon.setVisibility(View.INVISIBLE);
        }
        else {
            imgSoon.setVisibility(View.VISIBLE);
        }

        if (isCurrent) {
            strCatBk = String.format("cat_tile_%d", index + 1); // "cat_tile_1"
            strCatImg = Utils.GetStringFromDict(cat, "EnabledImage");
            clr = arrCatClrs[index];
        }
        else {
            strCatBk = "cat_tile_gray";
            strCatImg = Utils.GetStringFromDict(cat, "DisabledImage");
            clr = (iAvailable != 0) ? 0xff4a4a4a : 0xff949494;
        }

        strCatName = Utils.GetStringFromDict(cat, "Name");

        lblCat.setText(strCatName);
        lblCat.setTextColor(clr);

        // getIdentifier takes a resource name without extension, and mipmap names are lower case,
        // hence the stripping here and toLowerCase below. getIdentifier returns 0 when no resource
        // matches.
        if (strCatImg.endsWith(".png")) {
            strCatImg = strCatImg.substring(0, strCatImg.length() - 4);
        }

        int iResID_Bk = mCtx.getResources().getIdentifier(strCatBk.toLowerCase(), "mipmap", "com.lansavex.android");
        int iResID_Image = mCtx.getResources().getIdentifier(strCatImg.toLowerCase(), "mipmap", "com.lansavex.android");

        btnCat.setBackgroundResource(iResID_Bk);
        imgCat.setBackgroundResource(iResID_Image);

        // Before layout these heights and widths are 0, and the scaling block is skipped.
        iCatBkHeight = imgBk.getHeight();
        newCatWidth = btnCat.getWidth();

        if (iCatBkHeight != 0)
        {
            // Integer scaling: with imgBk 340 px high, tile 0 gets a 77*340/170 = 154 by
            // 53*340/170 = 106 image, and the text becomes 13*340/170 = 26 dip.
            newCatWidth = arrCatImgWidth[index] * iCatBkHeight / 170;
            newCatHeight = arrCatImgHeight[index] * iCatBkHeight / 170;

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(newCatWidth, newCatHeight);
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            imgCat.setLayoutParams(rlp);

            newCatWidth = btnCat.getWidth();
            // The badge spans the button's width at a 94:74 aspect, for example 94 wide gives 74
            // high.
            rlp = new RelativeLayout.LayoutParams(newCatWidth, newCatWidth * 74 / 94);
            imgSoon.setLayoutParams(rlp);

            float fTextSize = 13.0f * iCatBkHeight / 170;

            lblCat.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fTextSize);
        }

    }
}
