package com.esri.arcgis.st.io.shapefile;

import com.esri.core.geometry.Envelope2D;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The class is used to look at the header of the stream being read from the shape file
 * as well as to write the bytes of the header.
 */
public class ShpFileHeader {
    /**
     * The shp file has a code indicating it is a shapefile.
     */
    int fileCode = 9994;
    /**
     * The file length is the size of the shp file header and all shapes written, in 16-bit words.
     */
    int fileLength;
    /**
     * The version of the file.
     */
    int version = 1000;
    /**
     * The type of the geometries in the shapefile.
     */
    ShpGeometryType type = ShpGeometryType.NULL;

    /**
     * The extent of the shp file.
     */
    Envelope2D extent = new Envelope2D();
    /**
     * The ranges of the z values.
     */
    double zmin, zmax;
    /**
     * The ranges of the m values.
     */
    double mmin, mmax;

    /**
     * Reads the header of the stream and stores all the values in a shpFileHeader class.
     *
     * @param stream The stream being read.
     * @return The filled in ShpFileHeader object.
     * @throws IOException If the stream can not be read.
     */
    public static ShpFileHeader read(DataInputStream stream) throws IOException {
        ShpFileHeader header = new ShpFileHeader();
        ByteBuffer buffer = ByteBuffer.allocate(100).order(ByteOrder.BIG_ENDIAN);
        stream.readFully(buffer.array());
        header.fileCode = buffer.getInt(0);
        // The file code and the file length are big-endian and the length is counted in 16-bit
        // words; the rest of the header is little-endian.
        header.fileLength = buffer.getInt(24);

        buffer.order(ByteOrder.LITTLE_ENDIAN);
        header.version = buffer.getInt(28);
        // An unknown type value yields null here.
        header.type = ShpGeometryType.fromValue(buffer.getInt(32));

        header.extent = new Envelope2D();
        header.extent.xmin = buffer.getDouble(36);
        header.extent.ymin = buffer.getDouble(44);
        header.extent.xmax = buffer.getDouble(52);
        header.extent.ymax = buffer.getDouble(60);

        header.zmin = buffer.getDouble(68);
        header.zmax = buffer.getDouble(76);

        header.mmin = buffer.getDouble(84);
        header.mmax = buffer.getDouble(92);

        return header;
    }

    /**
     * Returns the bytes of the shpFileHeader.
     *
     * @return Returns the bytes of the shpFileHeader.
     */
    public byte[] getBytes() {
        // The 100-byte layout must match read(): the file code at 0 and the length at 24 are
        // big-endian, and the version, type, extent, z range and m range from byte 28 on are
        // little-endian.
        ByteBuffer buffer = ByteBuffer.allocate(100).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(0, this.fileCode);
        buffer.putInt(24, this.fileLength);

        // Switching the byte order affects only the absolute puts after this line; the ints
        // already written stay big-endian.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(28, this.version);
        buffer.putInt(32, this.type.getValue());

        buffer.putDouble(36, this.extent.xmin);
        buffer.putDouble(44, this.extent.ymin);
        buffer.putDouble(52, this.extent.xmax);
        buffer.putDouble(60, this.extent.ymax);

        buffer.putDouble(68, this.zmin);
        buffer.putDouble(76, this.zmax);

        buffer.putDouble(84, this.mmin);
        buffer.putDouble(92, this.mmax);
        return buffer.array();
    }

    /**
     * Writes the bytes of the shpFileHeader to the ByteArrayOutputStream.
     *
     * @param stream The stream to write the header bytes to.
     * @throws IOException If the bytes can not be written.
     */
    public void write(ByteArrayOutputStream stream) throws IOException {
        stream.write(getBytes());
    }
}
