package com.esri.arcgis.st.io.shapefile;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorExportToESRIShape;
import com.esri.core.geometry.OperatorImportFromESRIShape;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;

/**
 * ShpFile contains reader and writer classes for accessing both the .shp and .shx files.
 */
class ShpFile {

    /**
     * The Reader class is used to query a stream to read the geometry of each shape
     * and the shape bytes.
     */
    public static class Reader implements Closeable {
        /**
         * Operator used to build geometries from ESRI shape bytes.
         */
        private final OperatorImportFromESRIShape importShape = OperatorImportFromESRIShape.local();
        /**
         * ByteBuffer used when reading a shape's record header.
         */
        private ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
        /**
         * The shape property bytes of the current record.  This array is reused so
         * it has to be copied if it will be stored.
         */
        private byte[] shape = new byte[20];

        /**
         * Bookkeeping for current record.
         */
        private class Record {
            /**
             * The record number of the current record.
             */
            int position;
            /**
             * The length of the record to read.
             */
            int length;
        }

        /**
         * Bookkeeping for the current record.
         */
        private final Record record = new Record();
        /**
         * The stream used when reading in the input stream
         */
        private final FSDataInputStream stream;
        /**
         * Check to see if the stream has been open yet.
         */
        private boolean open = false;
        /**
         * The ShpFileHeader object including all the bookkeeping for the shp file.
         */
        private ShpFileHeader fileHeader;

        /**
         * Constructs a reader using the given stream.
         *
         * @param stream The stream to read shape properties from.
         */
        public Reader(FSDataInputStream stream) {
            this.stream = stream;
        }

        /**
         * Reads the header of the stream.
         *
         * @throws IOException If the header can not be read or the stream is closed.
         */
        public void open() throws IOException {
            this.fileHeader = ShpFileHeader.read(stream);
            open = true;
        }

        /**
         * Moves to the given byte position in the file being read.
         *
         * @param byteOffset The index of where to move the reader.
         * @throws IOException If the file can not be seeked.
         */
        public void seek(long byteOffset) throws IOException {
            stream.seek(byteOffset);
        }

        /**
         * Protects against using the reader before the stream has been opened.
         */
        public void checkOpen() {
            if (!this.open) {
                throw new UnsupportedOperationException("Reader is not open");
            }
        }

        /**
         * Retrieves the envelope of all geometries within the shp file.
         *
         * @return The 2D envelope of all geometries within the shp file.
         */
        public Envelope2D getExtent() {
            checkOpen();
            return this.fileHeader.extent;
        }

        /**
         * Retrieves the geometry type of all geometries within the shp file.
         *
         * @return The geometry type of all geometries within the shp file.
         */
        public Geometry.Type getGeometryType() {
            checkOpen();
            return this.fileHeader.type.getNativeType();
        }

        /**
         * Creates and returns the shape from the current record. The ArcGIS core classes are used
         * to create geometry of any supported geometry type.
         * The reused shape buffer is sliced to the record length when it is larger than the record.
         *
         * @return The shape from the current record.
         */
        public Geometry getGeometry() {
            // Only the first record.length bytes hold the current record; the rest of the reused
            // array may hold bytes from an earlier, longer record.
            ByteBuffer bbShape = ByteBuffer.wrap(shape, 0, record.length);
            if (record.length < shape.length) {
                // slice() makes the new buffer start at index 0 with capacity equal to the record
                // length, so the importer cannot see stale trailing bytes.
                bbShape = bbShape.slice();
            }
            // Shape content is little-endian, unlike the big-endian record header.
            bbShape.order(ByteOrder.LITTLE_ENDIAN);
            return importShape.execute(0, Geometry.Type.Unknown, bbShape);
        }

        /**
         * The shape bytes from the current record.
         *
         * @return A new array of bytes i.e. a copy of the array.
         */
        public byte[] getGeometryBytes() {
            // Copying keeps the returned array stable when the next call to next() overwrites the
            // reused buffer.
            return Arrays.copyOf(this.shape, this.record.length);
        }

        /**
         * @return The current record number.
         */
        public int getRecordNumber() {
            return record.position;
        }

        /**
         * Reads the next record from the input stream.
         *
         * @return True if a record was read, false at end of stream.
         * @throws IOException If the stream can not be read.
         */
        public boolean next() throws IOException {
            checkOpen();
            try {
                // The 8-byte header holds the record number and the content length, both
                // big-endian; an EOFException here means the file has no more records.
                stream.readFully(header.array());
                record.position = header.getInt(0);
                // Lengths are stored in 16-bit words, so a stored value of 10 means 20 bytes; the
                // long multiply avoids int overflow.
                long length = header.getInt(4) * 2L;
                long fileEnd = fileHeader.fileLength * 2L;
                // A negative length, one too large for an array, or one that runs past the length
                // declared in the file header is treated as corruption instead of being read.
                if (length < 0 || length > Integer.MAX_VALUE || stream.getPos() + length > fileEnd) {
                    throw new IOException("Invalid record length " + length + " for record " + record.position);
                }
                record.length = (int) length;
                // The buffer only grows and is never shrunk, so it ends up sized for the largest
                // record seen so far.
                if (this.record.length > this.shape.length) {
                    this.shape = new byte[record.length];
                }
                // An EOFException from a truncated body also ends up as false, the same as a clean
                // end of stream.
                stream.readFully(this.shape, 0, record.length);
                return true;
            } catch (EOFException eof) {
                return false;
            }
        }

        /**
         * Closes the input stream, ignoring any errors.
         */
        @Override
        public void close() {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * The writer is used to write geometries to the shape property and index streams of a .shp and .shx file.
     * It accumulates the file length and envelope of the file.  The writer must be opened before it can be used.
     */
    public static class Writer implements Closeable {
        /**
         * Operator used to convert geometries to ESRI shape bytes.
         */
        private final OperatorExportToESRIShape exportShape = OperatorExportToESRIShape.local();
        /**
         * A reference to the Configuration being used.
         */
        Configuration conf;
        /**
         * Reference to the file stream of the .shp file and the file stream for
         * the shape index file.
         */
        FSDataOutputStream shpStream, shxStream;
        /**
         * ByteArrayOutStreams to hold the bytes written via this Writer.
         */
        ByteArrayOutputStream shpBodyStream, shxBodyStream, headerStream;
        /**
         * The ShpFileHeader object including all the bookkeeping for the shp file.
         */
        ShpFileHeader header = new ShpFileHeader();
        /**
         * The total envelope of all the geometries written.
         */
        Envelope2D totalExtent = new Envelope2D();
        /**
         * An envelope to hold the extent of a geometry.
         */
        Envelope2D geomExtent = new Envelope2D();
        /**
         * The record header.
         */
        ByteBuffer recordHeader = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
        /**
         * The current record in the shapefile.
         */
        int record = 1;
        /**
         * The current offset.
         */
        int offset = 0;

        /**
         * Instantiates a new record writer.
         *
         * @param shpStream A stream on which to write the .shp file.
         * @param shxStream A stream on which to write the .shx file.
         */
        public Writer(FSDataOutputStream shpStream, FSDataOutputStream shxStream) {
            this.shpStream = shpStream;
            this.shxStream = shxStream;
        }

        /**
         * Initialize the in-memory streams for the shp file and shx file.
         *
         * @throws IOException If one of the in memory streams can not be initialized.
         */
        public void open() throws IOException {
            shpBodyStream = new ByteArrayOutputStream();
            shxBodyStream = new ByteArrayOutputStream();
            headerStream = new ByteArrayOutputStream();
        }

        /**
         * Ensures the writer has been opened.
         */
        public void checkOpen() {

            if (shpBodyStream == null) {
                throw new UnsupportedOperationException("Writer is not open");
            }
        }

        /**
         * Writes a given geometry to the shp file. Note: The Geometry
         * types supported are predefined from the export shape methods in the
         * OperatorExportToESRIShape class.
         */
        public void write(Geometry geometry) throws IOException {
            checkOpen();
            // Accumulate header info
            geometry.queryLooseEnvelope2D(geomExtent);
            totalExtent.merge(geomExtent);

            // Only the first write fills in the header, and the 100-byte placeholder header moves
            // the offset past it, so the first record starts at byte 100.
            if (this.record == 1) {
                // The first geometry decides the shape type of the file.
                this.header.type = ShpGeometryType.fromType(geometry.getType(), geometry.hasZ(), geometry.hasM());
                this.header.write(this.headerStream);
                this.offset += 100;
            }

            ByteBuffer bytes = exportShape.execute(0, geometry);
            this.recordHeader.putInt(0, this.record);
            // The content length is given in 16-bit words and does not include the 8-byte record
            // header.
            this.recordHeader.putInt(4, bytes.array().length / 2);

            this.shpBodyStream.write(this.recordHeader.array());
            this.shpBodyStream.write(bytes.array());
            // The index entry reuses the record header: offset in 16-bit words, then content length
            this.recordHeader.putInt(0, this.offset / 2);
            this.shxBodyStream.write(this.recordHeader.array());

            this.record += 1;
            // The next record starts after this record's 8-byte header plus its content.
            this.offset += bytes.array().length + 8;
        }

        /**
         * Write the shp header at the top of the file.
         * Copy in-memory streams to the file streams.
         * Each byte array is closed after they are copied to the real output streams.
         */
        @Override
        public void close() throws IOException {
            try {
                this.header.extent = totalExtent;
                // The 100-byte header is written even when no geometry was, so the length covers
                // the header and the body in words.
                int headerSize = 100;
                header.fileLength = (shpBodyStream.size() + headerSize) / 2;
                // The header is written again now that the extent and length are final; the
                // placeholder bytes from the first write are discarded.
                headerStream = new ByteArrayOutputStream();
                header.write(headerStream);
                headerStream.writeTo(shpStream);
                shpBodyStream.writeTo(shpStream);

                // Each .shx entry is 8 bytes, so n records give (8n + 100) / 2 words.
                header.fileLength = (shxBodyStream.size() + headerSize) / 2;
                headerStream = new ByteArrayOutputStream();
                header.write(headerStream);
                headerStream.writeTo(shxStream);
                shxBodyStream.writeTo(shxStream);

                headerStream.close();
                shpBodyStream.close();
                shxBodyStream.close();
            } finally {
                try {
                    shpStream.close();
                } finally {
                    shxStream.close();
                }
            }
        }

        /**
         * Ensure that the in memory streams are closed.
         */
        @Override
        public void finalize() {
            if (shpStream != null) {
                try {
                    this.close();
                } catch (Exception e) {
                }
            }
            try {
                super.finalize();
            } catch (Throwable t) {
            }
        }
    }
}
