/*
 * Keeps a System.nanoTime start stamp, the length of the latest run and a running total. stop adds
 * the latest run to the total, and readings divide nanoseconds by one million, truncating.
 */
package TimeUtilities;

/**
 * Measures wall-clock time in milliseconds. The elapsed time is that of the current (or last)
 * run; the cumulative time adds up every run since the stopwatch was made.
 */
public class StopWatch {

    private long mStartNanos;
    private long mElapsedNanos;
    private long mCumulativeNanos;
    private boolean mRunning;

    /**
     * Starts a new run. Calling it on a running stopwatch ends the current run first.
     *
     * @return this stopwatch
     */
    public StopWatch start() {
        // Restarting adds the unfinished run to the total first, so none of its time is lost.
        if (mRunning) {
            stop();
        }
        mStartNanos = System.nanoTime();
        mElapsedNanos = 0;
        mRunning = true;
        return this;
    }

    /**
     * Ends the current run; does nothing when not running.
     */
    public void stop() {
        if (mRunning) {
            mElapsedNanos = System.nanoTime() - mStartNanos;
            mCumulativeNanos += mElapsedNanos;
            mRunning = false;
        }
    }

    /**
     * @return milliseconds of the current run so far, or of the last run when stopped
     */
    public long getElapsedTime() {
        // Integer division truncates, so 1999999 ns reads as 1 ms; a stopwatch that was never
        // started reads 0.
        return currentRunNanos() / 1000000L;
    }

    /**
     * @return milliseconds of all runs, the current one included
     */
    public long getCumulativeTime() {
        // The live run is added only while running, because stop has already added the last run to
        // the total.
        return (mCumulativeNanos + (mRunning ? currentRunNanos() : 0)) / 1000000L;
    }

    /**
     * @return the elapsed time as shown to a user, e.g. "30 ms"
     */
    public String getElapsedTimeUiString() {
        return getElapsedTime() + " ms";
    }

    private long currentRunNanos() {
        return mRunning ? System.nanoTime() - mStartNanos : mElapsedNanos;
    }
}
