/*
 * Holds a display's id, name, pixel bounds and optional pixel size. A Monitor is built from an AWT
 * GraphicsDevice or parsed from a seven-field '|'-separated configuration string. toConfigString
 * writes the same seven fields in the same order, so its output parses back with
 * parseMonitorConfig. Pixel size is the only field that can change, and a value of zero or less
 * means the monitor is uncalibrated.
 */
package com.syrobex.viewer.dicomstorage;

import StringUtilities.StringJoin;
import StringUtilities.StringSplit;

import com.syrobex.lib.logging.DebugManager;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.util.List;

public class Monitor {
    private final String mId;
    private final String mName;
    private final int mX, mY, mWidth, mHeight;
    /**
     * Built once from the position and size; getBounds returns this same Rectangle object each
     * time.
     */
    private final Rectangle mBounds;
    private double mPixelSize = 0.0;

    private static final String SEPARATOR = "|"; //NON-NLS

    public Monitor(String id, String name, int x, int y, int width, int height, double pixelSize) {
        // A null id is refused here, so it also stops parseMonitorConfig; that
        // IllegalArgumentException is not caught there.
        if (id == null) {
            throw new IllegalArgumentException("id cannot be null");
        }
        mId = id;
        mName = name;
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
        mPixelSize = pixelSize;
        mBounds = new Rectangle(x, y, width, height);
    }

    /**
     * Compares position and size only, so id, name and pixel size may differ between monitors that
     * count as the same.
     */
    public boolean isLogicallyTheSame(Monitor otherMonitor) {
        if (otherMonitor == null) {
            return false;
        }
        return (mX == otherMonitor.mX) && (mY == otherMonitor.mY) && (mWidth == otherMonitor.mWidth) && (mHeight == otherMonitor.mHeight);
    }

    /**
     *
     * @param device the GraphicsDevice from which to create a Monitor
     * @param screenNum the number of the screen (not the device!)
     * @return the monitor, or null if the device has no ID string
     */
    public static Monitor create(GraphicsDevice device, int screenNum) {
        String deviceId = device.getIDstring();
        if (deviceId == null) {
            return null;
        }
        GraphicsConfiguration gconfig = device.getDefaultConfiguration();
        Rectangle bounds = gconfig.getBounds();

        // Starts with pixel size 0.0, so a newly detected monitor is uncalibrated until
        // setPixelSize is called.
        return new Monitor(deviceId, "Monitor " + screenNum, bounds.x, bounds.y, bounds.width, bounds.height, 0.0);
    }

    public static Monitor parseMonitorConfig(String monitorString) {
        // Expects exactly id|name|x|y|width|height|pixelSize, e.g. "abc|Monitor
        // 1|0|0|1920|1080|0.25"; any other field count is logged and gives null.
        List<String> pieces = StringSplit.split(monitorString, SEPARATOR);
        if (pieces.size() != 7) {
            DebugManager.getDefault().printError("Incorrect number of paramater(" + pieces.size() + ") for screen calibration: " + monitorString + ". Should be 7");
            return null;
        }
        Monitor newMon = null;
        try {
            int i = 0;
            // Java evaluates arguments left to right, so each i++ reads the next field in order. A
            // non-numeric coordinate, size or pixel size gives null after logging.
            newMon = new Monitor(pieces.get(i++), pieces.get(i++), Integer.parseInt(pieces.get(i++)), Integer.parseInt(pieces.get(i++)),
                    Integer.parseInt(pieces.get(i++)), Integer.parseInt(pieces.get(i++)), Double.parseDouble(pieces.get(i++)));
        } catch (NumberFormatException nfe) {
            DebugManager.getDefault().printException("Invalid screen calibration: " + monitorString, nfe);
            return null;
        }
        return newMon;
    }

    public String toConfigString() {
        // Same field order that parseMonitorConfig reads.
        return StringJoin.arrayJoin(new Object[] {mId, mName, mX, mY, mWidth, mHeight, mPixelSize}, SEPARATOR);
    }

    public String getId() {
        return mId;
    }
    
    public String getName() {
        return mName;
    }

    public double getPixelSize() {
        return mPixelSize;
    }

    public void setPixelSize(double pixelSize) {
        mPixelSize = pixelSize;
    }

    public Rectangle getBounds() {
        return mBounds;
    }

    public boolean isCalibrated() {
        // The initial 0.0 and any negative value both count as uncalibrated.
        return mPixelSize > 0.0;
    }

    public String toString() {
        return "Monitor( " + mId + " ): " + mWidth + "x" + mHeight + " at (" + mX + ", " + mY + ")";
    }
}
