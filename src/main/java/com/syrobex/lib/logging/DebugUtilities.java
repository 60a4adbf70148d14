package com.syrobex.lib.logging;

import TimeUtilities.StopWatch;

import com.google.common.base.Preconditions;

/**
 * Static wrapper methods for our debug system.
 */
public class DebugUtilities {

    /**
     * Class used to measure the time between print statements.
     * Example code that measures the performance of 1000 iterations
     *
     * <pre>
     * for (int i = 0; i &lt; 1000; i++) {
     *     measureIt();
     * }
     *
     * public void measureIt() {
     *        DebugUtilities.Instrumentor instrumentor = new DebugUtilities.Instrumentor();
     *
     *        // Segment 1
     *        doSomething();
     *        instrumentor.printTimingTraceAndReset(&quot;Did something&quot;);
     *
     *        // Segment 2
     *        doSomethingElse();
     *        instrumentor.printTimingTraceAndReset(&quot;Did something else&quot;);
     *
     *        // Segment 3
     *        doAnotherThing();
     *        instrumentor.printTimingTraceAndReset(&quot;Did another thing&quot;);
     * }
     * </pre>
     *
     * Example output:
     *
     * <pre>
     * ...
     * Did something: 1 ms
     * Did something else: 30 ms
     * Did another thing: 2 ms
     * Did something: 1 ms
     * Did something else: 25 ms
     * Did another thing: 3 ms
     * Did something: 2 ms
     * Did something else: 16 ms
     * Did another thing: 2 ms
     * ...
     * </pre>
     */
    public static class Instrumentor {

        /**
         * Only the constructing thread may use this instance; the print and reset methods throw
         * IllegalStateException from any other thread.
         */
        private final Thread mCurrentThread;
        /**
         * Replaced, not restarted, on every reset, so each segment is timed by a fresh stopwatch.
         */
        private StopWatch mStopwatch;

        /**
         * Constructor that starts the timer.
         */
        public Instrumentor() {
            mCurrentThread = Thread.currentThread();
            mStopwatch = new StopWatch().start();
        }

        /**
         * Print the current timing using trace and restart the timer.
         *
         * @param message Message to go before time.
         */
        public void printTimingTraceAndReset(String message) {
            // The time is read and printed before the reset, and the new stopwatch starts only
            // after printing. The cost of printing therefore counts toward neither segment.
            printTimingTrace(message);
            resetTime();
        }

        /**
         * Print the current timing using debug and restart the timer.
         *
         * @param message Message to go before time.
         */
        public void printTimingDebugAndReset(String message) {
            printTimingDebug(message);
            resetTime();
        }

        /**
         * Restart the timer without printing anything.
         */
        public void resetTime() {
            Preconditions.checkState(mCurrentThread == Thread.currentThread());
            // Starts a new stopwatch rather than clearing the old one, so getElapsedTimeMs
            // measures from this call onward.
            mStopwatch = new StopWatch().start();
        }

        /**
         * Print the current timing using trace.
         *
         * @param message Message to go before time.
         */
        public void printTimingTrace(String message) {
            Preconditions.checkState(mCurrentThread == Thread.currentThread());
            printTrace(formatMessage(message));
        }

        /**
         * Print the current timing using debug.
         *
         * @param message Message to go before time.
         */
        public void printTimingDebug(String message) {
            Preconditions.checkState(mCurrentThread == Thread.currentThread());
            printDebug(formatMessage(message));
        }

        /**
         * Unlike the print and reset methods, this does not check the calling thread.
         */
        public long getElapsedTimeMs() {
            return mStopwatch.getElapsedTime();
        }

        private String formatMessage(String message) {
            // Produces lines such as "Did something: 30 ms", as in the class example.
            return message + ": " + mStopwatch.getElapsedTimeUiString();
        }
    }

    /**
     * Print a debug message that will be shown to the user.
     *
     * @param comment debug message
     */
    public static void printAlways(String comment) {
        DebugManager.getDefault().printAlways(comment);
    }

    /**
     * Print a debug message that will be shown to the user.
     *
     * @param component debug component
     * @param comment debug message
     */
    public static void printAlways(String component, String comment) {
        // A call with exactly two String arguments resolves to this overload, not the format
        // overload, so the second string is printed as the message.
        DebugManager.getDefault().printAlways(component, comment);
    }

    /**
     * Print a debug message that will be shown to the user. The message is formatted using String.format().
     *
     * @param format debug message format
     * @param args format arguments
     */
    public static void printAlways(String format, Object... args) {
        // String.format runs before anything reaches the manager, so an invalid format throws
        // IllegalFormatException here.
        printAlways(String.format(format, args));
    }

    /**
     * Print the supplied comment if trace logging is enabled for the debug component that we are running in.
     *
     * @param comment debug message
     * @return true if message printed, false otherwise.
     */
    public static boolean printTrace(String comment) {
        return DebugManager.getDefault().printTrace(comment);
    }

    /**
     * Print a trace statement with the given format and arguments. See {@link #printTrace(String)}
     */
    public static boolean printTrace(String format, Object... args) {
        // The message is formatted even when trace output is disabled. Check canPrintTrace first
        // to avoid the cost.
        return DebugManager.getDefault().printTrace(String.format(format, args));
    }

    /**
     * Print the supplied comment if debug logging is at least warning level for the debug component that we are
     * running in. Useful when you don't need detailed debug output - i.e., just something isn't right, but I don't
     * know why yet.
     *
     * @param comment debug message
     * @return true if message printed, false otherwise.
     */
    public static boolean printWarning(String comment) {
        return DebugManager.getDefault().printWarning(comment);
    }

    /**
     * Print a warning statement with the given format and arguments. See {@link #printWarning(String)}
     */
    public static boolean printWarning(String format, Object... args) {
        // The message is formatted whether or not the warning is printed.
        return DebugManager.getDefault().printWarning(String.format(format, args));
    }

    /**
     * Print the supplied comment if debug logging is enabled for the debug component that we are running in
     *
     * @param comment debug message
     * @return true if message printed, false otherwise.
     */
    public static boolean printDebug(String comment) {
        return DebugManager.getDefault().printDebug(comment);
    }

    /**
     * Print the supplied comment with the supplied component
     *
     * @param component other debug component that we might not be running in
     * @param comment debug message
     * @return true if message printed, false otherwise.
     */
    public static boolean printDebug(String component, String comment) {
        // Two String arguments always select this overload, so the first is treated as a component
        // name, not a format.
        return DebugManager.getDefault().printDebug(component, comment);
    }

    /**
     * Print the supplied formatted comment if debug logging is enabled for the debug component that we are running in.
     * The comment should be formatted using String.format() in the usual way.
     *
     * @param format debug message format
     * @param args format arguments
     */
    public static void printDebug(String format, Object... args) {
        // The manager's result is discarded, unlike printDebug(String). Formatting happens even
        // when debug output is off.
        DebugManager.getDefault().printDebug(String.format(format, args));
    }

    /**
     * Print an exception. Use this method when you want a trace of the exception and are interested in seeing the
     * complete stack trace of the exception.
     *
     * @param comment debug message
     * @param exception exception to print
     */
    public static void printException(String comment, Throwable exception) {
        DebugManager.getDefault().printException(comment, exception);
    }

    /**
     * Print an exception. Use this method when you want a trace of the exception and you are interested in having a
     * message printed.
     *
     * @param exception exception to print
     * @param format debug message
     * @param args additional arguments to print
     */
    public static void printException(Throwable exception, String format, Object... args) {
        // The exception comes first here but is passed second to the manager.
        DebugManager.getDefault().printException(String.format(format, args), exception);
    }

    /**
     * Print an error message.
     *
     * @param comment error message
     * @return true if message printed, false otherwise.
     */
    public static boolean printError(String comment) {
        return DebugManager.getDefault().printError(comment);
    }

    /**
     * Print an error message formatted using String.format().
     *
     * @param message error message format
     * @param args format arguments
     */
    public static void printError(String message, Object... args) {
        // The manager's result is discarded, unlike printError(String).
        DebugManager.getDefault().printError(String.format(message, args));
    }

    public static boolean canPrintDebug() {
        return DebugManager.getDefault().canPrintDebug();
    }

    public static boolean canPrintTrace() {
        return DebugManager.getDefault().canPrintTrace();
    }

    /**
     * Creates a Debug instance whose component name is the original component name followed by "_" and the simple
     * class name of the given object. The component name is then used to look up the debug level when choosing
     * whether or not to actually print.
     *
     * @param debug starting Debug type - we are going to add our component to debug's component
     * @param component object whose simple class name is appended
     * @return Debug instance with an altered component name.
     */
    public static Debug getDebugWithCustomizedComponent(Debug debug, Object component) {
        // Leaves the given Debug unchanged. For example, component "Render" and an object of class
        // Foo give "Render_Foo". The filename and accepted keys are carried over.
        return new Debug(debug.getComponentName() + "_" + component.getClass().getSimpleName(), debug.getFilename(),
            debug.getAcceptedKeys());
    }

    /**
     * Changes the debug's component name to a concatenation of the original component name and the suffix. Returns the
     * original debug component name.
     *
     * @param debug debug whose component name will be modified
     * @param suffix object whose simple class name is used as the suffix
     * @return the original component name
     */
    public static String customizeComponent(Debug debug, Object suffix) {
        // Uses the simple class name of the given object, so two objects of the same class give
        // the same suffix.
        return customizeComponent(debug, suffix.getClass().getSimpleName());
    }

    /**
     * See {@link #customizeComponent(Debug, Object)}
     */
    public static String customizeComponent(Debug debug, String suffix) {
        // Read before the rename so the caller can restore it later with setComponentName.
        final String originalComponent = debug.getComponentName();
        // Mutates the given Debug in place. Repeated calls stack suffixes: "Render" then A then B
        // gives "Render_A_B".
        debug.setComponentName(debug.getComponentName() + "_" + suffix);
        return originalComponent;
    }

}
