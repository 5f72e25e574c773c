package com.hp.amgr.util;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * daemon thread that periodically fires the registered timeouts by calling
 * <code>timeoutPopped()</code> on their targets.
 */
public class Timeout extends Thread {
	static Logger logger = Logger.getLogger("am.timer");

	/**
	 * shared timer instance
	 */
	public static final Timeout timer = new Timeout();

	/**
	 * list values are timeout time in milliseconds. Once the are scheduled,
	 * they are kept sorted
	 */
	ArrayList<Long> timeList = new ArrayList<Long>();

	/**
	 * targets to notify, parallel to <code>timeList</code>
	 */
	ArrayList<TimeoutInterface> idList = new ArrayList<TimeoutInterface>();

	/**
	 * milli-seconds since the epoch of the last tick
	 */
	long lastTickMilli;

	/**
	 * number of milli-seconds that the tick thread waits between ticks
	 */
	long tickInterval = 1000;

	/**
	 * number of milli-seconds used at threshold : clock differences less than
	 * this are ignored, larger ones are treated as clock jumps
	 */
	long clockDriftThreshold = 5000;

	/**
	 * creates and starts a new tick timer thread
	 */
	public Timeout() {
		setName("Tick Timer " + getName());
		setDaemon(true);
		// The thread starts inside the constructor, so subclass fields are not yet set when run
		// may begin.
		start();
	}

	/**
	 * specify the number of milli-seconds to set the tick timer
	 */
	public synchronized void setTimeoutPrecision(long interval_milli) {
		tickInterval = interval_milli;
	}

	/**
	 * specify the threshold for testing time back flows
	 */
	public synchronized void setClockdriftThreshold(long interval_milli) {
		clockDriftThreshold = interval_milli;
	}

	/**
	 * removes registered timeout if one exists
	 * 
	 * @return true if target was removed
	 */
	public synchronized boolean removeTimeout(TimeoutInterface target) {

		// Scans from the end; the first match removes the entry from both lists at the same index,
		// keeping them parallel.
		ArrayList<TimeoutInterface> target_list = idList;
		int indx = target_list.size();

		while (--indx >= 0) {
			TimeoutInterface cur_target = target_list.get(indx);

			if (target == cur_target) {
				target_list.remove(indx);
				timeList.remove(indx);
				return true;
			} // end if found
		} // end loop over timeouts

		return false;
	} // end function : removeTimeout

	/**
	 * schedules a timeout for the target, replacing any timeout already
	 * registered for it
	 */
	public synchronized void registerTimeout(TimeoutInterface target,
			long interval_milli) {
		// Computed before removal so the pop time comes from the moment of the call.
		long pop_time = System.currentTimeMillis() + interval_milli;

		// drop any earlier registration of this target
		removeTimeout(target);

		ArrayList<Long> time_list = timeList;
		ArrayList<TimeoutInterface> target_list = idList;
		int indx = time_list.size();

		// Scans from the back for the last entry at or after pop_time and inserts after it, so the
		// lists run from latest to earliest and doPop finds due entries at the tail. Example:
		// times [30,20,10], pop 15 gives [30,20,15,10].
		while (--indx >= 0) {
			long t = time_list.get(indx).longValue();
			if (t >= pop_time) {
				time_list.add(indx + 1, new Long(pop_time));
				// Reset only on this path; inserting at index 0 leaves it unchanged.
				lastTickMilli = System.currentTimeMillis();

				target_list.add(indx + 1, target);
				return;
			} // end if this our location
		} // end loop over timeouts

		// could not find a place : insert at the beginning
		time_list.add(0, new Long(pop_time));
		target_list.add(0, target);
	} // end function : registerTimeout

	/**
	 * shifts all scheduled times when the clock has jumped by at least the
	 * drift threshold since the last tick
	 */
	synchronized void adjustBackFlow(long last_interval) {
		long cur_time = System.currentTimeMillis();
		// Drift is the elapsed time minus the expected wait. Example: last tick at 1000, wait
		// 1000, now 8000 gives 6000, which is at least 5000, so every stamp moves forward by 6000.
		long clock_drift = cur_time - lastTickMilli - last_interval;
		ArrayList<Long> time_list = timeList;

		if (Math.abs(clock_drift) >= clockDriftThreshold) {
			// time has jumped, adjust the timer stamps
			int indx = time_list.size();
			while (--indx >= 0) {
				long t = time_list.get(indx).longValue();
				time_list.set(indx, t + clock_drift);
			}
		}
	} // end function adjustBackFlow

	/**
	 * pop the timer event if it fired
	 * 
	 * @return true if timer fired
	 */
	boolean doPop() {
		boolean found = false;
		TimeoutInterface timer = null;
		long cur_time = System.currentTimeMillis();
		synchronized (this) {
			ArrayList<Long> time_list = timeList;
			ArrayList<TimeoutInterface> target_list = idList;
			// Fires only one due entry per call; the tick loop calls again until none is due.
			int indx = time_list.size();
			while (--indx >= 0) {
				long t = time_list.get(indx).longValue();
				if (t <= cur_time) {
					// note pop before firing - so if there is an exception
					// in timeoutPopped() we don't prevent scheduler from
					// happening
					timer = target_list.remove(indx);
					time_list.remove(indx);
					found = true;
					break;
				} // end if in past
			} // end loop over timeouts
		} // end synchronized

		// important, release lock BEFORE calling timeout popper
		if (found) {

			try {
				// Runs outside the lock so the callback can call registerTimeout or removeTimeout
				// on this timer without deadlock; any Exception is logged and the thread keeps
				// running.
				timer.timeoutPopped();
			} catch (Exception e1) {
				logger.warning("timer method throws " + e1);
			}
		} // end if pointed to something

		return found;
	} // end function : doPop

	/**
	 * runs the tick thread
	 */
	public void runTickThread() {
		long interval = 0;

		while (true) {
			// wait a fixed interval
			try {
				synchronized (this) {
					interval = tickInterval;
					// Stamped just before waiting so adjustBackFlow compares against this wait; an
					// early wakeup from notify or interrupt shortens the real elapsed time and
					// counts as drift.
					lastTickMilli = System.currentTimeMillis();
					wait(interval);
				}
			} catch (InterruptedException ie) {
			}

			adjustBackFlow(interval);

			// pop all requests started so far
			while (true) {
				if (!doPop())
					break;
			} // end loop over timeouts

		} // end recycle loop
	} // end function : runTickThread

	@Override
	public void run() {
		runTickThread();
	} // end function : run

} // end class : Timeout
