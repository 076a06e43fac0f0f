/*
 * Drives the controller's real drawing thread and checks its output pixel by pixel. Each test
 * builds a SurfaceHolder as a dynamic proxy: lockCanvas draws into a bitmap of the view's size,
 * and unlockCanvasAndPost counts posted frames. frame() waits on that count before any pixel is
 * read.
 */
package com.ximalaya.ting.android.library.view.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the host's part: hands the controller a holder whose canvas draws on a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaveformViewTest {
	private static final int RECORDING = Color.BLUE;
	private static final int PLAYED = Color.GREEN;
	private static final int BG_SOUND = Color.GRAY;
	/**
	 * Pixel colour the tests expect at the top row of the cutter drawable.
	 */
	private static final int CUTTER = 0xfff86442;
	/**
	 * Surface height; a bar of amplitude a fills rows H - a through H - 1.
	 */
	private static final int H = 40;

	private WaveformView mView;
	private WaveformController mController;
	private Bitmap mBitmap;
	/**
	 * Incremented on the drawing thread and read on the test thread.
	 */
	private AtomicInteger mPosts = new AtomicInteger();
	private List<Integer> mAmps = new ArrayList<Integer>();
	private List<String> mCalls = new ArrayList<String>();

	@Before
	public void setUp() {
		mView = new WaveformView(RuntimeEnvironment.getApplication(), null);
		mController = mView.getController();
		mController.setRecordingColor(RECORDING);
		mController.setPlayedColor(PLAYED);
		mController.setBackgroundSoundClolor(BG_SOUND);
		// The controller gets the test's own list, so addAmps feeds the running recording.
		mController.setAmps(mAmps);
	}

	@After
	public void tearDown() {
		// Stops the drawing thread so that none outlives its test.
		mController.surfaceDestroyed(null);
	}

	private SurfaceHolder surface(int width) {
		mView.layout(0, 0, width, H);
		mBitmap = Bitmap.createBitmap(width, H, Bitmap.Config.ARGB_8888);
		final AtomicInteger posts = mPosts;
		final Bitmap bitmap = mBitmap;
		// Every lockCanvas wraps the same bitmap, so pixels that are not redrawn carry over
		// between frames.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "lockCanvas":
						return new Canvas(bitmap);
					case "unlockCanvasAndPost":
						posts.incrementAndGet();
						return null;
					case "isCreating":
						return false;
					default:
						return null;
					}
				});
		mController.surfaceCreated(holder);
		mController.surfaceChanged(holder, 0, width, H);
		return holder;
	}

	private void addAmps(int... amps) {
		synchronized (mAmps) {
			for (int amp : amps) {
				mAmps.add(amp);
			}
		}
	}

	/** Waits for a whole frame drawn after this call. */
	private void frame() throws InterruptedException {
		// Waits for two posts because the frame in progress at the call may have begun before the
		// change under test; the second post began after it.
		int target = mPosts.get() + 2;
		long end = System.currentTimeMillis() + 5000;
		while (mPosts.get() < target) {
			assertTrue("no frame", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	private int pixel(int x, int y) {
		return mBitmap.getPixel(x, y);
	}

	private void touch(int action, float x) {
		long now = SystemClock.uptimeMillis();
		mView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 0, 0));
	}

	@Test
	public void recordDrawsBarsRightAlignedWithMarks() throws Exception {
		surface(50);
		mController.startRecord();
		addAmps(10, 20, 30);
		mView.setMarkedColor(1, Color.RED);
		frame();
		// bar 3 and padding 2: 13 px ending at the right edge, heights from the bottom
		assertEquals(0, pixel(36, H - 1));
		assertEquals(RECORDING, pixel(37, H - 10));
		assertEquals(0, pixel(37, H - 11));
		// Bar 1 spans x 42 to 44, so its middle column shows the mark colour.
		assertEquals(Color.RED, pixel(43, H - 1));
		assertEquals(0, pixel(46, H - 1));
		assertEquals(RECORDING, pixel(49, H - 30));

		mController.clearMarkColor();
		frame();
		assertEquals(RECORDING, pixel(43, H - 1));

		// 12 bars, 10 fit: the newest ten from the left edge
		addAmps(3, 6, 9, 12, 15, 18, 21, 24, 27);
		frame();
		// Bar k now spans x 5k to 5k + 2: x 1 holds the third amp, 30, and x 46 holds the last,
		// 27.
		assertEquals(RECORDING, pixel(1, H - 30));
		assertEquals(0, pixel(1, H - 31));
		assertEquals(RECORDING, pixel(46, H - 27));
		assertEquals(0, pixel(46, H - 28));
	}

	@Test
	public void stopRecordAveragesTheWholeRecording() throws Exception {
		surface(50);
		mController.startRecord();
		// Alternating 10 and 30 makes every averaged pair 20, so all columns share one height.
		for (int i = 0; i < 49; i++) {
			addAmps(10, 30);
		}
		mController.stopRecord();
		frame();
		// 98 amps in 49 px: each pair averaged to 20
		assertEquals(RECORDING, pixel(0, H - 20));
		assertEquals(0, pixel(0, H - 21));
		assertEquals(RECORDING, pixel(48, H - 20));
		assertEquals(0, pixel(49, H - 1));
	}

	@Test
	public void editDragsTheCutterWithinTheWaveform() throws Exception {
		surface(100);
		// no amplitudes yet: nothing to end at, and no exception
		mController.setAmps(null);
		mController.startEdit();
		mController.cutFinish();
		mController.setAmps(mAmps);
		mController.startRecord();
		for (int i = 0; i < 60; i++) {
			addAmps(20);
		}
		frame();
		mController.stopRecord();
		mController.startEdit();
		mView.setOnCutListener(new WaveformView.OnCutListener() {
			public void onStartDrag(float progress) {
				mCalls.add("start " + progress);
			}

			public void onDragging(float progress) {
				mCalls.add("drag " + progress);
			}

			public void onStopDrag(float progress) {
				mCalls.add("stop " + progress);
			}
		});
		mView.setOnClickListener((WaveformView.ClickListener) progress -> mCalls.add("click " + progress));
		frame();
		// the cutter, 5 px wide at this height, ends at the waveform's end; right of it is shaded
		assertEquals(BG_SOUND, pixel(10, H - 1));
		assertEquals(0, pixel(10, H - 21));
		assertEquals(CUTTER, pixel(57, 0));
		assertEquals(0, pixel(50, 0));
		// The area right of the cutter is overlaid at alpha 200.
		assertEquals(200, Color.alpha(pixel(80, 0)));

		// The expected values fit x / 60 for this 60-amp waveform. DOWN at 57 gives 0.95. Moves
		// give (x + 3) / 60 clamped to 0..1, so -10 gives 0 and 200 gives 1. UP reports the bare
		// finger, 15 / 60 = 0.25.
		touch(MotionEvent.ACTION_DOWN, 57);
		touch(MotionEvent.ACTION_MOVE, 30);
		touch(MotionEvent.ACTION_MOVE, -10);
		touch(MotionEvent.ACTION_MOVE, 200);
		touch(MotionEvent.ACTION_MOVE, 15);
		touch(MotionEvent.ACTION_UP, 15);
		// grabbed 3 px left of the cutter, which keeps that offset from the finger
		assertEquals("[start 0.95, drag 0.55, drag 0.0, drag 1.0, drag 0.3, stop 0.25]",
				mCalls.toString());
		frame();
		assertEquals(CUTTER, pixel(17, 0));
		assertEquals(0, pixel(12, 0));
		assertEquals(200, Color.alpha(pixel(40, 0)));

		mCalls.clear();
		touch(MotionEvent.ACTION_DOWN, 45);
		// A touch away from the cutter counts as a click: 45 / 60 = 0.75.
		assertEquals("[click 0.75]", mCalls.toString());

		// cutFinish returns the cutter to the waveform's end and removes the shading.
		mController.cutFinish();
		frame();
		assertEquals(CUTTER, pixel(57, 0));
		assertEquals(0, pixel(40, 0));
	}

	@Test
	public void playColoursTheBarsUpToTheProgress() throws Exception {
		surface(100);
		for (int i = 0; i < 60; i++) {
			addAmps(20);
		}
		mController.startPlay();
		// 0.25 of 60 columns is 15, so columns 0 to 14 take PLAYED and columns from 15 on take
		// BG_SOUND.
		mView.setPlayerProgress(0.25f);
		frame();
		assertEquals(PLAYED, pixel(14, H - 1));
		assertEquals(BG_SOUND, pixel(15, H - 1));
		assertEquals(CUTTER, pixel(57, 0));
	}

	@Test
	public void pauseAndSurfaceLifeStopAndRestartFrames() throws Exception {
		surface(50);
		mController.startRecord();
		addAmps(10);
		frame();
		mController.onPause();
		// The first sleep lets any frame under way finish; the post count across the next 300 ms
		// must then stay unchanged.
		Thread.sleep(300);
		int posts = mPosts.get();
		Thread.sleep(300);
		assertEquals(posts, mPosts.get());
		mController.onResume();
		frame();

		// a resume that comes while the thread is about to wait still wakes it
		Field field = WaveformController.class.getDeclaredField("mRender");
		field.setAccessible(true);
		Thread render = (Thread) field.get(mController);
		// Holding the thread's monitor leaves it BLOCKED once onPause sends it into that monitor
		// to wait. onResume lands in that window, and frame() shows the thread kept drawing
		// instead of waiting forever.
		synchronized (render) {
			mController.onPause();
			while (render.getState() != Thread.State.BLOCKED) {
				Thread.sleep(1);
			}
			mController.onResume();
		}
		frame();

		// Destroying the surface stops frames the way pausing does, and a new surface starts them
		// again with the amps kept.
		mController.surfaceDestroyed(null);
		Thread.sleep(300);
		posts = mPosts.get();
		Thread.sleep(300);
		assertEquals(posts, mPosts.get());
		surface(50);
		frame();
		// The new bitmap starts blank, so this bar must come from a frame drawn after the restart.
		assertEquals(RECORDING, pixel(49, H - 1));
	}
}
