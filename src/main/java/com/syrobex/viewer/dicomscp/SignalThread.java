/*
 * Hands storage events and errors from any thread to a single logging thread through a static
 * queue, so senders do not wait on logging.
 */
package com.syrobex.viewer.dicomscp;

import com.syrobex.lib.logging.DebugManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Delivers the storage events and errors that the receiving threads queue to the service log, one
 * line each, in the order they were sent.
 */
public class SignalThread extends Thread {

    /**
     * Static, so signals sent before the thread starts wait in the queue; it is unbounded, so add
     * does not block.
     */
    private static final BlockingQueue<Signal> SIGNALS = new LinkedBlockingQueue<Signal>();

    public SignalThread() {
        super("SignalThread");
        setDaemon(true);
    }

    public static void sendEvent(Object event) {
        SIGNALS.add(new Signal(event, false));
    }

    public static void sendError(Object error) {
        SIGNALS.add(new Signal(error, true));
    }

    @Override
    public void run() {
        while (true) {
            try {
                Signal signal = SIGNALS.take();
                if (signal.mIsError) {
                    // Errors are logged at error level and events at trace level; String.valueOf
                    // turns null content into the text null.
                    DebugManager.getGlobalDefault().printError(String.valueOf(signal.mContent));
                } else {
                    DebugManager.getGlobalDefault().printTrace(String.valueOf(signal.mContent));
                }
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                DebugManager.getGlobalDefault().printException("Unable to deliver a storage signal", t);
            }
        }
    }

    private static class Signal {
        private final Object mContent;
        private final boolean mIsError;

        Signal(Object content, boolean isError) {
            mContent = content;
            mIsError = isError;
        }
    }
}
