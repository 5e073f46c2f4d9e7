/*
 * Shows one merged memo for a business: its name, address, phone and website, its category labels,
 * a fanned carousel of five cards and a scrolling strip with one thumbnail per delta in the memo.
 * InitShowMemoFromMainScreen must run before the activity starts, because onCreate reads the memo
 * and flags it leaves in static fields. The selected delta index drives the screen: swipes,
 * thumbnail taps, nextCardPressed and prevCardPressed move it one delta per animation step, and
 * ReshuffleCards then refills the cards, category labels and star button for the new index.
 * notifyMemoChanged and notifyMemoDuplicated patch both the local copy and the matching entry in
 * MyApplication.mArrMergedMemos, and the flags they set decide, on the next resume, what value is
 * passed to Main.setHowToHandleListOnReturn.
 */
package com.lansavex.android;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lansavex.android.cells.ActIndCell;
import com.lansavex.android.cells.MemoCard;
import com.lansavex.android.cells.PhotoRulerItem;
import com.lansavex.android.location.GPSManager;
import com.lansavex.android.networking.Audit;
import com.lansavex.android.networking.Cloud;
import com.lansavex.android.objects.MemoDelta;
import com.lansavex.android.objects.MemoItem;
import com.lansavex.android.objects.MemoMergedItem;
import com.lansavex.android.utils.FontableTextView;
import com.lansavex.android.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowMemo extends MyActivity
{
    private LinearLayout _linInMyMemos;
    /**
     * Six category labels, filled in order by UpdateCats.
     */
    private FontableTextView _lblCat1;
    private FontableTextView _lblCat2;
    private FontableTextView _lblCat3;
    private FontableTextView _lblCat4;
    private FontableTextView _lblCat5;
    private FontableTextView _lblCat6;
    private ActIndCell _actInd;

    /**
     * Static so InitShowMemoFromMainScreen can set them before any instance exists; every instance
     * shares them, so they hold the values from the last call.
     */
    private static Main _mMainScreenVC;
    private static MemoMergedItem _mMemo;
    private static boolean _mMemoWasChanged;
    private static boolean _mMemoWasDeleted;
    /**
     * Index into both _mMemo.arrDeltas and _mThumbnails; the middle card of the carousel shows
     * this delta.
     */
    private int _mSelectedCreator = 0;
    private boolean _mShowInMyMemos = false;
    /**
     * Target index of a multi-step animation, or -1 when idle; each step moves _mSelectedCreator
     * one place toward it.
     */
    private int _mCreatorToSelect = -1;
    /**
     * Milliseconds per single-step card animation. The direction is +1, -1, or 0 when idle.
     */
    private int _mAnimationInterval = 0;
    private int _mAnimationDirection = 0;
    /**
     * Last animator started; StartAnimatingCard checks it so steps never overlap.
     */
    private ValueAnimator _mCardAnimator = null;
    private ArrayList<PhotoRulerItem> _mThumbnails = new ArrayList<PhotoRulerItem>();

    /**
     * Holds five cards after LayoutCarousel; SpreadCards and ReshuffleCards index 0 to 4.
     */
    private ArrayList<MemoCard> _mCards = new ArrayList<MemoCard>();
    private RelativeLayout _viewTinder;
    /**
     * Set from the fifth card's onSizesMeasured callback; mAngle is the rotation step between
     * neighbouring cards in the fan.
     */
    private static int mViewZ;
    private static double mAngle;

    private Button _btnCancel;
    private ImageView _imgStar;
    private RelativeLayout _btnStar;

    private FontableTextView _lblName;
    private FontableTextView _lblAddress;
    private FontableTextView _lblPhone;
    private FontableTextView _lblWebsite;

    private ImageView _imgGoCall;
    private FontableTextView _lblGoCall;
    private RelativeLayout _btnGoCall;

    private ImageView _imgGoWebsite;
    private FontableTextView _lblGoWebsite;
    private RelativeLayout _btnGoWebsite;

    private ImageView _imgGoDirections;
    private FontableTextView _lblGoDirections;
    private RelativeLayout _btnGoDirections;

    private HorizontalScrollView _myScroll;
    private LinearLayout _linScroll;
    private LinearLayout _linThumbs;

    /**
     * Request codes handed to child screens, alerts and GPS helpers so onActivityResult and
     * onRequestPermissionsResult can tell the replies apart.
     */
    private static final int POPUP_REQUEST_STAR = 103;
    private static final int POPUP_REQUEST_EDIT = 104;
    private static final int POPUP_DO_NOTHING = 1;
    private static final int POPUP_REQUEST_WHY_REPORT = 102;
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 996;
    private static final int POPUP_REQUEST_GPS_ENABLE = 998;
    private static final int POPUP_REQUEST_EXPLAIN_GPS_PERMISSIONS = 999;

    private GestureDetector gestureDetector;
    /**
     * Fling thresholds used by SwipeDetector: distances in pixels, velocity in pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Both flags are reset here so the edit state of a previously shown memo does not carry over
     * to this one.
     */
    public static void InitShowMemoFromMainScreen(Main aMainVC, MemoMergedItem aMemo)
    {
        _mMainScreenVC = aMainVC;
        _mMemoWasChanged = false;
        _mMemoWasDeleted = false;
        _mMemo = aMemo.copy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_memo);

        // LayoutElements must come first: it looks up _viewTinder and _myScroll, which
        // LayoutCarousel uses, and builds the thumbnails that selectThumbnail(0) highlights.
        LayoutElements();
        LayoutCarousel();

        // Swipes are caught in dispatchTouchEvent, before any child view gets the event.
        gestureDetector = new GestureDetector(new SwipeDetector());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, including the return from AddMemo, so changes reported while that
        // screen was open are acted on here.
        viewDidAppear();
    }

    private void viewDidAppear()
    {
        // The time and memo code are marked again on every resume; btnCancelPressed later reads
        // them back through timePassed and fetchMemoCode.
        Audit.AuditReportOpenScreen(ShowMemo.this, "Show Memo Screen");
        Audit.markTime();
        Audit.markMemoCode(_mMemo.mergedMemoID);
        
        // Set only by notifyMemoChanged when the last delta was removed; nothing is left to show,
        // so the view is reported and the screen closes itself.
        if (_mMemoWasDeleted)
        {
            // Main receives 3 after a deletion, 1 after a change and 0 otherwise; the value is
            // rewritten on each resume, so the latest state wins.
            Main.setHowToHandleListOnReturn(3);
            Audit.AuditReportMemoAction(ShowMemo.this, "View Memo", Audit.fetchMemoCode(), Audit.timePassed());
            setResult(RESULT_CANCELED);
            finish();
        }
        else if (_mMemoWasChanged)
        {
            Main.setHowToHandleListOnReturn(1);
        }
        else
        {
            Main.setHowToHandleListOnReturn(0);
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // UI
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void LayoutElements()
    {
        _btnCancel = (Button)findViewById(R.id.btnCancel);
        _btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCancelPressed();
            }
        });

        _imgStar = (ImageView)findViewById(R.id.imgStar);
        _btnStar = (RelativeLayout)findViewById(R.id.btnStar);
        _btnStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnStarPressed();
            }
        });

        _linInMyMemos = (LinearLayout)findViewById(R.id.linInMyMemos);
        _actInd = (ActIndCell)findViewById(R.id.actInd);

        _lblCat1 = (FontableTextView)findViewById(R.id.lblCat1);
        _lblCat2 = (FontableTextView)findViewById(R.id.lblCat2);
        _lblCat3 = (FontableTextView)findViewById(R.id.lblCat3);
        _lblCat4 = (FontableTextView)findViewById(R.id.lblCat4);
        _lblCat5 = (FontableTextView)findViewById(R.id.lblCat5);
        _lblCat6 = (FontableTextView)findViewById(R.id.lblCat6);
        // Filled from delta 0 here, before the carousel exists; ReshuffleCards refreshes the
        // labels for later selections.
        UpdateCats(_mMemo, 0);

        _lblName = (FontableTextView)findViewById(R.id.lblName);
        _lblAddress = (FontableTextView)findViewById(R.id.lblAddress);
        _lblPhone = (FontableTextView)findViewById(R.id.lblPhone);
        _lblWebsite = (FontableTextView)findViewById(R.id.lblWebsite);

        String aBusinessName = "";
        if (_mMemo != null)
        {
            aBusinessName = _mMemo.businessName;
        }
        _lblName.setText(aBusinessName);
        _lblAddress.setText(_mMemo.businessFullAddress);
        _lblPhone.setText(_mMemo.businessPhone);
        _lblWebsite.setText(_mMemo.businessWebsite);

        _imgGoCall = (ImageView)findViewById(R.id.imgGoCall);
        _lblGoCall = (FontableTextView)findViewById(R.id.lblGoCall);
        _btnGoCall = (RelativeLayout)findViewById(R.id.btnGoCall);
        _btnGoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnGoCallPressed();
            }
        });

        _imgGoWebsite = (ImageView)findViewById(R.id.imgGoWebsite);
        _lblGoWebsite = (FontableTextView)findViewById(R.id.lblGoWebsite);
        _btnGoWebsite = (RelativeLayout)findViewById(R.id.btnGoWebsite);
        _btnGoWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnGoWebsitePressed();
            }
        });

        _imgGoDirections = (ImageView)findViewById(R.id.imgGoDirections);
        _lblGoDirections = (FontableTextView)findViewById(R.id.lblGoDirections);
        _btnGoDirections = (RelativeLayout)findViewById(R.id.btnGoDirections);
        _btnGoDirections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnGoDirectionsPressed();
            }
        });

        // Empty phone or website fields are only dimmed to 0.3 alpha; the buttons stay clickable,
        // and their handlers return early on an empty string.
        float aCallAlpha = 0.3f;
        float aWebsiteAlpha = 0.3f;
        if (_mMemo.businessPhone.length() > 0) { aCallAlpha = 1.0f; }
        if (_mMemo.businessWebsite.length() > 0) { aWebsiteAlpha = 1.0f; }
        _imgGoCall.setAlpha(aCallAlpha);
        _lblGoCall.setAlpha(aCallAlpha);
        _imgGoWebsite.setAlpha(aWebsiteAlpha);
        _lblGoWebsite.setAlpha(aWebsiteAlpha);

        _viewTinder = (RelativeLayout)findViewById(R.id.viewTinder);
        _myScroll = (HorizontalScrollView)findViewById(R.id.myScroll);
        // Returning true keeps the scroll view from acting on the touches it handles, so the strip
        // moves only through the scrollTo calls in selectThumbnail.
        _myScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        _linScroll = (LinearLayout)findViewById(R.id.linScroll);
        _linThumbs = (LinearLayout)findViewById(R.id.linThumbs);
        // The indicator starts off; TurnActIndOn shows it only while a report request is pending.
        _actInd.TurnActIndOff();
        // The ruler must exist before selectThumbnail(0), which reads _mThumbnails.get(0).
        FillRuler();
        selectThumbnail(0, false);
    }

    private void UpdateCats(MemoMergedItem aMemo, int aSelectedDeltaIndex)
    {
        _lblCat1.setVisibility(View.GONE);
        _lblCat2.setVisibility(View.GONE);
        _lblCat3.setVisibility(View.GONE);
        _lblCat4.setVisibility(View.GONE);
        _lblCat5.setVisibility(View.GONE);
        _lblCat6.setVisibility(View.GONE);
        // All six labels are hidden first. The count and the names come from the selected delta's
        // categories, and at most six are shown.
        if ((aMemo == null) || (aMemo.arrDeltas == null) || (aMemo.arrDeltas.size() == 0)) { return; }
        // For example, a delta with 8 categories shows labels 1 to 6, and a delta with 0
        // categories leaves all six hidden.
        int aCount = aMemo.arrDeltas.get(aSelectedDeltaIndex).deltaArrCategoryIDs.length();
        if (aCount > 0) { UpdateSingleCat(aMemo, 0, _lblCat1); }
        if (1 < aCount) { UpdateSingleCat(aMemo, 1, _lblCat2); }
        if (2 < aCount) { UpdateSingleCat(aMemo, 2, _lblCat3); }
        if (3 < aCount) { UpdateSingleCat(aMemo, 3, _lblCat4); }
        if (4 < aCount) { UpdateSingleCat(aMemo, 4, _lblCat5); }
        if (5 < aCount) { UpdateSingleCat(aMemo, 5, _lblCat6); }
    }

    private void UpdateSingleCat(MemoMergedItem aMemo, int aIndex, FontableTextView aLbl)
    {
        aLbl.setVisibility(View.VISIBLE);

        try
        {
            // The category code is read from delta _mSelectedCreator, stored as a string in the
            // JSON array and parsed to an Integer.
            Integer aCatCode = Integer.valueOf(aMemo.arrDeltas.get(_mSelectedCreator).deltaArrCategoryIDs.getString(aIndex));
            String catName = Utils.GetCatNameForID(aCatCode);
            int catIndex = Utils.GetCatIndexFromCode(aCatCode);
            // Two spaces on each side pad the name inside its frame drawable.
            aLbl.setText("  " + catName + "  ");

            int[] aColors = {0xffcd4700, 0xffc90049, 0xff743eaf, 0xff0a61c1, 0xff207d35, 0xffc17f00};
            // catIndex selects both a text color and a frame from these six-entry tables, so it
            // must be 0 to 5 or the array access throws.
            aLbl.setTextColor(aColors[catIndex]);

            int[] aFrames = {R.drawable.category_label_frame_1,
                            R.drawable.category_label_frame_2,
                            R.drawable.category_label_frame_3,
                            R.drawable.category_label_frame_4,
                            R.drawable.category_label_frame_5,
                            R.drawable.category_label_frame_6};
            aLbl.setBackgroundResource(aFrames[catIndex]);
        }
        catch (JSONException e)
        {

        }
    }

    public void nextCardPressed()
    {
        // Nothing happens at the last delta: with 3 deltas and index 2 selected, 2 >= 2 returns.
        // One step gets the full 300 ms.
        if (_mSelectedCreator >= _mMemo.arrDeltas.size() - 1) { return; }
        _mCreatorToSelect = _mSelectedCreator + 1;
        _mAnimationDirection = 1;
        _mAnimationInterval = 300;
        StartAnimatingCard();
    }

    public void prevCardPressed()
    {
        // Nothing happens at the first delta; one backward step also takes 300 ms.
        if (_mSelectedCreator == 0) { return; }
        _mCreatorToSelect = _mSelectedCreator - 1;
        _mAnimationDirection = -1;
        _mAnimationInterval = 300;
        StartAnimatingCard();
    }

    private void LayoutCarousel()
    {
        // Also called after a delete or a duplicate, so the old cards are detached from
        // _viewTinder before new ones are made.
        int aCount = _mCards.size();
        for (int i = 0; i < aCount; i++)
        {
            MemoCard aMemoCard = _mCards.get(i);
            aMemoCard.removeFromSuperView(_viewTinder);
        }
        _mCards.clear();

        // With a single delta there is nothing to choose between, so the thumbnail strip is
        // hidden.
        if (_mMemo.arrDeltas.size() == 1) { _myScroll.setVisibility(View.GONE); }
        else { _myScroll.setVisibility(View.VISIBLE); }

        // Four cards without a measure listener plus one with it make five, matching the 0 to 4
        // indexing in SpreadCards and ReshuffleCards. All start hidden until SpreadCards shows
        // them.
        for (int i = 0; i < 4; i++)
        {
            MemoCard aMemoCard = new MemoCard(ShowMemo.this, _viewTinder, mMemoCardListener, null);
            aMemoCard.setHidden(true);
            _mCards.add(aMemoCard);
        }
        // Only once this card knows its size are the depth and step angle available, so the first
        // SpreadCards and ReshuffleCards pair runs from this callback. Until then mAngle keeps its
        // static value, which is 0 on first use.
        MemoCard aMemoCard = new MemoCard(ShowMemo.this, _viewTinder, mMemoCardListener, new MemoCard.MemoCardMeasuredListener() {
            @Override
            public void onSizesMeasured(int aViewZ, double aAngle) {
                mViewZ = aViewZ;
                mAngle = aAngle;
                SpreadCards(0, 0);
                ReshuffleCards();
            }
        });
        aMemoCard.setHidden(true);
        _mCards.add(aMemoCard);
    }

    private void FillRuler()
    {
        // Rebuilt after a delete or a duplicate, so the old thumbnails are detached first.
        int aCount = _mThumbnails.size();
        for (int i = 0; i < aCount; i++)
        {
            PhotoRulerItem aItem = _mThumbnails.get(i);
            aItem.removeFromSuperView(_linThumbs);
        }
        _mThumbnails.clear();

        aCount = _mMemo.arrDeltas.size();
        int aScreenWidth = getResources().getDisplayMetrics().widthPixels;
        final int aWidth = Splash.CalcReal(58);
        int aHalfButtonWidth = aWidth / 2;
        int aHalfScreenWidth = aScreenWidth / 2;
        // Example with a 1080 px screen and a thumbnail width of 150: 540 - 75 = 465 px of left
        // offset puts the first thumbnail at the screen centre.
        int aLeftOffset = aHalfScreenWidth - aHalfButtonWidth;
        int aRealWidth = aLeftOffset + aCount * aWidth;
        // Continuing the example with 3 deltas: 465 + 450 = 915 is narrower than 1080, so the
        // width becomes 1080 + 450 = 1530, which leaves enough scroll range to centre the last
        // thumbnail.
        if (aRealWidth < aScreenWidth) { aRealWidth = aScreenWidth + aCount * aWidth; }
        LinearLayout.LayoutParams aLayParams = new LinearLayout.LayoutParams(aRealWidth, aWidth);
        _linThumbs.setLayoutParams(aLayParams);
        // The left spacer gets width aLeftOffset; scrolling by index times the thumbnail width
        // then moves exactly one thumbnail per step.
        aLayParams = new LinearLayout.LayoutParams(aLeftOffset, aWidth);
        View aCell = findViewById(R.id.vLeftSpacer);
        aCell.setLayoutParams(aLayParams);
        _linScroll.requestLayout();
        _myScroll.requestLayout();

        for (int i = 0; i < aCount; i++)
        {
            PhotoRulerItem aItem = PhotoRulerItem.createButton(ShowMemo.this, _linThumbs, Splash.CalcReal(58));
            aItem.setWithDelta(ShowMemo.this, _mMemo.arrDeltas.get(i), i, new PhotoRulerItem.PhotoClickedListener() {
                @Override
                public void onClicked(int anIndex) {
                    // Tapping the thumbnail that is already selected does nothing.
                    if (_mSelectedCreator != anIndex)
                    {
                        if (anIndex > _mSelectedCreator)
                        {
                            _mCreatorToSelect = anIndex;
                            _mAnimationDirection = 1;
                            // The 300 ms is split over the steps: a tap on index 3 while 0 is
                            // selected gives 100 ms per step over three steps, so a long jump
                            // takes about as long as a single step.
                            _mAnimationInterval = 300 / (anIndex - _mSelectedCreator);
                        }
                        else
                        {
                            _mCreatorToSelect = anIndex;
                            _mAnimationDirection = -1;
                            // Backward jumps work the same way: a tap on index 1 while 4 is
                            // selected gives 100 ms per step and direction -1.
                            _mAnimationInterval = 300 / (_mSelectedCreator - anIndex);
                        }
                        StartAnimatingCard();
                    }
                }
            });

            _mThumbnails.add(aItem);
        }
    }

    private void StartAnimatingCard()
    {
        // A step still running goes on to the new target when it ends, so only one animator runs.
        if ((_mCardAnimator != null) && _mCardAnimator.isRunning()) { return; }
        AnimateCardsWithDirection(_mAnimationDirection, _mAnimationInterval);
    }

    private void ContinueAnimatingCardIfNeeded()
    {
        if (_mCreatorToSelect != _mSelectedCreator)
        {
            // Each finished step lands here and starts the next one until the target is reached;
            // the fields are then reset to their idle values so the next tap or swipe starts
            // fresh.
            AnimateCardsWithDirection(_mAnimationDirection, _mAnimationInterval);
        }
        else
        {
            _mCreatorToSelect = -1;
            _mAnimationDirection = 0;
            _mAnimationInterval = 0;
        }
    }

    private void AnimateCardsWithDirection(final int aDirection, final int aDuration)
    {
        // The index changes at the start of the step, so the thumbnail and any reader of
        // _mSelectedCreator already see the new delta while the cards are still turning.
        deselectThumbnail(_mSelectedCreator);
        _mSelectedCreator += aDirection;
        // The thumbnail scroll is a separate 300 ms animation and does not follow aDuration.
        selectThumbnail(_mSelectedCreator, true);

        final ValueAnimator aAnimator = ValueAnimator.ofFloat(0f, 1f);
        aAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float aProgress = (float)animation.getAnimatedValue();
                if (aProgress == 1.0f)
                {
                    // At the end the fan snaps back to its rest angles and ReshuffleCards fills
                    // every card one delta over, which reads as a one-slot rotation; then the next
                    // step, if any, begins.
                    SpreadCards(0, 0);
                    ReshuffleCards();
                    ContinueAnimatingCardIfNeeded();
                }
                else
                {
                    // Example with direction +1 and mAngle 10: at progress 0.5 the offset is -5,
                    // so the centre card tilts from 0 to -5 and the next card from 10 to 5,
                    // partway into the slot on its left.
                    SpreadCards(0, -aDirection * aProgress * mAngle);
                }
            }
        });
        aAnimator.setDuration(aDuration);
        _mCardAnimator = aAnimator;
        aAnimator.start();
    }

    private void SpreadCards(int aTopOffset, double aRotOffset)
    {
        for (int i = 0; i < 5; i++)
        {
            MemoCard aCard = _mCards.get(i);
            // The card at index 2 is the centre: with mAngle 8 the cards rest at -16, -8, 0, 8 and
            // 16. Every call here passes 0 for aTopOffset.
            double aRotation = (double)(i - 2 + aTopOffset) * mAngle;
            aRotation = aRotation + aRotOffset;
            // Every card is unhidden here; ReshuffleCards, which runs after this at rest, hides
            // the cards that have no delta.
            aCard.setHidden(false);
            aCard.setRotation((float)aRotation);
        }
    }

    private void selectThumbnail(final int anIndex, boolean anAnimated)
    {
        final int oldX = _myScroll.getScrollX();
        // Example with a thumbnail width of 150: selecting index 2 scrolls to x = 300.
        final int newX = Splash.CalcReal(58) * anIndex;

        if (anAnimated)
        {
            Animation aScrollAnimation = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    int aDiff = (newX - oldX);
                    // The int cast truncates partial steps (a distance of 301 at t = 0.5 gives
                    // 150), so the last frame scrolls to newX directly to land exactly.
                    int aStepDiff = (int)((float)aDiff * interpolatedTime);
                    int aTarget = oldX + aStepDiff;
                    if (interpolatedTime == 1.0f)
                    {
                        _myScroll.scrollTo(newX, 0);
                        _myScroll.requestLayout();
                    }
                    else
                    {
                        _myScroll.scrollTo(aTarget, 0);
                        _myScroll.requestLayout();
                    }

                    if (interpolatedTime == 1.0f)
                    {
                        // The new thumbnail is highlighted only when the scroll finishes; the old
                        // one was already cleared by deselectThumbnail.
                        _mThumbnails.get(anIndex).setHighlighted(true);
                    }
                }

                @Override
                public boolean willChangeBounds()
                {
                    return true;
                }
            };
            aScrollAnimation.setDuration(300);
            _myScroll.startAnimation(aScrollAnimation);
        }
        else
        {
            // The unanimated path is used at startup and after the ruler is rebuilt.
            _myScroll.scrollTo(newX, 0);
            _mThumbnails.get(anIndex).setHighlighted(true);
        }
    }

    private void deselectThumbnail(int anIndex)
    {
        _mThumbnails.get(anIndex).setHighlighted(false);
    }

    private void ReshuffleCards()
    {
        for (int i = 0; i < 5; i++)
        {
            MemoCard aCard = _mCards.get(i);
            // Card i shows delta selected - 2 + i: with index 0 selected, cards 0 and 1 are hidden
            // and cards 2 to 4 show deltas 0 to 2 when they exist.
            int aCreatorIndex = _mSelectedCreator - 2 + i;
            if ((aCreatorIndex < 0) || (aCreatorIndex >= _mMemo.arrDeltas.size()))
            {
                aCard.setHidden(true);
            }
            else
            {
                aCard.updateCardWithRec(_mMemo, aCreatorIndex);
                aCard.setHidden(false);
            }
        }

        // The category labels follow the delta now in the centre.
        UpdateCats(_mMemo, _mSelectedCreator);

        if (_mMemo.arrDeltas.size() > 0)
        {
            // The star is hidden when delta 0 or the selected delta belongs to the current user,
            // with memoCreatorID compared to fbID_X ignoring case. With no deltas the star's
            // visibility is left as it was.
            if (_mMemo.arrDeltas.get(0).memoCreatorID.equalsIgnoreCase(MyApplication.mMyUser.fbID_X))
            {
                _btnStar.setVisibility(View.GONE);
            }
            else
            {
                if (_mMemo.arrDeltas.size() > _mSelectedCreator)
                {
                    if (_mMemo.arrDeltas.get(_mSelectedCreator).memoCreatorID.equalsIgnoreCase(MyApplication.mMyUser.fbID_X))
                    {
                        _btnStar.setVisibility(View.GONE);
                    }
                    else
                    {
                        _btnStar.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    _btnStar.setVisibility(View.GONE);
                }
            }
        }
        // Every reshuffle hides this label, except the first one after notifyMemoDuplicated.
        _linInMyMemos.setVisibility(_mShowInMyMemos ? View.VISIBLE : View.GONE);
        _mShowInMyMemos = false;
    }

    /**
     * Forwards the report and edit buttons of every card to this screen's handlers.
     */
    private MemoCard.MemoCardClickedListener mMemoCardListener = new MemoCard.MemoCardClickedListener()
    {
        @Override
        public void btnReportRecPressed()
        {
            btnReportMemoPressed();
        }

        @Override
        public void btnEditRecPressed()
        {
            btnEditMemoPressed();
        }
    };

    private void btnStarPressed()
    {
        Intent aIntent = new Intent(ShowMemo.this, AddMemo.class);
        // The star flow passes the selected delta index and true, while editing passes index 0 and
        // false.
        AddMemo.InitAddMemoFromShowMemoScreen(ShowMemo.this, _mMainScreenVC, ShowMemo.this, _mMemo, _mSelectedCreator, true);
        startActivityForResult(aIntent, POPUP_REQUEST_STAR);
    }

    private void btnEditMemoPressed()
    {
        Intent aIntent = new Intent(ShowMemo.this, AddMemo.class);
        AddMemo.InitAddMemoFromShowMemoScreen(ShowMemo.this, _mMainScreenVC, ShowMemo.this, _mMemo, 0, false);
        startActivityForResult(aIntent, POPUP_REQUEST_EDIT);
    }

    private void btnReportMemoPressed()
    {
        // The entered text comes back in onActivityResult under POPUP_REQUEST_WHY_REPORT.
        Utils.ShowGetText(this, getString(R.string.why_report), getString(R.string.send), getString(R.string.cancel),POPUP_REQUEST_WHY_REPORT);
    }

    private void HandleReport(Intent aData)
    {
        // With no reply data, nothing is sent.
        if (aData == null) { return; }
        tryToReportMemo(aData.getStringExtra("text"));
    }

    private void btnGoCallPressed()
    {
        if (_mMemo.businessPhone.length() == 0) { return; }
        // The stored phone number is placed in a tel: URI unchanged.
        Utils.OpenURL(ShowMemo.this, "tel:" + _mMemo.businessPhone);
    }

    private void btnGoWebsitePressed()
    {
        if (_mMemo.businessWebsite.length() == 0) { return; }
        Main.OpenURL(ShowMemo.this, _mMemo.businessWebsite, _mMemo.businessName);
    }

    private void btnGoDirectionsPressed()
    {
        // Turning GPS on is only requested here; the directions link below opens right away
        // without waiting for the answer.
        if (!GPSManager.isGPSActive(ShowMemo.this)) {
            GPSManager.TryToTurnGPSOn(ShowMemo.this, false, MY_PERMISSIONS_REQUEST_LOCATION, POPUP_REQUEST_EXPLAIN_GPS_PERMISSIONS, POPUP_REQUEST_GPS_ENABLE);
        }

        // Only the business name is URL-encoded; the place ID is inserted as stored.
        String uri = String.format("https://www.google.com/maps/dir/?api=1&destination=%s&destination_place_id=%s", Uri.encode(_mMemo.businessName), _mMemo.businessPlaceID);
        Utils.OpenURL(this, uri);
    }

    private void btnCancelPressed()
    {
		// The time reported is measured from the Audit.markTime call in the most recent
		// viewDidAppear.
		Audit.AuditReportMemoAction(ShowMemo.this, "View Memo", Audit.fetchMemoCode(), Audit.timePassed());
        setResult(RESULT_CANCELED);
        finish();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // MEMO CHANGED
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void notifyMemoChanged(boolean anImageWasChanged, boolean aDescWasChanged, boolean aPublicWasChanged,
                                       boolean aCatsWereChanged, boolean aMemoWasDeleted, MemoItem aNewMemo)
    {
        // A deletion also counts as a change. _mMemoWasDeleted is cleared here and set again only
        // if the last delta goes.
        _mMemoWasChanged = anImageWasChanged || aDescWasChanged || aPublicWasChanged || aCatsWereChanged || aMemoWasDeleted;
        _mMemoWasDeleted = false;
        selectThumbnail(0,false);

        if (!_mMemoWasChanged) { return; }
        // With nothing to patch, only the cards are refreshed.
        if ((_mMemo == null) || (_mMemo.arrDeltas.size() <= 0)) { ReshuffleCards(); return; }

        // Position of the matching entry in the global merged list; -1 means it is not there, so
        // only the cards are refreshed.
        int aIndex = _mMemo.indexInMergedArray();
        if (aIndex == -1) { ReshuffleCards(); return; }

        // One timestamp is shared by every field changed in this call.
        Date aNewUpdatedAt = new Date();

        MemoMergedItem aMergedMemo = MyApplication.mArrMergedMemos.get(aIndex);
        // Edits always target delta 0, both in the global entry and in the local copy.
        MemoDelta aDelta = aMergedMemo.arrDeltas.get(0);
        if (anImageWasChanged)
        {
            // The cache key is delta 0's memo ID followed by its creator ID in parentheses; the
            // entry is removed so the old image is not shown again.
            Utils.removeImageFromCache(_mMemo.arrDeltas.get(0).deltaMemoID + "(" + _mMemo.arrDeltas.get(0).memoCreatorID + ")");
            aDelta.image = aNewMemo.image;
            aDelta.updatedAt = aNewUpdatedAt;
            _mMemo.arrDeltas.get(0).image = aNewMemo.image;
            _mMemo.arrDeltas.get(0).updatedAt = aNewUpdatedAt;
        }
        if (aDescWasChanged) { aDelta.desc = aNewMemo.desc; aDelta.updatedAt = aNewUpdatedAt; _mMemo.arrDeltas.get(0).desc = aNewMemo.desc; _mMemo.arrDeltas.get(0).updatedAt = aNewUpdatedAt; }
        if (aPublicWasChanged) { aDelta.isPrivate = aNewMemo.isPrivate; aDelta.updatedAt = aNewUpdatedAt; _mMemo.arrDeltas.get(0).isPrivate = aNewMemo.isPrivate; _mMemo.arrDeltas.get(0).updatedAt = aNewUpdatedAt; }
        if (aCatsWereChanged)
        {
            try
            {
                // Each side gets its own JSONArray, parsed from the new list's string form, and
                // MergeCatIDs runs after each delta's categories are replaced.
                aDelta.deltaArrCategoryIDs = new JSONArray(aNewMemo.arrCategoryIDs.toString());
                aDelta.updatedAt = aNewUpdatedAt;
                aMergedMemo.MergeCatIDs();

                _mMemo.arrDeltas.get(0).deltaArrCategoryIDs = new JSONArray(aNewMemo.arrCategoryIDs.toString());
                _mMemo.arrDeltas.get(0).updatedAt = aNewUpdatedAt;
                _mMemo.MergeCatIDs();
            }
            catch (JSONException ex)
            {
            }
        }
        if (aMemoWasDeleted)
        {
            // Delta 0 is removed from both the local copy and the global entry.
            _mMemo.arrDeltas.remove(0);
            _mMemo.MergeCatIDs();

            aMergedMemo.arrDeltas.remove(0);
            aMergedMemo.MergeCatIDs();

            // memo no longer exists
            if (_mMemo.arrDeltas.size() == 0)
            {
                MyApplication.mArrMergedMemos.remove(aIndex);
                _mMemoWasDeleted = true;
                return;
            }

            // memo still exists - reload the ruler and the carousel
            Date aMaxDate = _mMemo.arrDeltas.get(0).updatedAt;
            // The merged memo takes the newest updatedAt among the remaining deltas: times 5, 9
            // and 7 give 9.
            int aCount = _mMemo.arrDeltas.size();
            for (int i = 1; i < aCount; i++)
            {
                Date aDate = _mMemo.arrDeltas.get(i).updatedAt;
                if (aDate.compareTo(aMaxDate) > 0)
                {
                    aMaxDate = aDate;
                }
            }
            aMergedMemo.updatedAt = aMaxDate;
            // Removing and re-adding at the same index replaces the entry in place.
            MyApplication.mArrMergedMemos.remove(aIndex);
            MyApplication.mArrMergedMemos.add(aIndex, aMergedMemo);
            // The selection resets to the first delta and the ruler and carousel are rebuilt; the
            // new carousel's measure callback spreads and reshuffles the cards.
            _mSelectedCreator = 0;
            FillRuler();
            selectThumbnail(_mSelectedCreator, false);
            LayoutCarousel();
            return;
        }
        if (aMergedMemo.arrDeltas.size() > 0)
        {
            // The same delta object goes back into slot 0, so the list keeps its order.
            aMergedMemo.arrDeltas.remove(0);
            aMergedMemo.arrDeltas.add(0, aDelta);
        }
        // The entry is replaced only while aIndex is still within the global list.
        if (MyApplication.mArrMergedMemos.size() > aIndex)
        {
            MyApplication.mArrMergedMemos.remove(aIndex);
            MyApplication.mArrMergedMemos.add(aIndex, aMergedMemo);
        }
        ReshuffleCards();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // MEMO DUPLICATED
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void notifyMemoDuplicated(MemoItem aDuplicatedMemo, String aMemoID)
    {
        // The duplicate is built from the delta currently in the centre.
        MemoDelta aSourceDelta = _mMemo.arrDeltas.get(_mSelectedCreator);
        Date aCurrentDate = new Date();

        // The copy gets the current user's IDs and the new memo ID, then the description, image
        // and privacy from the duplicated memo.
        MemoDelta aDuplicatedDelta = aSourceDelta.copy();
        aDuplicatedDelta.memoCreatorID = MyApplication.mMyUser.fbID_X;
        aDuplicatedDelta.creatorFBID = MyApplication.mMyUser.fbID;
        aDuplicatedDelta.updatedAt = aCurrentDate;
        aDuplicatedDelta.desc = aDuplicatedMemo.desc;
        aDuplicatedDelta.deltaMemoID = aMemoID;
        aDuplicatedDelta.image = aDuplicatedMemo.image;
        aDuplicatedDelta.isPrivate = aDuplicatedMemo.isPrivate;

        // The new delta goes first in both lists, so it becomes index 0, the slot that
        // notifyMemoChanged edits and that ReshuffleCards checks for the star.
        _mMemo.arrDeltas.add(0, aDuplicatedDelta);
        _mMemo.MergeCatIDs();

        int locationInMergedArray = _mMemo.indexInMergedArray();
        if (locationInMergedArray != -1)
        {
            // The same delta object is added to the global entry when one is found.
            MyApplication.mArrMergedMemos.get(locationInMergedArray).arrDeltas.add(0, aDuplicatedDelta);
        }

        _mSelectedCreator = 0;
        FillRuler();
        selectThumbnail(_mSelectedCreator, false);
        LayoutCarousel();

        // Read by the next ReshuffleCards, which the rebuilt carousel's measure callback runs.
        _mShowInMyMemos = true;
        // Hidden right away; that reshuffle also hides it, since delta 0 now carries the current
        // user's creator ID.
        _btnStar.setVisibility(View.GONE);

        _mMemoWasChanged = true;
        // Main is told now as well; the next resume computes the same value 1 from
        // _mMemoWasChanged.
        Main.setHowToHandleListOnReturn(1);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // ANDROID
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Star, edit and plain alert replies need no handling here.
            case POPUP_REQUEST_STAR: break;
            case POPUP_REQUEST_EDIT: break;
            case POPUP_DO_NOTHING: break;
            case POPUP_REQUEST_WHY_REPORT:
            {
                // Only a confirmed dialog sends a report.
                if (resultCode == RESULT_OK)
                {
                    HandleReport(data);
                }
            } break;
            case POPUP_REQUEST_GPS_ENABLE:
            {
                // Make sure the request was successful
                if (resultCode == RESULT_OK)
                {
                    // GPS is started only if the user agreed to enable it.
                    GPSManager.startGPS(ShowMemo.this);
                }
            } break;
            case POPUP_REQUEST_EXPLAIN_GPS_PERMISSIONS:
            {
                // After the explanation, permission is requested again under
                // MY_PERMISSIONS_REQUEST_LOCATION, and the answer arrives in
                // onRequestPermissionsResult.
                GPSManager.validateGPSPermission(ShowMemo.this, false, MY_PERMISSIONS_REQUEST_LOCATION, 0);
            } break;
            default:
            {
                super.onActivityResult(requestCode, resultCode, data);
            } break;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION)
        {
            // Only the first result is checked. On a grant, the GPS setting is checked next and
            // may be requested under POPUP_REQUEST_GPS_ENABLE; a denial does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                GPSManager.validateGPSEnabled(ShowMemo.this, false, POPUP_REQUEST_GPS_ENABLE, new GPSManager.onGpsListener() {
                    @Override
                    public void gpsStatus(boolean isGPSEnable) {

                        if (isGPSEnable)
                        {
                            GPSManager.startGPS(ShowMemo.this);
                        }
                    }
                });
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // SWIPE
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private class SwipeDetector extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Up to 250 px of vertical drift is allowed. Example: a fling from x 400 to x 200
            // covers 200 > 120 px, and at 800 px/s it counts as leftward and shows the next card.
            if (Math.abs(e1.getY() - e2.getY()) <= SWIPE_MAX_OFF_PATH)
            {
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    nextCardPressed();
                    return true;
                }
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    prevCardPressed();
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // Scrolls are not consumed, so they still reach the views.
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (gestureDetector != null)
        {
            // Every event goes to the detector first; when it reports the event handled, the event
            // is not passed on to the views.
            if (gestureDetector.onTouchEvent(ev))
            {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // gestureDetector is set in onCreate.
        return gestureDetector.onTouchEvent(event);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// LOADING / SAVING
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void TurnActIndOn()
    {
        // Disable all btns
        _btnStar.setEnabled(false);
        _btnGoCall.setEnabled(false);
        _btnGoWebsite.setEnabled(false);
        _btnGoDirections.setEnabled(false);

        // Start actInd
        _actInd.TurnActIndOn();
    }

    /**
     * Both the success and the error path of a report call this.
     */
    private void TurnActIndOff()
    {
        // Enable all buttons
        _btnStar.setEnabled(true);
        _btnGoCall.setEnabled(true);
        _btnGoWebsite.setEnabled(true);
        _btnGoDirections.setEnabled(true);

        // Stop Actind
        _actInd.TurnActIndOff();
    }


    ///////////////////////////////////////////////////////////////////////////////
    // TRY TO REPORT MEMO
    ///////////////////////////////////////////////////////////////////////////////
    private void tryToReportMemo(String aComment)
    {
        // Make sure we're already logged-in
        if ((MyApplication.mMyUser.serverUserID == null) || (MyApplication.mMyUser.serverUserID.length() == 0)) {
            return;
        }

        // Build the request
        JSONObject aRequest = new JSONObject();
        try {

            // The report is about the delta currently in the centre.
            MemoDelta aDelta = _mMemo.arrDeltas.get(_mSelectedCreator);

            aRequest.put("userCode", MyApplication.mMyUser.serverUserID);
            aRequest.put("code", aDelta.deltaMemoID);
            // A null or empty comment is left out of the request.
            if (aComment != null && aComment.length() > 0)
            {
                aRequest.put("comment", aComment);
            }

            // Alert the user that something is happening
            TurnActIndOn();

            // Try to report
            Cloud.StartHttpTask(ShowMemo.this, "memos/reportonmemo", aRequest, true, true, null, null, new Cloud.CloudRequestResultListener() {
                @Override
                public void onSuccess(JSONObject aResult) {
                    reportMemoOk(aResult);
                }

                @Override
                public void onError(JSONObject aResult) {
                    reportMemoErr(aResult);
                }
            });
        }
        catch (JSONException ex) { }
    }

    private void reportMemoOk(JSONObject aResult)
    {
        // Stop actInd
        TurnActIndOff();

        // The success result is only logged; its content is not read.
        DLog.MyLogV("dbg: ### Got report memo OK: ###");

        // Show alert
        Utils.ShowAlert(ShowMemo.this, getString(R.string.report_success), getString(R.string.ok), POPUP_DO_NOTHING);
    }
    private void reportMemoErr(JSONObject aResult)
    {
        TurnActIndOff();

        // Show alert
        try
        {
            // The alert shows the server's msg field; if the field is missing, no alert appears,
            // though the indicator is already off.
            Utils.ShowAlert(ShowMemo.this, aResult.getString("msg"), getString(R.string.ok), POPUP_DO_NOTHING);
        }
        catch (JSONException e) { }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_MENU:
            {
                // The menu key is consumed and does nothing.
                return true;
            }
            case KeyEvent.KEYCODE_BACK:
            {
                // Back takes the same path as the cancel button, so the view time is still
                // reported.
                btnCancelPressed();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
