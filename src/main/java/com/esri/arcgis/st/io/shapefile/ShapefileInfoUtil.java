/*
 * Builds the paths of a shapefile's sibling files by appending extensions to a shared base path,
 * and reads or writes the metadata they hold: record count and record offsets from the .shx index,
 * extent and geometry type from the .shp header, field list from .dbf, charset from .cpg and
 * spatial reference from .prj. Each read opens its own stream and closes it before returning, so
 * calls need no order and share no open state.
 */
package com.esri.arcgis.st.io.shapefile;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

class ShapefileInfoUtil {
  private static final String EXT_SHP = ".shp";
  private static final String EXT_DBF = ".dbf";
  private static final String EXT_SHX = ".shx";
  private static final String EXT_CPG = ".cpg";
  private static final String EXT_PRJ = ".prj";

  private String rootPath;
  FileSystem fs;

  ShapefileInfoUtil(FileSystem fs, String rootPath) {
    this.rootPath = rootPath;
    this.fs = fs;
  }

  private Path makePath(String ext) {
    return new Path(rootPath + ext);
  }

  /**
   * An IOException from the file system is reported as the file being absent.
   */
  private boolean checkExtExists(String ext) {
    try {
      return fs.exists(makePath(ext));
    } catch (IOException e) {
      // Shouldn't happen
      return false;
    }
  }

  public Path shpPath() {
    return makePath(EXT_SHP);
  }

  public Path dbfPath() {
    return makePath(EXT_DBF);
  }

  public Path shxPath() {
    return makePath(EXT_SHX);
  }

  public Path prjPath() {
    return makePath(EXT_PRJ);
  }

  public boolean shxExists() {
    return checkExtExists(EXT_SHX);
  }

  // 100-byte header followed by 8-byte index records
  public long calcRecordCount() throws IOException {
    // Subtracts the 100-byte header and divides by 8 bytes per entry; a 180-byte .shx gives (180 -
    // 100) / 8 = 10 records.
    return (fs.getFileStatus(makePath(EXT_SHX)).getLen() - 100L)
        / Integer.BYTES / 2;
  }

  /**
   * Entry n starts at 100 + 8 * n; its first int, read big-endian, is the record position in
   * two-byte units, so it is doubled. Record 3 is read at byte 124, and a stored 50 gives byte
   * offset 100.
   */
  public long readByteOffsetFromShx(long record) throws IOException {
    long shxOffset = 100L + Integer.BYTES * 2 * record;
    try (FSDataInputStream shx = fs.open(shxPath())) {
      shx.seek(shxOffset);
      return shx.readInt() * 2L;
    }
  }

  public Envelope2D readExtent() throws IOException {
    try (ShpFile.Reader reader = new ShpFile.Reader(fs.open(shpPath()))) {
      reader.open();
      return reader.getExtent();
    }
  }

  public Geometry.Type readGeometryType() throws IOException {
    try (ShpFile.Reader reader = new ShpFile.Reader(fs.open(shpPath()))) {
      reader.open();
      return reader.getGeometryType();
    }
  }

  public List<DBaseField> readSchema() throws IOException {
    // A null charset suffices here because only the field definitions are needed, not decoded
    // values.
    try (DBaseFile.Reader reader = new DBaseFile.Reader(fs.open(dbfPath()), null)) {
      reader.open();
      return reader.getFields();
    }
  }

  /**
   * Without a .cpg file UTF-8 is assumed. Otherwise the whole file content goes to
   * EsriCodePage.parse, which returns null for a name it cannot resolve, so callers can receive
   * null.
   */
  public Charset readCodePage() throws IOException, UnsupportedCharsetException {
    if (!fs.exists(makePath(EXT_CPG))) {
      // UTF-8 by default
      return Charset.forName("UTF-8");
    }
    InputStream stream = fs.open(makePath(EXT_CPG));
    try {
      StringWriter writer = new StringWriter();
      IOUtils.copy(stream, writer);
      String charsetString = writer.toString();
      return EsriCodePage.parse(charsetString);

    } finally {
      if (stream != null) {
        stream.close();
      }
    }
  }

  public SpatialReference readSpatialReference() throws IOException {
    if (!fs.exists(makePath(EXT_PRJ))) {
      return null;
    }
    StringBuilder wktext = new StringBuilder();
    try (BufferedReader br = new BufferedReader(
        new InputStreamReader(fs.open(makePath(EXT_PRJ))))) {
      String line;
      // Lines are joined with no separator, turning a WKT string broken over several lines back
      // into one string; a missing .prj yields null instead.
      while ((line = br.readLine()) != null) {
        wktext.append(line);
      }
    }
    return SpatialReference.create(wktext.toString());
  }

  /**
   * A null reference writes nothing and leaves any existing .prj untouched; otherwise the file at
   * the given path is created or replaced with the WKT text.
   */
  public void writeSpatialReference(FileSystem fs, Path path, SpatialReference sref) throws IOException {
    if (sref == null)
      return;
    try (FSDataOutputStream prjStream = fs.create(path)) {
      prjStream.writeBytes(sref.getText());
    }
  }

}
