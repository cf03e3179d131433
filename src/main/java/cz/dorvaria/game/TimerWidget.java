package cz.dorvaria.game;

import android.content.Context;
import android.os.SystemClock;

/**
 * Measures the time of a game step, up to the set duration.
 */
public class TimerWidget {

	private int mDuration = Integer.MAX_VALUE;
	private long mStartTime = -1;

	public TimerWidget(Context context) {
	}

	/** The most, in milliseconds, that stop() answers. */
	public void setDuration(int duration) {
		mDuration = duration;
	}

	public void start() {
		mStartTime = SystemClock.uptimeMillis();
	}

	/** The milliseconds since the last start, or 0 when the timer isn't running. */
	public int stop() {
		if (mStartTime < 0)
			return 0;
		long elapsed = SystemClock.uptimeMillis() - mStartTime;
		mStartTime = -1;
		return (int) Math.min(elapsed, mDuration);
	}
}
