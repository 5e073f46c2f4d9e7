/*
 * Builds one memo card: it inflates the card layout, finds its subviews, sizes the main image from
 * the screen width and adds itself to the given RelativeLayout. Button taps go to private handlers
 * that either call the MemoCardClickedListener or fade a menu overlay in and out, with
 * mReportMenuOpen tracking whether it is open. After the first layout, a posted task works out a
 * rotation angle and pivot distance into static fields shared by every card and passes them to the
 * MemoCardMeasuredListener. setRotation reads the same statics to pivot the card, and
 * updateCardWithRec fills the card from one delta of a merged memo.
 */
package com.lansavex.android.cells;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.lansavex.android.DLog;
import com.lansavex.android.MyApplication;
import com.lansavex.android.R;
import com.lansavex.android.Splash;
import com.lansavex.android.objects.MemoDelta;
import com.lansavex.android.objects.MemoMergedItem;
import com.lansavex.android.utils.FontableButton;
import com.lansavex.android.utils.FontableTextView;
import com.lansavex.android.utils.RoundedImageView;
import com.lansavex.android.utils.Utils;

import org.json.JSONException;

public class MemoCard {
    private Context          mCtx = null;

    private View             myView = null;
    private ScrollView       scrollCard = null;
    private CardFrame        frm = null;
    private RoundedImageView img = null;
    private RoundedImageView imgCreator = null;
    private ImageView        imgPrivacy = null;

    private FontableTextView lblCreatorName = null;
    private FontableTextView lblUpdatedAt = null;
    private FontableTextView lblDescription = null;

    private FontableButton   btnEdit = null;
    private RelativeLayout   btnMenu = null;

    private RelativeLayout   vMenuAll = null;
    private RelativeLayout   btnMenuCancel = null;

    private MemoCardClickedListener mListener = null;

    /**
     * True while the menu overlay is shown or fading in; cancel taps check it before closing.
     */
    private boolean mReportMenuOpen = false;

    /**
     * Shared by all cards: set by the first measurement that finds mAngle or mViewZ at zero, then
     * reused by later cards.
     */
    private static int     mViewW = 0;
    private static int     mViewH = 0;
    private static double  mAngle = 0;
    private static int     mViewZ = 0;

    public MemoCard(Context context,
                    RelativeLayout ll,
                    MemoCardClickedListener listener,
                    MemoCardMeasuredListener measureListener) {
        mCtx = context;
        mListener = listener;

        LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's layout_ attributes are not applied; the view is
        // attached later by ll.addView.
        myView = inflater.inflate(R.layout.cell_card_view, null);

        frm = (CardFrame) myView.findViewById(R.id.frm);
        img = (RoundedImageView) myView.findViewById(R.id.img);
        scrollCard = (ScrollView) myView.findViewById(R.id.scrollCard);
        imgCreator = (RoundedImageView) myView.findViewById(R.id.imgCreator);
        imgPrivacy = (ImageView) myView.findViewById(R.id.imgPrivacy);
        lblCreatorName = (FontableTextView) myView.findViewById(R.id.lblCreatorName);
        lblUpdatedAt = (FontableTextView) myView.findViewById(R.id.lblUpdatedAt);
        lblDescription = (FontableTextView) myView.findViewById(R.id.lblDescription);
        btnEdit = (FontableButton) myView.findViewById(R.id.btnEdit);
        btnMenu = (RelativeLayout) myView.findViewById(R.id.btnMenu);
        vMenuAll = (RelativeLayout) myView.findViewById(R.id.vMenuAll);
        btnMenuCancel = (RelativeLayout) myView.findViewById(R.id.btnMenuCancel);

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.btnEditRecPressed();
                }
            }
        });

        // The menu handlers also require a listener, so with a null listener the menu can never be
        // opened or closed.
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    btnMenuPressed();
                }
            }
        });

        vMenuAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    btnMenuReportPressed();
                }
            }
        });

        btnMenuCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    btnMenuCancelPressed();
                }
            }
        });


        // A zero fade duration makes the scrollbar vanish at once instead of fading out.
        scrollCard.setScrollBarFadeDuration(0);

        // setup image
        DisplayMetrics metrics = mCtx.getResources().getDisplayMetrics();
        int width_px = metrics.widthPixels;

        // The image keeps a 308:200 aspect ratio inside equal side margins: if the screen is 1080
        // px wide and CalcReal(10) returns 30, the image is 1020 by 662 px (200 × 1020 / 308 ≈
        // 662.3, truncated by the int cast).
        int margin = Splash.CalcReal(10);
        float imageWidth = (float) (width_px - margin * 2);
        float imageHeight = 200.0f * imageWidth / 308.0f;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)imageWidth, (int)imageHeight);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.setMargins(margin, 0, margin, 0);
        img.setLayoutParams(params);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setAdjustViewBounds(true);

        ll.addView(myView);


        if (measureListener != null) {
            // Posting defers the measurement until the view has been laid out, so getWidth and
            // getHeight are no longer zero.
            myView.post(new Runnable() {
                public void run() {
                    // Skipped once both statics are nonzero, so later cards reuse the first card's
                    // numbers even if their own size differs.
                    if (mAngle == 0 || mViewZ == 0) {
                        int w = myView.getWidth();
                        int h = myView.getHeight();
                        int dx = Splash.CalcReal(10);
                        // The usable card area drops the side margins and a further 40 px in each
                        // direction.
                        mViewW = w - dx * 2 - 40;
                        mViewH = h - 40;

                        DLog.MyLogERR("dbg: ### calc vw=" + w + ", vh=" + h + ", dx=" + dx + ", mvw=" + mViewW + ", mvh=" + mViewH + " ###");
                        // With dx = 30 and mViewH = 960: atan(30 / 1920) ≈ 0.895°, doubled to
                        // 1.790°, plus 0.02 gives mAngle ≈ 1.810°.
                        double rx = (double) dx;
                        double rh = (double) mViewH;

                        // calc angle:
                        // tan(x) = rx / (rh * 2)
                        // --> getting degs (360 = 2*Pi)

                        mAngle = 0.02 + 2 * Math.toDegrees(Math.atan(rx / (rh * 2.0)));
                        DLog.MyLogERR("dbg: ### calc angle=" + mAngle + " ###");

                        // z = h * (w / x + 1)
                        mViewZ = mViewH * (mViewW / dx + 1);
                    }
                    // mViewZ uses integer division: with mViewW = 980 and dx = 30, 980 / 30 = 32,
                    // so mViewZ = 960 × 33 = 31680. The listener gets the cached values even when
                    // nothing was recomputed.
                    measureListener.onSizesMeasured(mViewZ, mAngle);
                }
            });
        }

        // The overlay starts hidden with no fade, leaving mReportMenuOpen false.
        TurnMenuOn(false, false);
    }

    public void setHidden(boolean bHide) {
        myView.setVisibility(bHide ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Pivots at the horizontal centre of the measured width and mViewZ px below the top, so the
     * card swings around a distant point below it; before measurement both are zero and it turns
     * about its top-left corner.
     */
    public void setRotation(float rot)
    {
        myView.setPivotX(mViewW / 2);
        myView.setPivotY(mViewZ);
        myView.setRotation(rot);
    }

    public boolean isScrollAtTop()
    {
        return (scrollCard.getScrollY() == 0);
    }

    public boolean isScrollAtBottom()
    {
        // canScrollVertically(1) is false when the content cannot move further down.
        return !scrollCard.canScrollVertically(1);
    }

    private void btnMenuPressed() {
        TurnMenuOn(true, true);
    }

    private void btnMenuCancelPressed() {
        // Closing is skipped when the menu is already shut, so no fade runs on a hidden overlay.
        if (mReportMenuOpen) {
            TurnMenuOn(false, true);
        }
    }

    private void btnMenuReportPressed() {
        // turn off (with animation)
        TurnMenuOn(false, true);

        // notify the listener
        if (mListener != null) {
            mListener.btnReportRecPressed();
        }
    }

    /**
     * The open flag is set at once, while the overlay's visibility changes only when the fade ends
     * or, without animation, immediately.
     */
    private void TurnMenuOn(boolean bOn, boolean bAnim)
    {
        mReportMenuOpen = bOn;

        if (bAnim) {
            float startA = 0.0f;
            float endA   = 1.0f;
            if (bOn) {
                startA = 0.0f;
                endA   = 1.0f;
            } else {
                startA = 1.0f;
                endA   = 0.0f;
            }

            // A final copy so the anonymous listener can compare each frame against the end value.
            final float endAlpha = endA;

            ValueAnimator animation = ValueAnimator.ofFloat(startA, endAlpha);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alpha = (float) animation.getAnimatedValue();
                    // Visibility is applied only on the frame whose value equals endAlpha; earlier
                    // frames change alpha alone.
                    if (alpha == endAlpha) {
                        vMenuAll.setAlpha(endAlpha);
                        vMenuAll.setVisibility(bOn ? View.VISIBLE : View.GONE);
                    } else {
                        vMenuAll.setAlpha(alpha);
                    }
                }
            });
            animation.setDuration(300); // in milliseconds
            animation.start();
        } else {
            // no animation
            vMenuAll.setVisibility(bOn ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * idx selects which delta of the merged memo is shown. Only delta 0 counts as the user's own,
     * and only then can the privacy icon appear; the edit button and menu button are never visible
     * together.
     */
    public void updateCardWithRec(MemoMergedItem xMemo, int idx)
    {
        int[] arrColors = {0xFFcd4700,
                0xFFc90049,
                0xFF743eaf,
                0xFF0a61c1,
                0xFF207d35,
                0xFFc17f00};
        // A null memo returns before any view is touched, so the card keeps whatever the previous
        // call showed.
        if (xMemo == null) return;

        MemoDelta xDelta = xMemo.arrDeltas.get(idx);

        boolean isMine = false;
        // The creator match ignores case.
        if (idx == 0 && xDelta.memoCreatorID.equalsIgnoreCase(MyApplication.mMyUser.fbID_X)) {
            isMine = true;
            imgPrivacy.setVisibility(xDelta.isPrivate ? View.VISIBLE : View.INVISIBLE);
        } else {
            imgPrivacy.setVisibility(View.INVISIBLE);
        }

        btnEdit.setVisibility(isMine ? View.VISIBLE : View.GONE);
        btnMenu.setVisibility(isMine ? View.GONE : View.VISIBLE);

        try {
            // The first category ID is parsed from its string form and mapped to an index into the
            // six frame colors.
            Integer catID = Integer.valueOf((String) xDelta.deltaArrCategoryIDs.get(0));
            Utils.GetCatNameForID(catID);
            int idxCode = Utils.GetCatIndexFromCode(catID);
            frm.frColorCode = arrColors[idxCode];

            frm.requestLayout();

            // set image on card
            String memo_id_xcreator = xDelta.deltaMemoID + "(" + xDelta.memoCreatorID + ")";
            Utils.ShowImage(mCtx, xDelta.image, img, memo_id_xcreator, 0);

            String strFacebookCreatorID = Utils.MemoCreatorID2FacebookID(xDelta.memoCreatorID);
            Utils.SetFacebookImage(mCtx, imgCreator, strFacebookCreatorID);
            String strCreatorName = Utils.FaceID2Name(strFacebookCreatorID);

            if (isMine) {
                strCreatorName += " (me)";
            }

            lblCreatorName.setText(strCreatorName);
            // A memo without a last-updated date shows no date.
            lblUpdatedAt.setText(xDelta.updatedAt != null ? Utils.DateToDisplayString(xDelta.updatedAt) : "");
            lblDescription.setText(xDelta.desc);

        } catch (JSONException e) {
        }

    }

    /**
     * Must be passed the same layout the card was added to in the constructor.
     */
    public void removeFromSuperView(RelativeLayout ll){
        ll.removeView(myView);
    }

    public interface MemoCardClickedListener {
        void btnEditRecPressed();
        void btnReportRecPressed();
    }

    public interface MemoCardMeasuredListener {
        /**
         * Receives mViewZ and mAngle as computed in the constructor's posted task.
         */
        void onSizesMeasured(int vz, double angle);
    }

}
