/*
 * Holds the drawing state of a waveform surface and hands rendering and touches to a
 * WaveformController. The constructor builds that controller and registers it as both the
 * SurfaceHolder callback and the touch listener. The setters only store values and the controller
 * reads them when it draws, so a change appears on the next frame rather than at once. Scalar
 * fields are volatile and bar marks sit in a ConcurrentHashMap, so the caller's thread can write
 * them while the drawing thread reads them.
 */
package com.ximalaya.ting.android.library.view.record;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.ximalaya.ting.android.library.R;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A surface that shows an audio waveform; its WaveformController draws it through a RenderThread
 * and handles its touches. Modes are 1 record, 2 edit, 3 play and 4 recording stopped.
 */
public class WaveformView extends SurfaceView {

	public interface OnCutListener {
		void onStartDrag(float progress);

		void onDragging(float progress);

		void onStopDrag(float progress);
	}

	public interface ClickListener {
		void onClick(float progress);
	}

	private volatile int mMode;
	/**
	 * Only the reference is stored, not a copy, so amplitudes appended later to the same list
	 * reach the drawn waveform.
	 */
	private volatile List<Integer> mAmps;
	private volatile int mBarWidth = 3;
	private volatile int mBarPadding = 2;
	private volatile int mWaveformColor;
	private volatile float mPlayerProgress;
	private Map<Integer, Integer> mMarkedColors = new ConcurrentHashMap<Integer, Integer>();
	private WaveformController mController;

	public WaveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The controller must exist before it is registered, because surface events and touches go
		// straight to it.
		mController = new WaveformController(this);
		getHolder().addCallback(mController);
		setOnTouchListener(mController);
	}

	public WaveformController getController() {
		return mController;
	}

	public void setOnCutListener(OnCutListener listener) {
		mController.setOnCutListener(listener);
	}

	/**
	 * Overloads View.setOnClickListener with a listener that is given the touched progress; a
	 * lambda argument must be cast to ClickListener to select this overload.
	 */
	public void setOnClickListener(ClickListener listener) {
		mController.setOnClickListener(listener);
	}

	public int getMode() {
		return mMode;
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public List<Integer> getAmps() {
		return mAmps;
	}

	public void setAmps(List<Integer> amps) {
		mAmps = amps;
	}

	public int getBarWidth() {
		return mBarWidth;
	}

	public void setBarWidth(int barWidth) {
		mBarWidth = barWidth;
	}

	public int getBarPadding() {
		return mBarPadding;
	}

	public void setBarPadding(int barPadding) {
		mBarPadding = barPadding;
	}

	public int getWaveformColor() {
		return mWaveformColor;
	}

	public void setWaveformColor(int color) {
		mWaveformColor = color;
	}

	/**
	 * The colour of the bar at barIndex in record mode, or 0 when it has no mark.
	 */
	public int getMarkedColor(int barIndex) {
		Integer color = mMarkedColors.get(barIndex);
		return color == null ? 0 : color;
	}

	public void setMarkedColor(int barIndex, int color) {
		mMarkedColors.put(barIndex, color);
	}

	public void clearMarkColor() {
		mMarkedColors.clear();
	}

	/**
	 * The share of the waveform played, from 0 to 1.
	 */
	public float getPlayerProgress() {
		return mPlayerProgress;
	}

	public void setPlayerProgress(float progress) {
		mPlayerProgress = progress;
	}

	public Bitmap getCutterBitmap() {
		// Decodes a new bitmap on every call, because nothing is cached here.
		return BitmapFactory.decodeResource(getResources(), R.drawable.record_cutter);
	}
}
