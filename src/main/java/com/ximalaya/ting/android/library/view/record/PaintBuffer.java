/*
 * Recycles Paint objects through a shared stack locked on the list itself. obtain pops the newest
 * spare or makes a new Paint, and recycle resets a Paint and keeps it only while fewer than eight
 * are held.
 */
package com.ximalaya.ting.android.library.view.record;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * A small pool of Paints that RenderThread reuses from frame to frame.
 */
class PaintBuffer {
	private static final int MAX_SIZE = 8;
	private static final List<Paint> sPool = new ArrayList<Paint>();

	static Paint obtain() {
		synchronized (sPool) {
			if (sPool.isEmpty()) {
				return new Paint();
			}
			return sPool.remove(sPool.size() - 1);
		}
	}

	static void recycle(Paint paint) {
		paint.reset();
		synchronized (sPool) {
			if (sPool.size() < MAX_SIZE) {
				sPool.add(paint);
			}
		}
	}
}
