/*
 * Connects a WaveformView to a RenderThread. As the surface callback, it starts a thread on
 * creation, passes the holder and size on change, and stops and drops the thread on destroy. As
 * the touch listener, it drags the cutter in modes 2 and 3 and reports positions to listeners as
 * fractions of the thread's mEndPos. The start/stop methods set the view's bar size, color and
 * amplitude list and then its mode (1, 2, 3 or 4), so setAmps must be called before them.
 */
package com.ximalaya.ting.android.library.view.record;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.ximalaya.ting.android.library.util.BitmapUtils;

import java.math.BigDecimal;
import java.util.List;

public class WaveformController implements SurfaceHolder.Callback, View.OnTouchListener {
	private List<Integer> mAmps;
	/**
	 * Captured from the view at construction, so startRecord can restore them after edit or play
	 * set width 1 and padding 0.
	 */
	private int mBarPadding;
	private int mBarWidth;
	private int mPlayedColor;
	private int mRecordingColor;
	private int mBgSoundColor;
	private WaveformView mView;
	private WaveformView.OnCutListener mCutListener;
	private WaveformView.ClickListener mClickListener;
	private RenderThread mRender;
	private int mViewHeight;
	private Bitmap mCutter;
	private int mCutterWidth;
	/**
	 * X of the last applied drag step, which keeps the finger's offset from the cutter.
	 */
	private float mPreX;
	private int mCurrCutterPos;
	/**
	 * Slack in pixels on each side of the cutter that still counts as grabbing it.
	 */
	private int mDragOffset = 10;
	private volatile boolean mInDrag = false;

	public WaveformController(WaveformView view) {
		mView = view;
		mBarPadding = mView.getBarPadding();
		mBarWidth = mView.getBarWidth();
	}

	void setOnCutListener(WaveformView.OnCutListener listener) {
		mCutListener = listener;
	}

	void setOnClickListener(WaveformView.ClickListener listener) {
		mClickListener = listener;
	}

	public void onPause() {
		if (null != mRender)
			mRender.pauseRender();
	}

	public void onResume() {
		if (null != mRender)
			mRender.resumeRender();
	}

	public void clearMarkColor() {
		mView.clearMarkColor();
	}

	public void cutFinish() {
		if (mRender != null) {
			mRender.setCutterPos(mRender.getEndPos());
		}
	}

	Bitmap getScaledCutter() {
		// The cutter is rebuilt when it is missing or its height differs from the surface height.
		// While mViewHeight is still 0, an existing bitmap is kept whatever its height.
		if (mCutter == null
				|| (mViewHeight != 0 && mCutter.getHeight() != mViewHeight)) {
			mCutter = BitmapUtils.extractBitmap(mView.getCutterBitmap(), 0,
					mViewHeight);
			mCutterWidth = mCutter.getWidth();
		}
		return mCutter;
	}

	/**
	 * This is 0 until getScaledCutter has run once.
	 */
	int getScaledCutterWidth() {
		return mCutterWidth;
	}

	boolean isInDrag() {
		return mInDrag;
	}

	@SuppressWarnings("unused")
	private int getMinCutterPos() {
		return mCutterWidth;
	}

	@SuppressWarnings("unused")
	private int getTruePos(int posX) {
		if (posX > mRender.getEndPos()) {
			return mRender.getEndPos();
		} else {
			int intervalCount = new BigDecimal(
					(float) posX
							/ (mView.getBarWidth() + mView.getBarPadding()))
					.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
			if (intervalCount <= 3) {
				intervalCount = 3;
			}
			posX = intervalCount * mView.getBarWidth() + (intervalCount - 1)
					* mView.getBarPadding();
		}
		return posX;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// modes 2 (edit) and 3 (play) show the cutter
		switch (mView.getMode()) {
		case 3:
		case 2:
			return handleEditEvent(event);
		default:
			return v.onTouchEvent(event);
		}
	}

	/**
	 * The cutter position is re-read from the render thread on every event, since drawEditor may
	 * have clamped it since the last event.
	 */
	private boolean handleEditEvent(MotionEvent event) {
		mCurrCutterPos = mRender.getCutterPos();
		float currPosX = event.getX();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Example: cutter at 200, width 20, slack 10, so a touch between x=170 and x=210
			// starts a drag.
			if (currPosX <= mCurrCutterPos + mDragOffset
					&& currPosX >= mCurrCutterPos - mCutterWidth - mDragOffset) {
				mPreX = currPosX;
				mInDrag = true;
				if (mCutListener != null) {
					float progress = 0;
					int endPos = mRender == null ? 0 : mRender.getEndPos();
					if (endPos != 0) {
						// The progress reported here is the touch x over mEndPos, not the cutter
						// position.
						progress = currPosX / mRender.getEndPos();
					}
					mCutListener.onStartDrag(progress);
					return true;
				}
			} else {
				mInDrag = false;
				if (mClickListener != null) {
					float progress = 0;
					if ((mRender == null ? 0 : mRender.getEndPos()) != 0) {
						progress = currPosX / mRender.getEndPos();
					}
					mClickListener.onClick(progress);
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mInDrag) {
				float diff = currPosX - mPreX;
				// Integer half of one bar step. At width 1 and padding 0 this is 0, so any
				// movement applies.
				if (Math.abs(diff) > (mView.getBarWidth() + mView
						.getBarPadding()) / 2) {
					// The compound assignment truncates the float sum to int.
					mCurrCutterPos += diff;
					if (mCurrCutterPos > mRender.getEndPos())
						mCurrCutterPos = mRender.getEndPos();
					if (mCurrCutterPos < 0) {
						mCurrCutterPos = 0;
					}
					// The finger keeps its offset from the cutter, and moves it only as far as it went.
					mPreX += mCurrCutterPos - mRender.getCutterPos();
					mRender.setCutterPos(mCurrCutterPos);
					if (mCutListener != null) {
						float progress = 0;
						try {
							if (mRender.getEndPos() != 0)
								progress = (float) mCurrCutterPos
										/ mRender.getEndPos();
						} catch (Exception e) {
							e.printStackTrace();
						}
						mCutListener.onDragging(progress);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The drag always ends here. Up and cancel then fall through to default, so the event
			// is not consumed.
			mInDrag = false;
			mPreX = 0;
			if (mCutListener != null) {
				float progress = 0;
				try {
					if (mRender.getEndPos() != 0)
						progress = currPosX / mRender.getEndPos();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mCutListener.onStopDrag(progress);
			}
		default:
			break;
		}
		// only a down event delivered to a listener consumes the touch
		return false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("", "surfaceCreated");
		// A finished Thread cannot be restarted, so a new one is made whenever none is alive.
		if (mRender == null || !mRender.isAlive()) {
			mRender = new RenderThread(this, mView);
			mRender.start();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
			int width, int height) {
		Log.d("", "surfaceChanged");
		// Recorded for getScaledCutter, which scales the cutter bitmap to this height.
		mViewHeight = height;
		if (mRender != null)
			mRender.surfaceChanged(surfaceHolder, format, width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("", "surfaceDestroyed");
		if (mRender != null)
			mRender.stopRender();
		// Dropping the reference lets the next surfaceCreated build a fresh thread.
		mRender = null;
	}

	public int getRecordingColor() {
		return mRecordingColor;
	}

	public int getBackgroundSoundColor() {
		return mBgSoundColor;
	}

	public int getPlayedColor() {
		return mPlayedColor;
	}

	public void setRecordingColor(int color) {
		mRecordingColor = color;
	}

	public void setBackgroundSoundClolor(int color) {
		mBgSoundColor = color;
	}

	public void setPlayedColor(int color) {
		mPlayedColor = color;
	}

	public void setAmps(List<Integer> amps) {
		mAmps = amps;
	}

	public void startRecord() {
		// This restores the bar size captured at construction, undoing the width 1 and padding 0
		// set by edit, play and stop.
		mView.setBarPadding(mBarPadding);
		mView.setBarWidth(mBarWidth);
		mView.setAmps(mAmps);
		mView.setMode(1);
	}

	public void startEdit() {
		mView.setBarPadding(0);
		mView.setBarWidth(1);
		mView.setWaveformColor(mBgSoundColor);
		mView.setAmps(mAmps);
		mView.setMode(2);
		// This places the cutter at the end of the bars from the last frame drawn, which may still
		// be in the previous mode's layout.
		if (mRender != null)
			mRender.setCutterPos(mRender.getEndPos());
	}

	public void stopRecord() {
		mView.setBarPadding(0);
		mView.setBarWidth(1);
		mView.setWaveformColor(mRecordingColor);
		mView.setMode(4);
	}

	public void startPlay() {
		mView.setBarPadding(0);
		mView.setBarWidth(1);
		mView.setWaveformColor(mPlayedColor);
		mView.setAmps(mAmps);
		mView.setMode(3);
	}
}
