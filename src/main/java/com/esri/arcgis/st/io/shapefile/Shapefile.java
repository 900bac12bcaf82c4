/*
 * Opens a shapefile as a group of sibling files sharing one base path (.shp, .shx, .dbf, .cpg,
 * .prj) on a Hadoop FileSystem, and hands out readers and writers that step geometry and
 * attributes together. Path building and metadata reads are delegated to a ShapefileInfoUtil built
 * from the same base path. The .shx index decides whether a reader can jump to a record number;
 * without it the record count stays -1 and seeking throws. Readers and writers must be opened
 * before use and closed afterwards.
 */
package com.esri.arcgis.st.io.shapefile;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class Shapefile {
  private String rootPath;
  FileSystem fs;
  ShapefileInfoUtil info;

  private boolean shxExists = false;
  /**
   * Stays -1 when no .shx exists, since the count is derived from the index file's length.
   */
  private long recordCount = -1;

  /**
   * Drops the last four characters of the path, the ".shp" extension that get() checks for, so
   * that siblings are formed by appending other extensions.
   */
  Shapefile(FileSystem fs, Path shpPath) throws IOException {
    rootPath = shpPath.toString().substring(0, shpPath.toString().length() - 4);
    this.fs = fs;
    info = new ShapefileInfoUtil(fs, this.rootPath);
    init();
  }

  private Path makePath(String ext) {
    return new Path(rootPath + ext);
  }

  private boolean checkExtExists(String ext) throws IOException {
    return fs.exists(makePath(ext));
  }

  private void init() throws IOException {
    shxExists = info.shxExists();
    if (shxExists) {
      recordCount = info.calcRecordCount();
    }
  }

  /**
   * The extension check ignores case, so "roads.SHP" is accepted as well as "roads.shp".
   */
  public static Shapefile get(FileSystem fs, Path shpPath) throws IOException {
    if (!shpPath.getName().toLowerCase().endsWith(".shp")) {
      throw new IOException("Not a shape file");
    }
    return new Shapefile(fs, shpPath);
  }

  public static Shapefile get(Configuration conf, Path shpPath)
      throws IOException {
    return get(shpPath.getFileSystem(conf), shpPath);
  }

  public Path getPath() {
    return info.shpPath();
  }

  public Path getDBFPath() {
    return info.dbfPath();
  }

  public Path getShxPath() {
    return info.shxPath();
  }

  public Path getPrjPath() {
    return info.prjPath();
  }

  public String getName() {
    return getPath().getName();
  }

  public long getRecordCount() {
    return recordCount;
  }

  public boolean canSplit() {
    return shxExists;
  }

  public Envelope2D readExtent() throws IOException {
    return info.readExtent();
  }

  public Geometry.Type readGeometryType() throws IOException {
    return info.readGeometryType();
  }

  public List<DBaseField> readSchema() throws IOException {
    return info.readSchema();
  }

  public Charset readCodePage() throws IOException, UnsupportedCharsetException {
    return info.readCodePage();
  }

  public SpatialReference readSpatialReference() throws IOException {
    return info.readSpatialReference();
  }

  public void writeSpatialReference(SpatialReference sref) throws IOException {
    info.writeSpatialReference(fs, getPrjPath(), sref);
  }

  public FeatureReader createFeatureReader() {
    return new FeatureReader(this.fs.getConf());
  }

  public FeatureReader createFeatureReader(int recordStart,
      int numRecordsToRead) {
    return new FeatureReader(fs.getConf(), recordStart, numRecordsToRead);
  }

  public FeatureWriter createFeatureWriter() {
    return createFeatureWriter(null);
  }

  /**
   * A null charset falls back to UTF-8 for the attribute table.
   */
  public FeatureWriter createFeatureWriter(Charset charset) {
    return new FeatureWriter(fs.getConf(),
        charset == null ? Charset.forName("UTF-8") : charset);
  }

  /**
   * Writes features into new .shp, .shx and .dbf files, creating or overwriting them in open();
   * each write() appends one geometry and its row of attributes.
   */
  public class FeatureWriter implements Closeable {
    private ShpFile.Writer shpWriter;
    private DBaseFile.Writer dbfWriter;
    private Charset charset;
    private Configuration conf;

    private FeatureWriter(Configuration conf, Charset charset) {
      this.conf = conf;
      this.charset = charset;
    }

    /**
     * On failure the shp stream is closed here only when the ShpFile.Writer was never built around
     * it, because close() releases writers, not raw streams; the error is then rethrown.
     */
    public void open() throws IOException {
      FileSystem fs = getPath().getFileSystem(conf);
      FSDataOutputStream shpStream = null;
      try {
        shpStream = fs.create(getPath());
        shpWriter = new ShpFile.Writer(shpStream, fs.create(getShxPath()));
        shpWriter.open();
        dbfWriter = new DBaseFile.Writer(fs.create(getDBFPath()), charset);
        dbfWriter.open();
      } catch (Exception e) {
        if (shpWriter == null && shpStream != null) {
          shpStream.close();
        }
        close();
        throw e;
      }

    }

    /**
     * dbfWriter is assigned only in open(), so fields can be added only after open() has
     * succeeded.
     */
    public void addField(String name, DBaseDataType.JavaType javaType) {
      dbfWriter.addField(name, javaType);
    }

    public void addField(String name, DBaseDataType.JavaType javaType,
        int length) {
      dbfWriter.addField(name, javaType, length);
    }

    public void write(Object[] attributes, Geometry geometry)
        throws IOException {
      shpWriter.write(geometry);
      dbfWriter.write(attributes);
    }

    /**
     * The finally block closes the attribute writer even when closing the geometry writer throws.
     */
    public void close() throws IOException {
      try {
        if (shpWriter != null) {
          shpWriter.close();
        }
      } finally {
        if (dbfWriter != null) {
          dbfWriter.close();
        }
      }
    }
  }

  /**
   * Reads features by advancing the .shp and .dbf readers in lockstep; numRecordsToRead of -1
   * means read to the end, and recordsRead counts only rows actually returned.
   */
  public class FeatureReader implements Closeable {
    private ShpFile.Reader shpReader;
    private DBaseFile.Reader dbfReader;
    private Configuration conf;
    private int recordStart = 0;
    private int numRecordsToRead = -1;
    private int recordsRead = 0;

    private FeatureReader(Configuration conf) {
      this.conf = conf;
    }

    private FeatureReader(Configuration conf, int recordStart,
        int numRecordsToRead) {
      this.conf = conf;
      this.recordStart = recordStart;
      this.numRecordsToRead = numRecordsToRead;
    }

    private void ensureOpen() throws IOException {
      if (shpReader == null) {
        throw new IOException("FeatureReader is not open");
      }
    }

    /**
     * The attribute reader gets the .cpg code page only when that file exists, otherwise null. If
     * opening it fails the already open geometry reader is closed before rethrowing. A recordStart
     * of 0 skips seeking, since the readers already begin at the first record.
     */
    public void open() throws IOException {
      FileSystem fs = getPath().getFileSystem(conf);
      shpReader = new ShpFile.Reader(fs.open(getPath()));
      shpReader.open();
      try {
        dbfReader = new DBaseFile.Reader(fs.open(getDBFPath()),
            checkExtExists(".cpg") ? readCodePage() : null);
        dbfReader.open();
      } catch (IOException e) {
        shpReader.close();
        throw e;
      }

      if (this.recordStart > 0) {
        seekToRecord(this.recordStart);
      }
    }

    /**
     * The geometry reader jumps to the byte offset stored in .shx for that record, and the
     * attribute reader seeks by record number, keeping both on the same feature. recordsRead is
     * not reset here.
     */
    public void seekToRecord(int record) throws IOException {
      if (!canSplit()) {
        throw new UnsupportedOperationException(
            "Shape file is missing index file (.shx)");
      }
      shpReader.seek(info.readByteOffsetFromShx(record));
      dbfReader.seekToRecord(record);
    }

    /**
     * With recordStart 10 and numRecordsToRead 5, open() seeks to record 10 and this returns true
     * five times, then false. If one file runs out before the other an IOException reports the
     * length mismatch.
     */
    public boolean next() throws IOException {
      ensureOpen();
      if (numRecordsToRead >= 0 && recordsRead >= numRecordsToRead) {
        return false;
      }
      boolean hasMoreGeometries = shpReader.next();
      boolean hasMoreAttributes = dbfReader.next();
      if (hasMoreAttributes != hasMoreGeometries) {
        throw new IOException("DBF length does not match SHP length.");
      }
      if (hasMoreAttributes && hasMoreGeometries) {
        recordsRead++;
        return true;
      }
      return false;
    }

    public void close() {
      if (shpReader != null) {
        shpReader.close();
      }
      if (dbfReader != null) {
        dbfReader.close();
      }
    }

    public int getAttributeCount() {
      return this.dbfReader.getFieldCount();
    }

    public Geometry getGeometry() {
      return shpReader.getGeometry();
    }

    public byte[] getGeometryBytes() {
      return shpReader.getGeometryBytes();
    }

    public Object getAttribute(int i) {
      return dbfReader.getValue(i);
    }

    public void queryAttributes(Object[] values) {
      dbfReader.queryAllValues(values);
    }

    /**
     * Allocates one slot per dBase field and fills it with the current row.
     */
    public Object[] getAttributes() {
      Object[] values = new Object[dbfReader.header.fields.size()];
      dbfReader.queryAllValues(values);
      return values;
    }

  }

}
