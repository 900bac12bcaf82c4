/*
 * Holds and encodes the dBase header: a 32-byte main block, one 32-byte descriptor per field and a
 * 0x0D terminator. read parses a stream into a header, picks the charset for text fields and
 * assigns each field its byte offset inside a record; write recomputes headerLength and
 * recordLength from the fields, assigns the same offsets and emits the bytes. Values sit
 * little-endian at fixed absolute offsets in the 32-byte block.
 */
package com.esri.arcgis.st.io.shapefile;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class DBaseFileHeader {

    /**
     * headerLength and recordLength are recomputed by write; the others come from the file on read
     * or from the writer.
     */
    public int version;
    public int recordCount;
    public int headerLength;
    public int recordLength;
    public int localeId;
    public Charset charset;
    List<FieldDescriptor> fields;

    public DBaseFileHeader() {
        this.recordCount = 0;
        this.fields = new ArrayList<DBaseFileHeader.FieldDescriptor>();
        this.charset = null;
    }

    public static DBaseFileHeader read(DataInput input, Charset charset) throws IOException  {
        // Only version 0x03 is accepted; any other first byte, including 0x83, throws IOException.
        int version = input.readByte();
        if (version == DBaseFile.VERSION_DB3) {
            // Byte 0 is left empty and bytes 1 to 31 filled so that absolute offsets match the
            // file: record count at 4, header length at 8, record length at 10 read as unsigned,
            // locale id at 29.
            ByteBuffer bbHeader = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
            input.readFully(bbHeader.array(), 1, 31);
            DBaseFileHeader header = new DBaseFileHeader();
            header.version = version;
            header.recordCount = bbHeader.getInt(4);
            header.headerLength = bbHeader.getShort(8);
            header.recordLength = bbHeader.getShort(10) & 0xFFFF;
            header.localeId = bbHeader.get(29) & 0xFF;
            // A charset passed in wins; otherwise the locale id byte is looked up, and an unknown
            // id gives UTF-8.
            if (charset == null) {
                LocaleId locale = LocaleId.lookup(header.localeId);
                if (locale == null) {
                    header.charset = Charset.forName("UTF-8");
                } else {
                    header.charset = locale.toCharset();
                }
            } else {
                header.charset = charset;
            }
            // Offset 1 skips the deletion flag at the start of each record.
            int offset = 1;
            // Reads descriptors until the 0x0D terminator or until another would pass the header
            // length; with headerLength 97, two fields are read and the third check, 112 > 97,
            // stops. The stream may end up before or after the terminator, so callers seek to
            // headerLength rather than relying on the position.
            while (header.fields.size()*32+48 <= header.headerLength) {
                FieldDescriptor fieldDesc = FieldDescriptor.read(input, header.charset);
                if (fieldDesc == null) {
                    break;
                }
                header.fields.add(fieldDesc);
                fieldDesc.byteOffset = offset;
                offset += fieldDesc.length;
            }
            return header;
        } else {
            throw new IOException("DBF version not supported");
        }
    }

    public void write(ByteArrayOutputStream output) throws IOException {
        // For two fields of widths 11 and 8 this gives headerLength 97 and recordLength 20, the
        // extra 1 being the deletion flag byte.
        headerLength = 32 + 32*fields.size() + 1; // header len plus man. field len plus CR byte
        recordLength = 1;
        for (DBaseFileHeader.FieldDescriptor desc : fields) {
            recordLength += desc.length;
        }
        ByteBuffer bbHeader = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian putInt puts 0x03 in byte 0 and zeros in bytes 1 to 3; bytes left unset,
        // including the locale id, stay zero.
        bbHeader.putInt(0, DBaseFile.VERSION_DB3);
        bbHeader.putInt(4, recordCount);
        bbHeader.putShort(8, (short)headerLength);
        bbHeader.putShort(10, (short)recordLength);
        output.write(bbHeader.array());

        int offset = 1;
        for (DBaseFileHeader.FieldDescriptor desc : fields) {
            // Offsets set here are the ones Writer.write uses to place each value.
            desc.byteOffset = offset;
            desc.write(output);
            offset += desc.length;
        }
        output.write(0x0D); // header terminator
    }

    @Override
    public String toString() {
        return String.format("DBFFieldDesc(version=%d,record-count=%d,header-length=%d,record-length=%d)", version, recordCount, headerLength, recordLength);
    }

    static class FieldDescriptor {
        public String name;
        public char type;
        public short length;
        public int decimalCount;
        public int byteOffset;

        public static FieldDescriptor read(DataInput input, Charset cs) throws IOException  {
            byte first = input.readByte();
            // 0x0D in the first slot marks the end of the descriptors, not a field.
            if (first == 0x0D) {
                return null;
            }
            FieldDescriptor desc = new FieldDescriptor();
            ByteBuffer bbFieldDesc = ByteBuffer.allocate(32);
            // first byte already read to look for the header terminator
            input.readFully(bbFieldDesc.array(), 1, 31);
            bbFieldDesc.put(0,first); // note position not reset because read is absolute
            // The name is up to 11 bytes ending at the first zero byte; the type code is at 11,
            // the width at 16 read unsigned so up to 255, and the decimal count at 17 as a signed
            // byte.
            desc.name = DBaseDataType.readNullTerminatedString(bbFieldDesc,0,11, cs);
            desc.type = (char)bbFieldDesc.get(11);
            desc.length = (short)(bbFieldDesc.get(16) & 0xFF);
            desc.decimalCount = bbFieldDesc.get(17);
            return desc;
        }

        public void write(ByteArrayOutputStream output) throws IOException  {
            ByteBuffer bbFieldDesc = ByteBuffer.allocate(32);
            // Names are cut to 11 characters and encoded as US-ASCII; unused bytes stay zero, so
            // shorter names end in a zero byte as read expects.
            bbFieldDesc.put(name.substring(0, Math.min(name.length(),11)).getBytes("US-ASCII"));
            bbFieldDesc.put(11,(byte)type);
            // The width is stored as one byte; 254 is written as 0xFE and comes back as 254
            // through the unsigned read.
            bbFieldDesc.put(16,(byte)length);
            bbFieldDesc.put(17,(byte)decimalCount);
            output.write(bbFieldDesc.array());
        }

        @Override
        public String toString() {
            return String.format("DBFHeader(name=%s,type=%s,length=%d,decimal-count=%d)", name, type, length, decimalCount);
        }
    }

}
