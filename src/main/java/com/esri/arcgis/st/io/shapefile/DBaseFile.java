/*
 * Reads and writes dBase III table files on Hadoop streams, using DBaseFileHeader for the header
 * and field descriptors and DBaseDataType for each field value. The Writer keeps the header and
 * all records in memory and writes them to the stream only on close, because the header's record
 * count is known only then; calls must go addField for each field, open, write per record, then
 * close. The Reader reads the header on open, then next loads one fixed-length record at a time
 * into a buffer that getValue and queryAllValues decode.
 */
package com.esri.arcgis.st.io.shapefile;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;

class DBaseFile {

    /**
     * File version bytes; DBaseFileHeader.read accepts only VERSION_DB3.
     */
    public static final int VERSION_DB3      = 0x03;
    public static final int VERSION_DB3_DBT  = 0x83;

    public static class Writer implements Closeable {

        /**
         * stream is the target file; header and body are buffered in memory until close.
         */
        FSDataOutputStream stream;
        ByteArrayOutputStream headerStream;
        ByteArrayOutputStream bodyStream;
        DBaseFileHeader header = new DBaseFileHeader();
        ByteBuffer recordBuffer;
        Charset charset;

        public Writer(FSDataOutputStream dbfStream, Charset charset) {
            this.stream = dbfStream;
            this.charset = charset;
        }

        /**
         * Must be called before write or close; checkOpen tests only bodyStream.
         */
        public void open() throws IOException {
            this.headerStream = new ByteArrayOutputStream();
            this.bodyStream = new ByteArrayOutputStream();
        }

        public void checkOpen() {
            if (bodyStream == null) {
                throw new UnsupportedOperationException("Writer is not open");
            }
        }

        /**
         * Strings added this way get the 254-byte default width.
         */
        public void addField(String name, DBaseDataType.JavaType type) {
        	header.fields.add(DBaseDataType.getFieldDescriptor(name, type, -1));
        }

        /**
         * Adds a field
         * @param name of field
         * @param type of field
         * @param length, the length only applies to String types (ignored for other types)
         */
        public void addField(String name, DBaseDataType.JavaType type, int length) {
        	header.fields.add(DBaseDataType.getFieldDescriptor(name, type, length));
        }

        private void writeHeader() throws IOException {
            header.write(headerStream);
        }

        /**
         * The first call writes the header once so that each field's byteOffset and the
         * recordLength get computed, so every field must be added before the first write.
         */
        public void write(Object [] values) throws IOException {
            checkOpen();
            if (recordBuffer == null) {
                writeHeader();
                recordBuffer = ByteBuffer.allocate(header.recordLength);
                recordBuffer.put(0, (byte)' '); // not deleted
            }
            // Values map to fields by position; a count mismatch throws before anything is written
            // for the record.
            if (values.length != header.fields.size()) {
            	throw new UnsupportedOperationException("Number of items in value array does not match the number of fields in the DBF file header");
            } else {
            	// Refilling with spaces each time clears the previous record, leaves null values
            	// blank and sets byte 0, the deletion flag, to space.
            	Arrays.fill(recordBuffer.array(), (byte)' ');
            	for (int i=0; i < values.length; i++) {
            		final DBaseFileHeader.FieldDescriptor desc = header.fields.get(i);
            		DBaseDataType.write(recordBuffer, desc.type, desc.byteOffset, desc.length, desc.decimalCount, values[i], charset);
            	}
            	bodyStream.write(recordBuffer.array());
            	// Counted only after the record bytes are buffered; close writes this count into
            	// the header.
            	header.recordCount++;
            }
        }

        @Override
        public void close() throws IOException {
            try {
                checkOpen();
                // The header buffered on the first write is discarded and rebuilt here so it
                // carries the final record count; header then body go to the stream.
                headerStream = new ByteArrayOutputStream();  
                header.write(headerStream);
                headerStream.writeTo(stream);
                bodyStream.writeTo(stream);
                headerStream.close();
                bodyStream.close();
            } finally {
                // The target stream is closed even when the writer was never opened and checkOpen
                // throws.
                stream.close();
            }
        }  
    }

    public static class Reader implements Closeable {

        private FSDataInputStream  stream;
        /**
         * initialRecord is where open positions the stream; currentRecord is the index of the next
         * record that next will read.
         */
        private int initialRecord;
        private int currentRecord;
        DBaseFileHeader header = null;
        private ByteBuffer bbRecord;
        private Charset charset;

        public Reader(FSDataInputStream stream, Charset charset) {
            init(stream, 0, charset);
        }

        public Reader(FSDataInputStream stream, int skipToRecord, Charset charset) {
            init(stream, skipToRecord, charset);
        }

        private void init(FSDataInputStream stream, int skipToRecord, Charset charset) {
            this.stream = stream;
            this.currentRecord = skipToRecord;
            this.initialRecord = skipToRecord;  // record to seek to when opened
            this.charset = charset;
        }

        /**
         * A second call does nothing. The first reads the header from the start, sizes the record
         * buffer, then seeks to headerLength + initialRecord * recordLength, e.g. 97 + 3 * 20 =
         * 157 for record 3; the long cast keeps large files from overflowing int.
         */
        public void open() throws IOException {
            if (header != null) {
                return;
            }
            stream.seek(0);
            header = DBaseFileHeader.read(stream, charset);
            bbRecord = ByteBuffer.allocate(header.recordLength).order(ByteOrder.LITTLE_ENDIAN);
            stream.seek(header.headerLength + (long)initialRecord * header.recordLength);
            // The constructor's charset (the .cpg code page) wins; when null, the header's locale id
            // or UTF-8 is used.
            this.charset = header.charset;
        }

        public void seekToRecord(int record) throws IOException {
            checkOpen();
            // Same offset formula as open; the following call to next reads this record.
            stream.seek(header.headerLength + (long)record * header.recordLength);
            currentRecord = record;
        }

        public void checkOpen() {
            if (header == null) {
                throw new UnsupportedOperationException("Reader not open");
            }  
        }

        public boolean next() throws IOException {
            checkOpen();
            try {
                // Reads exactly one record; reaching the end of the stream, even partway through a
                // record, ends iteration with false.
                stream.readFully(bbRecord.array());
            } catch(EOFException eof) {
                return false;
            }
            // After reading record n, currentRecord is n + 1.
            currentRecord++;
            return true;
        }

        public int getRecordCount() {
            return header.recordCount;
        }

        public int getCurrentRecord() {
            return currentRecord;
        }

        public boolean getIsDeleted() {
            // 0x20 is the space that marks a live record; any other byte counts as deleted.
            return bbRecord.get(0) != 0x20; // not space --> deleted
        }


        /**
         * Fills the given values array with the values of the current record
         */
        public void queryAllValues(Object [] values) {
            // The caller supplies the array, and it must have exactly one slot per field.
            if (values == null || values.length != header.fields.size()) {
                throw new IllegalArgumentException("values.length must equal the fields count");
            }
            for (int i=0; i < values.length; i++) {
            	values[i] = getValue(i);
            }
        }

        /**
         * Decodes from the record last loaded by next, with the charset chosen in open; an index
         * outside the fields throws from List.get.
         */
        public Object getValue(int index) {
            final DBaseFileHeader.FieldDescriptor desc = header.fields.get(index);
            return DBaseDataType.read(bbRecord, desc.type, desc.byteOffset, desc.length, desc.decimalCount, charset); 
        }

        public int getFieldCount() {
            checkOpen();
            return header.fields.size();
        }

        /**
         * Each descriptor is copied into a new DBaseField, so the list is detached from the
         * header.
         */
        public List<DBaseField> getFields() {
            checkOpen();
            return header.fields.stream().map(f -> new DBaseField(f.name, f.type, f.length, f.decimalCount)).collect(Collectors.toList());
        }
        
        public List<String> getFieldNames() {
            checkOpen();
            return  header.fields.stream().map(f -> f.name).collect(Collectors.toList());
        }

        public List<Character> getFieldTypes() {
            checkOpen();
            return  header.fields.stream().map(f -> f.type).collect(Collectors.toList());
        }

        @Override
        public void close() {
            // Any failure while closing the stream is swallowed.
            try {
                stream.close();
            } catch (Exception e) {} 
        }
    }
}
