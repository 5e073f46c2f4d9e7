/*
 * A four-dot busy indicator: the cell inflates cell_act_ind into itself and lights one of its four
 * ImageViews at a time, moving to the next dot every 300 ms. TurnActIndOn resets to the first dot,
 * shows the cell and posts the first tick on a Handler. Each tick advances the counter, redraws
 * and posts the next tick, but only while the cell is VISIBLE, so hiding it ends the chain at the
 * next tick. Detaching from the window cancels any pending tick. The timer start-time field
 * doubles as the "tick pending" flag, which keeps at most one tick queued.
 */
package com.lansavex.android.cells;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lansavex.android.R;

public class ActIndCell extends LinearLayout {
	private Context mCtx = null;
	private View myView = null;

	private ImageView imgActInd1 = null;
	private ImageView imgActInd2 = null;
	private ImageView imgActInd3 = null;
	private ImageView imgActInd4 = null;

	/**
	 * Index of the lit dot, kept in 0..3 by nextActIndState, which wraps 3 back to 0.
	 */
	private int _mActIndCounter = 0;
	private Handler mGotoNextActIndStateTimerHandler = new Handler();
	/**
	 * Non-zero means a tick is posted and not yet run; zero means none.
	 * StartGotoNextActIndStateTimer posts only when this is zero.
	 */
	private long mGotoNextActIndStateTimerStartTime = 0;
	private Runnable mGotoNextActIndStateTimerTask = new Runnable() {
		public void run() {
			// The flag is cleared before nextActIndState so that its call to
			// StartGotoNextActIndStateTimer sees zero and can post the next tick; otherwise the
			// animation would stop after one step.
			if (mGotoNextActIndStateTimerStartTime != 0) {
				mGotoNextActIndStateTimerHandler.removeCallbacks(mGotoNextActIndStateTimerTask);
				mGotoNextActIndStateTimerStartTime = 0;
				nextActIndState();
			}
		}
	};

	/**
	 * Only GONE counts as off; an INVISIBLE cell reports false.
	 */
	public boolean isOff() {
		return (getVisibility() == GONE);
	}

	public ActIndCell (Context context) {
		super(context);
		mCtx = context;

		init();
	}

	public ActIndCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCtx = context;

		init();
	}

	public ActIndCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mCtx = context;

		init();
	}

	/**
	 * Acts only when the cell is not already VISIBLE, so repeated calls neither restart the
	 * animation nor queue a second tick.
	 */
	public void TurnActIndOn() {
		if (getVisibility() != VISIBLE) {
			// The first dot is drawn before the cell is shown, so no stale dot flashes.
			_mActIndCounter = 0;
			UpdateActInd();
			setVisibility(VISIBLE);

			StartGotoNextActIndStateTimer(300);
		}
	}

	/**
	 * The pending tick is left queued; when it runs it sees the cell is not VISIBLE and does not
	 * repost. If the cell is turned on again before then, Start finds the flag set and the
	 * existing tick carries on as the single chain.
	 */
	public void TurnActIndOff() {
		setVisibility(GONE);
	}

	/**
	 * The cell leaves its window when its screen is destroyed, so the pending tick is dropped
	 * rather than reposted for ever.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		StopGotoNextActIndStateTimer();
	}

	/**
	 * Sets oval_a on the lit dot and oval_d on the other three; a counter outside 0..3 changes no
	 * image.
	 */
	private void UpdateActInd() {
		switch (_mActIndCounter) {
			case 0: {
				imgActInd1.setBackgroundResource(R.mipmap.oval_a);
				imgActInd2.setBackgroundResource(R.mipmap.oval_d);
				imgActInd3.setBackgroundResource(R.mipmap.oval_d);
				imgActInd4.setBackgroundResource(R.mipmap.oval_d);
				break;
			}

			case 1: {
				imgActInd1.setBackgroundResource(R.mipmap.oval_d);
				imgActInd2.setBackgroundResource(R.mipmap.oval_a);
				imgActInd3.setBackgroundResource(R.mipmap.oval_d);
				imgActInd4.setBackgroundResource(R.mipmap.oval_d);
				break;
			}

			case 2: {
				imgActInd1.setBackgroundResource(R.mipmap.oval_d);
				imgActInd2.setBackgroundResource(R.mipmap.oval_d);
				imgActInd3.setBackgroundResource(R.mipmap.oval_a);
				imgActInd4.setBackgroundResource(R.mipmap.oval_d);
				break;
			}

			case 3: {
				imgActInd1.setBackgroundResource(R.mipmap.oval_d);
				imgActInd2.setBackgroundResource(R.mipmap.oval_d);
				imgActInd3.setBackgroundResource(R.mipmap.oval_d);
				imgActInd4.setBackgroundResource(R.mipmap.oval_a);
				break;
			}
		}
	}

	private void nextActIndState() {
		if (getVisibility() == VISIBLE) {
			_mActIndCounter++;
			if (_mActIndCounter == 4) {
				_mActIndCounter = 0;
			}

			UpdateActInd();

			StartGotoNextActIndStateTimer(300);
		}
	}

	private void StopGotoNextActIndStateTimer() {
		if (mGotoNextActIndStateTimerStartTime != 0) {
			mGotoNextActIndStateTimerHandler.removeCallbacks(mGotoNextActIndStateTimerTask);
			mGotoNextActIndStateTimerStartTime = 0;
		}
	}

	/**
	 * removeCallbacks before postDelayed keeps a single queued copy of the task even if one was
	 * somehow still posted.
	 */
	private void StartGotoNextActIndStateTimer(long delay) {
		if (mGotoNextActIndStateTimerStartTime == 0) {
			mGotoNextActIndStateTimerStartTime = System.currentTimeMillis();
			mGotoNextActIndStateTimerHandler.removeCallbacks(mGotoNextActIndStateTimerTask);
			mGotoNextActIndStateTimerHandler.postDelayed(mGotoNextActIndStateTimerTask, delay);
		}
	}

	private void init() {
		// With a null context nothing is inflated and the four image fields stay null.
		if (mCtx == null) {
			return;
		}

		LayoutInflater li = (LayoutInflater)mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated without a parent and then added with WRAP_CONTENT params;
		// findViewById on this cell afterwards searches the added child, which is why the lookups
		// come after addView.
		myView = li.inflate(R.layout.cell_act_ind, null);

		LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		myView.setLayoutParams(lp);

		addView(myView);

		if (imgActInd1 == null) {
			imgActInd1 = (ImageView)findViewById(R.id.imgActInd1);
			imgActInd2 = (ImageView)findViewById(R.id.imgActInd2);
			imgActInd3 = (ImageView)findViewById(R.id.imgActInd3);
			imgActInd4 = (ImageView)findViewById(R.id.imgActInd4);
		}
	}
}
