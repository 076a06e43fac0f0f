/*
 * Draws a recording waveform onto a surface from its own thread, redrawing about every 100 ms
 * until stopped. Each frame reads bar size, amplitudes and mode from WaveformView, clears the
 * canvas, and draws while holding the amplitude list's lock. Mode 3 draws a playback view and
 * other modes draw bars; modes 2 and 3 also draw a cutter bitmap with shading to its right.
 * WaveformController creates, starts, pauses, resumes and stops the thread, and hands it the
 * surface through surfaceChanged. Nothing is drawn before that call. The controller also reads and
 * moves the cutter and reads mEndPos, the right edge of the last drawn bar.
 */
package com.ximalaya.ting.android.library.view.record;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

public class RenderThread extends Thread {

	private static final int REFRESH_TIME = 100;

	private volatile boolean mStop = false;
	private volatile boolean mPause = false;
	/**
	 * Size of mAmps when mCachedScaledAmp was last built; computeScaledAmp rebuilds only when this
	 * differs or it is forced.
	 */
	private int mLastAmpSize;
	private WaveformView mView;
	private WaveformController mController;
	private SurfaceHolder mSurfaceHolder;
	private int mWidth;
	private int mHeight;
	private int mBaseLine;
	private List<Integer> mAmps;
	private int mBarWidth;
	private int mBarPadding;
	private Paint mCutterPaint;
	private Paint mClearPaint;

	/**
	 * Left x of the first bar drawn in the last frame. It is reset to 0 at the start of each draw
	 * pass.
	 */
	private volatile int mStartPos;

	/**
	 * Right x of the last bar drawn. It is 0 until a pass has drawn a bar, and it limits how far
	 * the cutter can go.
	 */
	private volatile int mEndPos;

	/**
	 * Right edge of the cutter bitmap. It starts at the view width, and drawEditor pulls it back
	 * to mEndPos.
	 */
	private volatile int mCutterPos;

	/**
	 * The same list instance is cleared and refilled, so callers of computeScaledAmp get a view
	 * that changes on the next rebuild.
	 */
	private List<Integer> mCachedScaledAmp = new ArrayList<Integer>();

	public RenderThread(WaveformController controller, WaveformView view) {
		mController = controller;
		mView = view;
		mCutterPaint = new Paint();
		mClearPaint = new Paint();
		// The view may not be laid out yet, so these can be 0 until surfaceChanged supplies real
		// sizes.
		mWidth = mView.getWidth();
		mHeight = mView.getHeight();
		mCutterPos = mWidth;
	}

	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
			int height) {
		mSurfaceHolder = surfaceHolder;
		mWidth = width;
		mHeight = height;
	}

	public void pauseRender() {
		mPause = true;
	}

	/**
	 * The flag is cleared before notify, so the woken loop re-reads false and leaves its wait.
	 */
	public void resumeRender() {
		mPause = false;
		synchronized (this) {
			notify();
		}
	}

	public void stopRender() {
		mStop = true;
		synchronized (this) {
			notify();
		}
	}

	private void clearCanvas(Canvas canvas) {
		Paint paint = mClearPaint;
		// CLEAR erases every pixel to transparent, and the paint is then set back to SRC.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawPaint(paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}

	private void drawBase(Canvas canvas) {
	}

	private void drawEditor(Canvas canvas) {
		if (mController.isInDrag()) {
			// A lower alpha dims the cutter while it is being dragged.
			mCutterPaint.setAlpha(155);
		} else {
			mCutterPaint.setAlpha(255);
		}
		// Keeps the cutter from passing the last drawn bar, so it follows the waveform back when
		// the waveform shrinks.
		if (mCutterPos > mEndPos) {
			mCutterPos = mEndPos;
		}
		// The bitmap is drawn ending at mCutterPos, so mCutterPos is its right edge.
		canvas.drawBitmap(mController.getScaledCutter(), mCutterPos
				- mController.getScaledCutterWidth(), 0, mCutterPaint);
		Paint paint = PaintBuffer.obtain();
		paint.setColor(Color.parseColor("#eceef1"));
		paint.setAlpha(200);
		canvas.drawRect(mCutterPos, 0, mWidth, mHeight, paint);
		PaintBuffer.recycle(paint);
	}

	private void drawWaveform(Canvas canvas) {
		List<Integer> amps;
		boolean markColor = false;
		// modes 2 (edit), 3 (play) and 4 (recording stopped) draw the scaled waveform
		if (mView.getMode() == 2
				|| mView.getMode() == 3
				|| mView.getMode() == 4) {
			amps = computeScaledAmp(false);
		} else {
			amps = mAmps;
			markColor = true;
		}
		if (null == amps)
			return;
		int len = amps.size();
		if (len == 0)
			return;
		// Example: 30 bars of width 4 with padding 2 give 6*29+4 = 178 px. In a 100 px view,
		// startId = 30 - 102/6 = 13, so bars 13..29 are drawn from x=0 and end at x=100.
		int totalWidth = (mBarWidth + mBarPadding) * (len - 1) + mBarWidth;
		int startId = 0;
		mStartPos = 0;
		mEndPos = 0;
		if (totalWidth > mWidth) {
			startId = len - ((mWidth + mBarPadding) / (mBarWidth + mBarPadding));
			mStartPos = 0;
		} else {
			if (markColor) {
				// Unscaled bars that fit are right-aligned, so the newest bar sits at the right
				// edge; scaled bars start at x=0.
				mStartPos = mWidth - totalWidth;
			}
		}
		for (int i = 0; i < len - startId; i++) {
			int left = mStartPos + (mBarWidth + mBarPadding) * i;
			int top = mHeight - mBaseLine - amps.get(i + startId);
			int right = left + mBarWidth;
			int bottom = mHeight - mBaseLine;

			Paint paint = PaintBuffer.obtain();

			if (markColor) {
				int color = mView.getMarkedColor(i + startId);
				// A marked color of 0 falls back to the recording color.
				if (color == 0) {
					color = mController.getRecordingColor();
				}
				paint.setColor(color);
			} else
				paint.setColor(mView.getWaveformColor());

			canvas.drawRect(left, top, right, bottom, paint);
			PaintBuffer.recycle(paint);
			mEndPos = left + mBarWidth;
		}
	}

	private void drawPlayer(Canvas canvas) {
		// Forced, so the scaled list is rebuilt on every playback frame, not only when the
		// amplitude count changes.
		List<Integer> amps = computeScaledAmp(true);
		if (null == amps || amps.size() == 0)
			return;
		int startId = 0;
		mStartPos = 0;
		mEndPos = 0;
		int len = amps.size();
		// Example: 200 bars at progress 0.25 give index 50, so bars 0..49 use the played color and
		// the rest use the background color.
		int currentIdx = (int) (len * mView.getPlayerProgress());
		for (int i = 0; i < len; i++) {
			int left = mStartPos + (mBarWidth + mBarPadding) * i;
			int top = mHeight - mBaseLine - amps.get(i + startId);
			int right = left + mBarWidth;
			int bottom = mHeight - mBaseLine;
			Paint paint = PaintBuffer.obtain();
			if (i < currentIdx)
				paint.setColor(mController.getPlayedColor());
			else
				paint.setColor(mController.getBackgroundSoundColor());
			canvas.drawRect(left, top, right, bottom, paint);
			PaintBuffer.recycle(paint);
			mEndPos = left + mBarWidth;
		}
	}

	int getStartPos() {
		return mStartPos;
	}

	int getEndPos() {
		List<Integer> amps = mAmps;
		// No list before the first frame with amplitudes, so nothing is drawing either.
		if (amps == null) {
			return mEndPos;
		}
		// This takes the lock run holds while drawing, so a caller waits for a frame in progress
		// and never reads the 0 written at the start of a pass.
		synchronized (amps) {
			return mEndPos;
		}
	}

	void setCutterPos(float pos) {
		mCutterPos = (int) pos;
	}

	int getCutterPos() {
		return mCutterPos;
	}

	/**
	 * Averages the amplitudes into groups so they fit the view width. Example: 1000 amps, width
	 * 301, bar 1, padding 0 give ampViewSize 300, step ceil(1000/300)=4 and 250 averages; the last
	 * group may be shorter. Without force, a change of values at an unchanged size is not picked
	 * up.
	 */
	private List<Integer> computeScaledAmp(boolean force) {
		if (force || mLastAmpSize != mAmps.size()) {
			mLastAmpSize = mAmps.size();
			mCachedScaledAmp.clear();
			int ampTotalSize = mAmps.size();
			int ampViewSize = (mWidth - mView.getBarWidth())
					/ (mView.getBarWidth() + mView.getBarPadding());
			if (ampTotalSize > ampViewSize) {
				int step = (int) Math.ceil((float) ampTotalSize / ampViewSize);
				int newSize = (int) Math.ceil((float) ampTotalSize / step);

				for (int i = 0; i < newSize; i++) {
					int avgAmp = 0;
					int startOffset = i * step;
					int endOffset = Math.min((i + 1) * step, ampTotalSize);
					for (int j = startOffset; j < endOffset; j++) {
						avgAmp += mAmps.get(j);
					}
					avgAmp = (int) ((float) avgAmp
							/ (endOffset - startOffset));
					mCachedScaledAmp.add(avgAmp);
				}
			} else {
				mCachedScaledAmp.addAll(mAmps);
			}
		}
		return mCachedScaledAmp;
	}

	@Override
	public void run() {
		super.run();
		// Resetting the flags here means a stopRender or pauseRender issued before start() has no
		// effect.
		mStop = false;
		mPause = false;
		Canvas canvas;
		while (!mStop) {
			if (mPause) {
				synchronized (this) {
					try {
						// A paused thread blocks here until resumeRender or stopRender notifies; the
						// flags are read again under the lock, so a notify sent just before is not lost.
						while (mPause && !mStop) {
							wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			if (mStop) {
				return;
			}
			canvas = null;
			try {
				// This continue also skips the sleep below, so the loop polls without delay until
				// a surface has been supplied.
				if (mSurfaceHolder == null || mSurfaceHolder.isCreating()) {
					continue;
				}
				canvas = mSurfaceHolder.lockCanvas();
				if (canvas != null) {
					mBarWidth = mView.getBarWidth();
					mBarPadding = mView.getBarPadding();
					clearCanvas(canvas);
					drawBase(canvas);
					// The list is fetched fresh each frame, so a list swapped in by a mode change
					// is picked up on the next frame.
					mAmps = mView.getAmps();
					if (mAmps != null && mAmps.size() != 0) {
						synchronized (mAmps) {
							switch (mView.getMode()) {
							case 3:
								drawPlayer(canvas);
								drawEditor(canvas);
								break;
							case 2:
								drawWaveform(canvas);
								drawEditor(canvas);
								break;
							default:
								drawWaveform(canvas);
								break;
							}
						}

					} else {
						// nothing to draw: retry without waiting
						continue;
					}
				}
			} catch (Exception e) {
				// A failing frame is only printed, and the loop keeps running.
				e.printStackTrace();
			} finally {
				// Every locked canvas must be unlocked and posted, including after an exception;
				// otherwise the surface stays locked.
				if (canvas != null)
					mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
			try {
				Thread.sleep(REFRESH_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
