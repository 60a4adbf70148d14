package com.syrobex.lib.rendering;

import com.syrobex.lib.imaging.FrameOfReference;
import com.syrobex.lib.imaging.transform.AbsoluteLocation;
import com.syrobex.lib.imaging.transform.BoundedPlane;
import com.syrobex.lib.imaging.transform.Coordinate4D;
import com.syrobex.lib.imaging.transform.ImageGrid;
import com.syrobex.lib.imaging.transform.ImageGridUtils;
import com.syrobex.lib.imaging.transform.Transform1D;
import com.syrobex.lib.imaging.transform.TransformException;
import com.syrobex.lib.logging.DebugManager;

import java.awt.geom.Point2D;

import org.apache.commons.lang.math.IntRange;
import org.apache.commons.lang.math.Range;

/**
 * This abstract class holds all the immutable data for creating and initializing a RenderedImage.
 * <p>
 * A class needs to be derived from this parent prior to being usable.
 */
public abstract class ImageParameters {

    private final ImageGrid mImageGrid;
    private final ImagePixelRangeInfo mImagePixelRangeInfo;
    private final double mSliceThickness;

    /**
     * Constructor.
     *
     * @param imageGrid Transformation information concerning the image positioning and frame of reference.
     * @param imagePixelRangeInfo Nominal pixel range of the image.
     * @param sliceThickness Thickness of the image (positive number).
     */
    protected ImageParameters(ImageGrid imageGrid, ImagePixelRangeInfo imagePixelRangeInfo,
            double sliceThickness) {
        // All three checks run before any field is assigned, so a rejected argument never leaves a
        // partly built object.
        if (imageGrid == null) {
            throw new IllegalArgumentException("ImageGrid must not be null");
        }
        if (imagePixelRangeInfo == null) {
            throw new IllegalArgumentException("ImagePixelRangeInfo must not be null");
        }
        // Zero and negative thicknesses are rejected. isInSliceWorld relies on half of this value
        // as its distance limit.
        if (sliceThickness <= 0) {
            throw new IllegalArgumentException("Slice thickness must be positive; is: " + sliceThickness);
        }
        mImageGrid = imageGrid;
        mImagePixelRangeInfo = imagePixelRangeInfo;
        mSliceThickness = sliceThickness;
    }

    /**
     * Retrieves the ImageGrid for this ImageParameters.
     *
     * @return Immutable ImageGrid for the image.
     */
    public final ImageGrid getImageGrid() {
        return mImageGrid;
    }

    /**
     * Retrieves the ImagePixelRangeInfo for this ImageParameters.
     *
     * @return The pixel range information for the image.
     */
    public final ImagePixelRangeInfo getImagePixelRangeInfo() {
        return mImagePixelRangeInfo;
    }


    /**
     * Returns the slice thickness of the image (used to represent if it's full volumetric data, or just a slice).
     *
     * @return The slice thickness in mm.
     */
    public double getSliceThickness() {
        return mSliceThickness;
    }

    /**
     * @return The number of columns in this image
     */
    public final int getWidth() {
        return mImageGrid.getNumberOfColumns();
    }

    /** @return The number of rows in this image */
    public final int getHeight() {
        return mImageGrid.getNumberOfRows();
    }

    /** @return The number of components in each pixel of this image. */
    public abstract int getNumberOfComponents();

    /** @return The frame of reference ID for this image.  Can be {@link FrameOfReference#UNDECLARED}. */
    public final FrameOfReference getFrameOfReference() {
        return mImageGrid.getFrameOfReference();
    }

    /**
     * Returns true if this image's frame of reference is the same as the given {@link AbsoluteLocation}.
     *
     * @param absoluteLocation Location to compare frame of reference
     * @return true if this image's and the given location's frame of reference are the same
     */
    public final boolean sameFrameOfReference(AbsoluteLocation absoluteLocation) {
        // Frames are compared by reference, so they match only when both are the same instance. A
        // null location gives false.
        return absoluteLocation != null && absoluteLocation.getFrameOfReference() == getFrameOfReference();
    }

    /** @return The (world) point at the center of the image. */
    public final Coordinate4D getMidpointWorld() {
        // Uses floating-point halves, so odd sizes land between pixels. For example, 511 x 512
        // gives (255.5, 256.0).
        return getImageGrid().transformPointToWorld(getWidth() / 2.0, getHeight() / 2.0);
    }

    /** @return The unit vector in the image row direction. */
    public final Coordinate4D getRowVector() {
        return getImageGrid().getPixelRowVector().normalizeSpatialLength();
    }

    /** @return The unit vector in the image column direction. */
    public final Coordinate4D getColumnVector() {
        return getImageGrid().getPixelColumnVector().normalizeSpatialLength();
    }

    /** @return The unit vector in the image normal direction. */
    public final Coordinate4D getNormalVector() {
        // Row cross column. Swapping the order flips the normal. The result has unit length only
        // when the row and column vectors are perpendicular.
        return getRowVector().cross(getColumnVector());
    }

    /**
     * @return The image plane - defined to be (0,0) to (width, height) if both row and column image vectors are not
     *         length 0. If either is length 0 then this returns null.
     */
    public final BoundedPlane getImagePlane() {
        final ImageGrid imageGrid = getImageGrid();
        // If either image vector has zero length, no plane can be bounded. Callers must handle a
        // null result.
        if (imageGrid.getImageColumnVector().spatialLengthSquared() == 0.0
                || imageGrid.getImageRowVector().spatialLengthSquared() == 0.0) {
            return null;
        }
        return imageGrid.getImageBoundedPlane();
    }

    /**
     * Transform a point in the slice-local coordinate system to the absolute coordinate system.
     *
     * @param point point in the slice frame, using imageGrid slice units (e.g. pixels/mm)
     * @return point in the World frame, using mm
     */
    public final AbsoluteLocation transformSliceToWorld(Point2D point) {
        return new AbsoluteLocation(getFrameOfReference(), getImageGrid().transformPointToWorld(point));
    }

    /**
     * Transform a point in the World coordinate system to Slice coordinate system.
     *
     * @param point point in the absolute (World) frame, using mm
     * @return point in the Slice frame, using image grid units (e.g. pixels/mm)
     * @throws IllegalArgumentException if the location frame of reference is not this image's frame
     */
    public final Point2D transformWorldToSlice(AbsoluteLocation point) {
        // Compared by reference, as in sameFrameOfReference. A null point throws
        // NullPointerException here.
        if (point.getFrameOfReference() != getFrameOfReference()) {
            throw new IllegalArgumentException(
                "expected frame [" + getFrameOfReference() + "] but was [" + point.getFrameOfReference() + "]");
        }
        return getImageGrid().transformPointToSlice(point.getCoordinate4D());
    }

    /**
     * Determines if a spatial point is in the same plane as this image within the configured slice thickness of this
     * image.
     *
     * @param location Spatial point to compare against
     * @return true if the location is within the volume of this image
     */
    public final boolean isInSliceWorld(AbsoluteLocation location) {
        // Accepts points up to half the slice thickness on either side of the plane. For example,
        // a thickness of 3.0 allows 1.5 mm. A null location or a different frame gives false.
        return (location != null) && (getFrameOfReference().equals(location.getFrameOfReference())
                && (ImageGridUtils.isDistanceToPointWithinLimit(getImageGrid(), location.getCoordinate4D(),
                        (getSliceThickness() / 2.0))));
    }

    /**
     * @return pixel width / height, or 1.0 if the pixel height is 0.
     */
    public final double getImagePixelAspectRatio() {
        final double h = getPixelHeight();
        // Guards against division by zero. For example, a width of 0.5 and a height of 0.25 give
        // 2.0.
        return (h == 0) ? 1.0 : getPixelWidth() / h;
    }

    /**
     * The width of a pixel in millimetres.
     *
     * @return Width of a pixel, in millimetres.
     */
    public final double getPixelWidth() {
        // This is the length of one pixel step along a row. For example, a row vector of (0.7, 0,
        // 0) gives 0.7.
        return getImageGrid().getPixelRowVector().spatialLength();
    }

    /**
     * The height of a pixel in millimetres.
     *
     * @return Height of a pixel, in millimetres.
     */
    public final double getPixelHeight() {
        return getImageGrid().getPixelColumnVector().spatialLength();
    }

    /**
     * Get the real-world coordinates of the centre of the top-left pixel in an image.
     *
     * @return The top-left pixel's centre as real-world coordinates.
     */
    public final Coordinate4D getImageOriginWorld() {
        return getImageGrid().getOrigin();
    }

    /**
     * Return the nominal pixel value transformation for the image.
     * <P>
     * Note that there is intentionally no pixel-to-real inverse provided as an API call.
     *
     * @return The pixel value transform
     * @throws TransformException If there is no valid pixel transform information
     */
    public abstract Transform1D getPixelValueTransform() throws TransformException;

    /**
     * Get the nominal range of pixel values for this image.
     * <p>
     * Note that this is not the actual pixel data values. The actual values could be different.
     * </p>
     *
     * @return The range of pixel values
     */
    public abstract ImagePixelRangeInfo getPixelPaddingValueRange();


    /**
     * Provides an easy conversion from image pixel units to whatever the pixel value transform indicates the output
     * value stored to represent (e.g. SUV/Hounsfield units). Just calls the {@link Transform1D#transform(double)}
     * forward transform method. Returns the input value unchanged if there is no transform.
     *
     * @param pixelValue the input pixel value (from the pixel data)
     * @return the real-world value of the pixel unit - e.g. SUV/HU
     */
    public final double convertPixelToReal(double pixelValue) {
        try {
            // If no transform is available, the exception is logged and the input is returned
            // unchanged. This logging happens on every call.
            return getPixelValueTransform().transform(pixelValue);
        } catch (TransformException e) {
            DebugManager.getDefault().printException("Image does not have pixel to real transformation.", e);
            return pixelValue;
        }
    }


    /** For containing the nominal pixel range of an image */
    public static class ImagePixelRangeInfo {
        /** Utility range which allows for all pixel values */
        public static final ImagePixelRangeInfo UNBOUNDED = new ImagePixelRangeInfo(Integer.MIN_VALUE,
            Integer.MAX_VALUE, 0);

        private final int mPixelMinimumValue;
        private final int mPixelMaximumValue;
        private final int mPixelValueShift;

        /**
         * Constructor.
         *
         * @param pixelMinimumValue Minimum value in the image's range
         * @param pixelMaximumValue Maximum value in the image's range
         * @param pixelValueShift The amount the value in the image's range is shifted
         */
        public ImagePixelRangeInfo(int pixelMinimumValue, int pixelMaximumValue, int pixelValueShift) {
            // There is no check that the minimum is at most the maximum.
            super();
            mPixelMinimumValue = pixelMinimumValue;
            mPixelMaximumValue = pixelMaximumValue;
            mPixelValueShift = pixelValueShift;
        }

        /**
         * Retrieves the bottom of the image's pixel value range.
         *
         * @return the un-shifted pixel minimum value
         */
        public int getPixelMinimumValue() {
            return mPixelMinimumValue;
        }

        /**
         * Retrieves the top of the image's pixel value range.
         *
         * @return the un-shifted pixel maximum value
         */
        public int getPixelMaximumValue() {
            return mPixelMaximumValue;
        }

        /**
         * Retrieves the amount the value in the image's range is shifted.
         *
         * @return the amount that the shifted values differ from original values. (i.e.
         *         shiftedValue = originalValue + PixelValueShift)
         */
        public int getPixelValueShift() {
            return mPixelValueShift;
        }

        /**
         * Converts this to a range with no shifting applied to the values. Pixel ranges can differ from
         * un-shifted pixel values. See {@link #getPixelValueShift()}
         *
         * @return an un-shifted pixel range
         */
        public Range toPixelRange() {
            return new IntRange(getPixelMinimumValue(), getPixelMaximumValue());
        }

        /**
         * Converts this to a range with shifting applied to the pixel values. See
         * {@link #getPixelValueShift()}
         *
         * @return a shifted pixel range
         */
        public Range toShiftedPixelRange() {
            // The shift is added to both ends. For example, 0..4095 with a shift of -1024 gives
            // -1024..3071. Int addition wraps on overflow, so a nonzero shift on bounds near the
            // int limits gives a wrapped range.
            return new IntRange(getPixelMinimumValue() + getPixelValueShift(),
                getPixelMaximumValue() + getPixelValueShift());
        }

        /**
         * Returns a string representation for debugging
         *
         * @return The range of values.
         */
        @Override
        public String toString() {
            return "Unshifted Range=[" + getPixelMinimumValue() + "," + getPixelMaximumValue() + "], shift="
                + getPixelValueShift();
        }

        /**
         * See {@link Object#hashCode()}
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Uses the same three fields as equals, so equal instances hash alike.
            result = prime * result + mPixelMaximumValue;
            result = prime * result + mPixelMinimumValue;
            result = prime * result + mPixelValueShift;
            return result;
        }

        /**
         * See {@link Object#equals(Object)}
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Exact class comparison, so a subclass instance never equals a base instance.
            if (getClass() != obj.getClass()) {
                return false;
            }
            ImagePixelRangeInfo other = (ImagePixelRangeInfo) obj;
            if (mPixelMaximumValue != other.mPixelMaximumValue) {
                return false;
            }
            if (mPixelMinimumValue != other.mPixelMinimumValue) {
                return false;
            }
            if (mPixelValueShift != other.mPixelValueShift) {
                return false;
            }
            return true;
        }
    }
}
