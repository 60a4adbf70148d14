/*
 * Reads a DICOM object from a stream and hands it to a DicomObjectConsumer, streaming the
 * top-level pixel data frame by frame instead of loading it with the object. A tag listener fires
 * when the pixel data header is reached and calls startProcessing. It then either splits raw pixel
 * data into fixed-size frames or reads encapsulated fragments, decoding each frame and passing the
 * decoded and compressed forms together. Frame buffers come from the shared ByteBufferPool and are
 * recycled after each processNextImage call. Exceptions raised inside the listener are stored,
 * reading is stopped, and the exception is rethrown after reader.read returns, while
 * finishProcessing runs in every case.
 */
package com.syrobex.viewer.dicomscp;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;
import com.archimed.dicom.DicomReader;
import com.archimed.dicom.TagReadEvent;
import com.archimed.dicom.TagReadListener;
import com.syrobex.lib.dicomtools.EncapsulatedImageStreamReader;
import com.syrobex.lib.dicomtools.JdtUtil;
import com.syrobex.lib.dicomtools.PixelDataDecoding;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StreamDicomObjectProducer implements DicomObjectProducer {

	private final ByteBufferPool mPool;
	private final InputStream mInput;
	private final int mTransferSyntax;

	public StreamDicomObjectProducer(InputStream input,
			ByteBufferPool pool, int transferSyntax) {
		mPool = pool;
		mInput = input;
		mTransferSyntax = transferSyntax;
	}

	@Override
	public void processDicomObject(final DicomObjectConsumer consumer) throws DicomException, IOException {

		BufferedInputStream input = new BufferedInputStream(mInput);

		// One-element arrays let the anonymous listener pass results back, since captured locals
		// must be effectively final.
		final boolean[] pixelDataFound = new boolean[]{false};
		final Exception[] exceptionToThrow = new Exception[]{null};
		TagReadListener pixelReadListener = createPixelReadListener(consumer, pixelDataFound, exceptionToThrow);

		DicomReader reader = new DicomReader();
		// 1184: pixel data tag
		reader.addTagReadListener(pixelReadListener, 1184);
		try {
			DicomObject dicom = readDicomObject(input, reader);

			if (exceptionToThrow[0] != null) {
				if (exceptionToThrow[0] instanceof DicomException) {
					throw (DicomException)exceptionToThrow[0];
				} else if (exceptionToThrow[0] instanceof IOException) {
					throw (IOException)exceptionToThrow[0];
				} else {
					throw new IllegalStateException("Unexpected exception while reading dicom object", exceptionToThrow[0]);
				}
			}

			// When no top-level pixel data was seen, the listener never called startProcessing, so
			// the consumer receives the fully read object here instead.
			if (!pixelDataFound[0]) {
				consumer.startProcessing(dicom, getOutputTransferSyntax());
			}
		} finally {
			// Runs even when reading fails or a stored listener exception is rethrown.
			consumer.finishProcessing();
		}
	}

	private int getOutputTransferSyntax() {
		// Encapsulated input keeps its own syntax because compressed frame data is passed on,
		// while any other input reports the fixed value below.
		return JdtUtil.isEncapsulatedTransferSyntax(mTransferSyntax) ? mTransferSyntax :
			8194;
	}

	protected DicomObject readDicomObject(BufferedInputStream input,
			DicomReader reader) throws IOException, DicomException {
		return reader.read(input, mTransferSyntax, true);
	}

	private TagReadListener createPixelReadListener(final DicomObjectConsumer consumer, final boolean[] pixelDataFound,
			final Exception[] exceptionToThrow) {
		return new TagReadListener() {
			@Override
			public void afterHeader(TagReadEvent event) {
				event.setDataReadStatus(0);
				DicomObject dicom = event.getDicomObject();
				// Pixel data inside a sequence item has a parent object, so only the top-level
				// element is streamed here.
				if (dicom.getParent() != null) {
					// We don't support reading nested pixel data.
					return;
				}

				pixelDataFound[0] = true;
				event.setDataReadStatus(3);

				long pixelDataLength = event.getLength();
				Exception exception = null;
				try {
					InputStream input = event.getInputStream();
					long bytesRead = processHeaderAndImages(consumer, dicom, input, pixelDataLength);
					// Skips whatever the frame readers left unread so the reader resumes at the
					// next tag, e.g. a 1,000,000-byte element holding two 400,000-byte frames
					// leaves 200,000 bytes to skip.
					if (bytesRead < pixelDataLength) {
						input.skipNBytes(pixelDataLength - bytesRead);
					}
				} catch (DicomException e) {
					exception = e;
				} catch (IOException e) {
					exception = e;
				}
				// afterHeader declares no checked exceptions, so the failure is stored and reading
				// is stopped for processDicomObject to rethrow.
				if (exception != null) {
					event.setStopReading(true);
					exceptionToThrow[0] = exception;
				}
			}
		};
	}

	private long processHeaderAndImages(DicomObjectConsumer consumer, DicomObject dicom, InputStream input,
			long pixelDataLength) throws DicomException, IOException {
		consumer.startProcessing(dicom, getOutputTransferSyntax());
		int numberOfFrames = DicomScpUtilities.getNumberOfFrames(dicom);

		if (JdtUtil.isEncapsulatedTransferSyntax(mTransferSyntax)) {
			return processEncodedJpegImages(consumer, input, numberOfFrames);
		} else {
			return processUncompressedImages(consumer, dicom, input, numberOfFrames, pixelDataLength);
		}
	}

	private long processUncompressedImages(DicomObjectConsumer consumer,
			DicomObject dicom, InputStream input, int numberOfFrames, long pixelDataLength)
			throws IOException, DicomException {

		// Frame size is pixels times samples times bytes per sample, e.g. 512x512 pixels, 1 sample
		// and 2 bytes give 524,288 bytes.
		long frameSize = 0;
		if (numberOfFrames != 0) {
			long pixels = DicomScpUtilities.getNumberOfPixels(dicom);
			long samples = DicomScpUtilities.getSamplesPerPixel(dicom);
			long bytesPerSample = DicomScpUtilities.getBytesPerSample(dicom);
			if (pixels < 0 || samples < 0 || bytesPerSample < 0) {
				throw new DicomException("Invalid image dimensions");
			}
			frameSize = pixels * samples;
			if (frameSize > Integer.MAX_VALUE) {
				throw new DicomException("Invalid image frame size");
			}
			frameSize *= bytesPerSample;
		}
		// Each frame must fit an int-sized buffer and all frames must fit the element length: with
		// 2 frames in 1,000,000 bytes, any frame over 500,000 bytes is rejected. A negative
		// element length skips only the second check.
		if (frameSize > Integer.MAX_VALUE
				|| (numberOfFrames > 0 && pixelDataLength >= 0
						&& frameSize > pixelDataLength / numberOfFrames)) {
			throw new DicomException("Invalid image frame size");
		}
		// With zero frames, frameBytes stays 0 and the loop does nothing, so a count of 0 is
		// returned and the listener skips the whole element.
		int frameBytes = (int) frameSize;

		int totalBytesRead = 0;

		for (int i = 0; i < numberOfFrames; i++) {

			ByteBuffer image = getByteBufferForFilling(consumer.getOffsetHint(), frameBytes);
			// The count can fall short of frameBytes if the stream ends early, since
			// readIntoBuffer stops at end of stream.
			totalBytesRead += readIntoBuffer(input, image);

			consumer.processNextImage(ImageDataUtilities.createUncompressedImageData(image));

			releaseImage(image);
		}

		return totalBytesRead;
	}

	private long processEncodedJpegImages(DicomObjectConsumer consumer,
			InputStream input, int numberOfFrames) throws IOException, DicomException {

		EncapsulatedImageStreamReader imageReader = new EncapsulatedImageStreamReader(new StreamDataReader(input), numberOfFrames);

		for (int i = 0; i < numberOfFrames; i++) {

			EncapsulatedImageStreamReader.EncapsulatedFrameData frame = imageReader.readNextFrame();
			byte[] singleFrameCompressedData = frame.getCompressedData();

			// The decoder is looked up from the transfer syntax for each frame and returns a
			// decoded copy, which is wrapped here rather than taken from the pool.
			ByteBuffer uncompressedData = ByteBuffer.wrap(PixelDataDecoding.getPixelDataDecoder(mTransferSyntax)
					.decode(singleFrameCompressedData).getDecodedPixelData());

			byte[] compressedDataFrame = frame.getAllBinaryData();
			ByteBuffer compressedData = getByteBufferForFilling(consumer.getOffsetHint(), compressedDataFrame.length);
			// Mark and reset return the position to the padded offset, so the consumer sees the
			// frame's binary data from its start.
			compressedData.mark();
			compressedData.put(compressedDataFrame);
			compressedData.reset();

			consumer.processNextImage(ImageDataUtilities.createCompressedImageData(uncompressedData, compressedData));
			// Only the pooled compressed buffer is recycled, because the decoded buffer wraps its
			// own array.
			releaseImage(compressedData);
		}
		// The returned count is used by the listener to skip any unread remainder of the element.
		return imageReader.getTotalReadBytes();
	}

	/**
	 * Writes straight into the backing array, so the buffer must be array-backed. It loops because
	 * read may return fewer bytes than requested, and it stops early at end of stream.
	 */
	private static int readIntoBuffer(InputStream input, ByteBuffer buffer) throws IOException {
		int lastNumBytesRead = 0;
		buffer.mark();

		int position = buffer.position();
		int endLimit = position + buffer.remaining();
		byte[] backingArray = buffer.array();

		while (position < endLimit && (lastNumBytesRead = input.read(backingArray, position, endLimit - position)) != -1) {
			position += lastNumBytesRead;
		}

		// Restores the starting position so callers read the filled bytes from the start, and the
		// returned difference is the number of bytes stored.
		buffer.reset();
		return position - buffer.position();
	}

	private ByteBuffer getByteBufferForFilling(int offsetHint, int size) {
		// Rounds an odd hint up to even, e.g. hint 7 gives offset 8, so a 100-byte frame needs a
		// buffer of at least 108 bytes with position 8 and limit 108.
		int offsetPosition = offsetHint + offsetHint % 2;
		ByteBuffer image = mPool.getBuffer(offsetPosition + size);
		image.position(offsetPosition).limit(offsetPosition + size);
		image.order(ByteOrder.LITTLE_ENDIAN);
		return image;
	}

	private void releaseImage(ByteBuffer image) {
		mPool.recycleBuffer(image);
	}

	private static class StreamDataReader implements EncapsulatedImageStreamReader.EncapsulatedImageDataReader {
		private final InputStream mInputStream;

		public StreamDataReader(InputStream inputStream) {
			mInputStream = inputStream;
		}

		@Override
		public int readNextBytes(ByteBuffer buffer) throws IOException {
			return readIntoBuffer(mInputStream, buffer);
		}

		@Override
		public int skipBytes(int numberOfBytesToSkip) throws IOException {
			if (numberOfBytesToSkip < 0) {
				throw new IOException("Invalid number of bytes to skip: " + numberOfBytesToSkip);
			}
			// Skips by reading and discarding through a buffer of at most 8192 bytes, e.g. 20,000
			// bytes take reads of 8192, 8192 and 3616. It stops at end of stream and returns fewer
			// bytes than requested in that case.
			ByteBuffer buffer = ByteBuffer.allocate(Math.min(numberOfBytesToSkip, 8192));
			int totalSkipped = 0;
			while (totalSkipped < numberOfBytesToSkip) {
				buffer.clear();
				buffer.limit(Math.min(buffer.capacity(), numberOfBytesToSkip - totalSkipped));
				int bytesRead = readNextBytes(buffer);
				if (bytesRead <= 0) {
					break;
				}
				totalSkipped += bytesRead;
			}
			return totalSkipped;
		}
	}
}
