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

/**
 * DicomObject producer for an InputStream
 */
public class StreamDicomObjectProducer implements DicomObjectProducer
{

	private final ByteBufferPool mPool;
	private final InputStream mInput;
	private final int mTransferSyntax;

	public StreamDicomObjectProducer( InputStream input, ByteBufferPool pool, int transferSyntax )
	{
		mPool = pool;
		mInput = input;
		mTransferSyntax = transferSyntax;
	}

	/**
	 * Process the whole dicom object by reading the attributes using the DicomReader, and the pixel data frame by
	 * frame from the stream.
	 * 
	 * @param consumer
	 *            Consumer that will be notified of each image and frame read.
	 * @throws DicomException
	 * @throws IOException
	 */
	@Override
	public void processDicomObject( DicomObjectConsumer consumer )
		throws DicomException, IOException
	{
		BufferedInputStream input = new BufferedInputStream( mInput );

		// The anonymous listener can only capture final locals, so the flag and the exception
		// travel in one-element arrays.
		final boolean[] hasPixelData = new boolean[] { false }; // use array to handle referencing issue
		final Exception[] exceptionToThrow = new Exception[1]; // use array to handle referencing issue

		TagReadListener listener = createPixelReadListener( consumer, hasPixelData, exceptionToThrow );

		DicomReader reader = new DicomReader();
		reader.addTagReadListener( listener, 1184 );

		try
		{
			DicomObject object = readDicomObject( input, reader );
			// afterHeader cannot throw checked exceptions, so a failure is kept and rethrown here
			// once reading stops.
			if( exceptionToThrow[0] != null )
			{
				Exception e = exceptionToThrow[0];
				if( e instanceof DicomException )
				{
					throw (DicomException)e;
				}
				if( e instanceof IOException )
				{
					throw (IOException)e;
				}
				throw new IllegalStateException( "Unexpected exception while reading dicom object", e );
			}

			if( !hasPixelData[0] ) // without pixel data the consumer has not been given the header yet
			{
				consumer.startProcessing( object, getOutputTransferSyntax() );
			}
		}
		finally
		{
			// finishProcessing runs even when reading or the consumer fails.
			consumer.finishProcessing();
		}
	}

	private int getOutputTransferSyntax()
	{
		// Encapsulated input keeps its syntax because frames are forwarded still encoded. Every
		// other syntax is reported as 8194.
		return JdtUtil.isEncapsulatedTransferSyntax( mTransferSyntax ) ? mTransferSyntax : 8194;
	}

	protected DicomObject readDicomObject( BufferedInputStream input, DicomReader reader )
		throws IOException, DicomException
	{
		return reader.read( input, mTransferSyntax, true );
	}

	private TagReadListener createPixelReadListener( final DicomObjectConsumer consumer, final boolean[] hasPixelData,
		final Exception[] exceptionToThrow )
	{
		TagReadListener listener = new TagReadListener()
		{

			@Override
			public void afterHeader( TagReadEvent event )
			{
				event.setDataReadStatus( 0 );// undefined

				DicomObject object = event.getDicomObject();
				// Nested elements, whose object has a parent, keep status 0. Only the top-level
				// element is streamed to the consumer.
				if( object.getParent() != null )
				{
					return;
				}

				hasPixelData[0] = true;

				event.setDataReadStatus( 3 ); // so we read, decode, then continue

				// The length is taken as unsigned 32 bits: an int of -2 becomes 4294967294.
				long streamLength = (long)event.getLength() & 0X00000000FFFFFFFF;

				Exception exception = null;
				try
				{
					InputStream input = event.getInputStream();
					long readBytes = processHeaderAndImages( consumer, object, input );
					// The rest of the element is skipped so the reader resumes right after it.
					if( readBytes < streamLength )
					{
						// skip the bytes the frames did not consume
						input.skipNBytes( streamLength - readBytes );
					}
				}
				catch( DicomException e )
				{
					exception = e;
				}
				catch( IOException e )
				{
					exception = e;
				}

				if( exception != null )
				{
					event.setStopReading( true );
					exceptionToThrow[0] = exception;
				}
			}

		};
		return listener;
	}

	/**
	 * Pass the header to the consumer, then read each frame of the pixel data from the stream.
	 * 
	 * @param consumer
	 *            Consumer that will get the images.
	 * @param object
	 *            Dicom object related to the images to process
	 * @param input
	 *            Stream containing the pixel data.
	 * @return the number of bytes read from the stream
	 * @throws IOException
	 * @throws DicomException
	 */
	private long processHeaderAndImages( DicomObjectConsumer consumer, DicomObject object, InputStream input )
		throws DicomException, IOException
	{
		consumer.startProcessing( object, getOutputTransferSyntax() );

		int numberOfFrames = DicomScpUtilities.getNumberOfFrames( object );

		if( JdtUtil.isEncapsulatedTransferSyntax( mTransferSyntax ) )
		{
			return processEncodedJpegImages( consumer, input, numberOfFrames );
		}
		return processUncompressedImages( consumer, object, input, numberOfFrames );
	}

	private long processUncompressedImages( DicomObjectConsumer consumer, DicomObject object, InputStream input,
		int numberOfFrames )
		throws IOException, DicomException
	{
		int imageSize = 0;
		if( numberOfFrames != 0 )
		{
			// Computed in long so an oversized product is rejected rather than wrapping. For
			// example, 512*512 pixels, 1 sample and 2 bytes give 524288 bytes per frame.
			long computedSize = (long)DicomScpUtilities.getNumberOfPixels( object )
					* DicomScpUtilities.getSamplesPerPixel( object ) * DicomScpUtilities.getBytesPerSample( object );
			if( computedSize < 0 || computedSize > Integer.MAX_VALUE )
			{
				throw new IOException( "Invalid image size: " + computedSize );
			}
			imageSize = (int)computedSize;
		}

		int readSoFar = 0;
		for( int frameNumber = 0; frameNumber < numberOfFrames; frameNumber++ )
		{
			ByteBuffer imageBuffer = getByteBufferForFilling( consumer.getOffsetHint(), imageSize );
			readSoFar += readIntoBuffer( input, imageBuffer );
			consumer.processNextImage( ImageDataUtilities.createUncompressedImageData( imageBuffer ) );
			// The buffer returns to the pool right after processNextImage, so the consumer must be
			// done with it by then.
			releaseImage( imageBuffer );
		}
		return readSoFar;
	}

	private long processEncodedJpegImages( DicomObjectConsumer consumer, InputStream input, int numberOfFrames )
		throws IOException, DicomException
	{
		EncapsulatedImageStreamReader reader = new EncapsulatedImageStreamReader( new StreamDataReader( input ),
			numberOfFrames );
		for( int frameNumber = 0; frameNumber < numberOfFrames; frameNumber++ )
		{
			EncapsulatedImageStreamReader.EncapsulatedFrameData data = reader.readNextFrame();
			byte[] compressedData = data.getCompressedData();
			// only need to get inner buffer.
			ByteBuffer decodeBuffer = ByteBuffer.wrap( PixelDataDecoding.getPixelDataDecoder( mTransferSyntax )
				.decode( compressedData ).getDecodedPixelData() );

			byte[] metaData = data.getAllBinaryData();
			ByteBuffer encodedBuffer = getByteBufferForFilling( consumer.getOffsetHint(), metaData.length );
			encodedBuffer.mark();
			encodedBuffer.put( metaData );
			// reset returns the position to the offset where the copied data begins.
			encodedBuffer.reset();

			consumer.processNextImage( ImageDataUtilities.createCompressedImageData( decodeBuffer, encodedBuffer ) );

			releaseImage( encodedBuffer );
		}

		return reader.getTotalReadBytes();
	}

	private static int readIntoBuffer( InputStream input, ByteBuffer imageBuffer )
		throws IOException
	{
		int readBytes = -1;
		imageBuffer.mark();
		// Indexes the backing array by position, so the buffer must be array-backed with an array
		// offset of zero.
		int position = imageBuffer.position();
		int end = position + imageBuffer.remaining();
		byte[] array = imageBuffer.array();
		while( position < end && ( readBytes = input.read( array, position, end - position ) ) != -1 )
		{
			position += readBytes; // keep looping until reading all bytes requested.
		}

		// Position is restored so the caller sees the frame from its start. The count is below
		// remaining only at end of stream.
		imageBuffer.reset();
		return position - imageBuffer.position();
	}

	private ByteBuffer getByteBufferForFilling( int hint, int size )
		throws IOException
	{
		// Rounds an odd hint up: 7 becomes 8, and 6 stays 6.
		hint = hint + hint % 2; // correctly align data as if we are now reading from the start of the stream.
		if( hint < 0 || size < 0 || (long)hint + size > Integer.MAX_VALUE )
		{
			throw new IOException( "Invalid buffer size: " + size + " at offset " + hint );
		}
		ByteBuffer byteBuffer = mPool.getBuffer( hint + size ); // make space for the offset.
		// Bytes before the hint stay unused, so the data sits at the offset the consumer asked
		// for.
		byteBuffer.position( hint ).limit( hint + size ); // slice buffer to simulate starting from the offset.
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		return byteBuffer;
	}

	private void releaseImage( ByteBuffer currentImage )
	{
		mPool.recycleBuffer( currentImage );
	}

	private static class StreamDataReader implements EncapsulatedImageStreamReader.EncapsulatedImageDataReader
	{
		private final InputStream mInputStream;

		public StreamDataReader( InputStream inputStream )
		{
			mInputStream = inputStream;
		}

		@Override
		public int readNextBytes( ByteBuffer byteBuffer )
			throws IOException
		{
			return StreamDicomObjectProducer.readIntoBuffer( mInputStream, byteBuffer );
		}

		@Override
		public int skipBytes( int offsetTableLength )
			throws IOException
		{
			// Skips by reading into a throwaway buffer and returns how many bytes were actually
			// consumed.
			return readNextBytes( ByteBuffer.allocate( offsetTableLength ) );
		}
	}
}
