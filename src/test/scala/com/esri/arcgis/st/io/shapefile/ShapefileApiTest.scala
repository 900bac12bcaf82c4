/*
 * Tests the Shapefile API directly, without Spark datasets. `write` creates a shapefile through a
 * feature writer with the given dBase fields, adds spatial reference 4326 and reopens it. `pt` and
 * `path` build geometries, and `desc` turns any geometry into nested coordinate strings so shapes
 * compare by value. The tests read counts, type, code page, schema and records from a start index,
 * and decode text from the dBase language byte. They also cover unsupported field types, headers
 * split or cut short, and the point, multipoint and polyline kinds. Edited files are patched by
 * byte offset, and their Hadoop .crc sidecars are deleted so the checksummed local file system
 * does not reject the changed bytes.
 */
package com.esri.arcgis.st.io.shapefile

import java.io.{ByteArrayInputStream, DataInputStream, IOException, SequenceInputStream}
import java.nio.charset.Charset
import java.nio.file.Files
import java.util.Date

import com.esri.arcgis.st.TestSpark
import com.esri.arcgis.st.io.shapefile.DBaseDataType.JavaType._
import com.esri.core.geometry._
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class ShapefileApiTest {
  private val conf = new Configuration()

  /**
   * A NaN argument leaves Z or M unset, so pt(1, 2) is a plain 2D point.
   */
  private def pt(x: Double, y: Double, z: Double = Double.NaN, m: Double = Double.NaN) = {
    val p = new Point(x, y)
    if (!z.isNaN) p.setZ(z)
    if (!m.isNaN) p.setM(m)
    p
  }

  /**
   * Each Seq is one part: its head starts a new path and the remaining points are joined with
   * lineTo; g is returned to allow inline use.
   */
  private def path[T <: MultiPath](g: T, parts: Seq[Point]*): T = {
    parts.foreach { r => g.startPath(r.head); r.tail.foreach(g.lineTo) }
    g
  }

  /**
   * Gives one Seq of "x y z m" strings per part, so comparing two results checks coordinates, Z, M
   * and part boundaries together.
   */
  private def desc(g: Geometry): Seq[Seq[String]] = {
    def s(p: Point) = s"${p.getX} ${p.getY} ${p.getZ} ${p.getM}"
    g match {
      case p: Point => Seq(Seq(s(p)))
      case mp: MultiPoint => Seq((0 until mp.getPointCount).map(i => s(mp.getPoint(i))))
      case mp: MultiPath => (0 until mp.getPathCount).map(k => (mp.getPathStart(k) until mp.getPathEnd(k)).map(i => s(mp.getPoint(i))))
    }
  }

  /**
   * The charset defaults to null and is passed unchanged to createFeatureWriter.
   */
  private def write(dir: java.nio.file.Path, name: String, rows: Seq[(Seq[Any], Geometry)],
      fields: Seq[(String, DBaseDataType.JavaType)], charset: Charset = null) = {
    val file = Shapefile.get(conf, new Path(dir.toUri.toString, name))
    val w = file.createFeatureWriter(charset)
    w.open()
    fields.foreach { case (n, t) => w.addField(n, t, 5) }
    rows.foreach { case (a, g) => w.write(a.map(_.asInstanceOf[AnyRef]).toArray, g) }
    w.close()
    // The spatial reference is written after the writer is closed, and the file is fetched again
    // so later reads see the finished files.
    file.writeSpatialReference(SpatialReference.create(4326))
    Shapefile.get(conf, file.getPath)
  }

  @Test def writesAndReadsFromAStartRecord(): Unit = {
    val dir = TestSpark.tempDir("shpapi")
    // 18000 whole days after the epoch, in milliseconds.
    val day = new Date(86400000L * 18000)
    val fields = Seq("b" -> BYTE, "s" -> SHORT, "i" -> INT, "l" -> LONG, "f" -> FLOAT, "d" -> DOUBLE,
      "t" -> TIMESTAMP, "ok" -> BOOLEAN, "name" -> STRING)
    val holed = path(new Polygon, Seq(pt(0, 0, 1), pt(0, 2, 2, 9), pt(2, 2, 3), pt(2, 0, 4)),
      Seq(pt(.5, .5, 5), pt(1.5, .5, 6), pt(1.5, 1.5, 7)))
    // Three rows: all zeros with a small triangle, real values with a holed polygon carrying Z and
    // one M, and all nulls with an empty polygon; "café" needs the windows-1252 encoding.
    val file = write(dir, "t.shp", Seq(
      (Seq(0, 0, 0, 0, 0f, 0d, day, false, "zero"), path(new Polygon, Seq(pt(9, 9), pt(9, 8), pt(8, 8)))),
      (Seq(1.toByte, 2.toShort, 3, 4L, 1.25f, 2.5, day, true, "café"), holed),
      (Seq.fill(9)(null), new Polygon)), fields, Charset.forName("windows-1252"))
    // The .cpg names the code page that readCodePage must report.
    Files.write(dir.resolve("t.cpg"), "ANSI 1252".getBytes)

    assertEquals(3L, file.getRecordCount)
    assertEquals(Geometry.Type.Polygon, file.readGeometryType)
    assertEquals(4326, file.readSpatialReference.getID)
    assertEquals(Charset.forName("windows-1252"), file.readCodePage)
    // Integer fields come back one size wider: BYTE as SHORT, SHORT as INT and INT as LONG, so
    // LONG appears twice.
    assertEquals(Seq(SHORT, INT, LONG, LONG, FLOAT, DOUBLE, TIMESTAMP, BOOLEAN, STRING), file.readSchema.asScala.map(_.getJavaType))
    // Reading starts at the second record (index 1); only two records remain, so next() is true
    // twice and then false.
    val r = file.createFeatureReader(1, 5)
    r.open()
    assertTrue(r.next())
    // Each value is printed with its class name, and dates as epoch milliseconds, so both value
    // and Java type are checked.
    assertEquals(Seq("1/Short", "2/Integer", "3/Long", "4/Long", "1.25/Float", "2.5/Double", s"${day.getTime}/Timestamp", "true/Boolean", "café/String"),
      r.getAttributes.toSeq.map(v => s"${v match { case d: Date => d.getTime; case o => o }}/${v.getClass.getSimpleName}"))
    assertEquals(desc(holed), desc(r.getGeometry))
    assertTrue(r.next())
    // Only the first eight fields are compared for the all-null row; the string field is left out.
    assertEquals(Seq.fill(8)(null), r.getAttributes.toSeq.take(8))
    // The empty polygon written for this row reads back as null.
    assertNull(r.getGeometry)
    assertFalse(r.next())
    r.close()
  }

  @Test def readsTheDbfLocaleWithoutACpg(): Unit = {
    val dir = TestSpark.tempDir("shplocale")
    val file = write(dir, "m.shp", Seq((Seq("Минск"), new Point(1, 2))), Seq("name" -> STRING), Charset.forName("windows-1251"))
    val dbf = Files.readAllBytes(dir.resolve("m.dbf"))
    // Byte 29 of a dBase header is its language driver byte; patching it makes the reader find the
    // code page there, with no .cpg written by this test.
    dbf(29) = 0xC9.toByte
    Files.write(dir.resolve("m.dbf"), dbf)
    Files.delete(dir.resolve(".m.dbf.crc"))
    val r = file.createFeatureReader()
    r.open()
    assertTrue(r.next())
    assertEquals("Минск", r.getAttribute(0))
    r.close()
  }

  @Test def readsWholeHeadersAndRefusesUnknownFieldTypes(): Unit = {
    val dir = TestSpark.tempDir("shpbad")
    val file = write(dir, "u.shp", Seq((Seq("x", 1.5), new Point(1, 2))), Seq("name" -> STRING, "d" -> DOUBLE))
    val dbf = Files.readAllBytes(dir.resolve("u.dbf"))
    // Byte 43 is the type byte of the first field descriptor (32-byte header plus 11-byte name);
    // 'I' is a type the reader refuses.
    dbf(43) = 'I'.toByte
    // Overwrites bytes 103 to 122 with '*', which the test expects to read back as a null d value.
    java.util.Arrays.fill(dbf, 103, 123, '*'.toByte)
    Files.write(dir.resolve("u.dbf"), dbf)
    Files.delete(dir.resolve(".u.dbf.crc"))
    val r = file.createFeatureReader()
    r.open()
    assertTrue(r.next())
    // The refused type fails only when that attribute is read; opening and next() still succeed.
    assertThrows(classOf[UnsupportedOperationException], () => r.getAttribute(0))
    assertNull(r.getAttribute(1))
    r.close()
    val shp = Files.readAllBytes(dir.resolve("u.shp"))
    // Splits the 100-byte header over two 50-byte streams, so ShpFileHeader.read must keep reading
    // past a short read.
    val split = new SequenceInputStream(new ByteArrayInputStream(shp, 0, 50), new ByteArrayInputStream(shp, 50, 50))
    val e = ShpFileHeader.read(new DataInputStream(split)).extent
    // The single point (1,2) gives a zero-size extent.
    assertEquals(Seq(1d, 2d, 1d, 2d), Seq(e.xmin, e.ymin, e.xmax, e.ymax))
    // Keeping only 60 bytes cuts the header short, so readExtent must throw IOException.
    Files.write(dir.resolve("u.shp"), shp.take(60))
    Files.delete(dir.resolve(".u.shp.crc"))
    assertThrows(classOf[IOException], () => file.readExtent)
  }

  @Test def writesEachShapeKindAndRefusesBadInput(): Unit = {
    val dir = TestSpark.tempDir("shpkinds")
    val mp = new MultiPoint
    Seq(pt(1, 2, 3), pt(4, 5, 6, 7)).foreach(mp.add)
    // Covers a point with M only, a multipoint with Z on both points and M on one, and a two-part
    // polyline whose second part has M; each goes to its own file k0 to k2.
    for ((g, i) <- Seq(pt(1, 2, m = 3), mp, path(new Polyline, Seq(pt(0, 0), pt(1, 1)), Seq(pt(2, 2, m = 1), pt(3, 2, m = 2)))).zipWithIndex) {
      val file = write(dir, s"k$i.shp", Seq((Seq(i), g)), Seq("n" -> INT))
      assertEquals(g.getType, file.readGeometryType)
      val r = file.createFeatureReader()
      r.open()
      assertTrue(r.next())
      assertEquals(desc(g), desc(r.getGeometry))
      // The INT field reads back as a Long, matching the widening checked above.
      assertEquals(i.toLong, r.getAttribute(0))
      r.close()
    }
    // Opening by the .dbf path instead of the .shp path must fail.
    assertThrows(classOf[IOException], () => Shapefile.get(conf, new Path(dir.toUri.toString, "k0.dbf")))
    // With no .shx index the record count is reported as -1, and a reader that starts at record 1
    // cannot be opened.
    Files.delete(dir.resolve("k0.shx"))
    val noIndex = Shapefile.get(conf, new Path(dir.toUri.toString, "k0.shp"))
    assertEquals(-1L, noIndex.getRecordCount)
    assertThrows(classOf[UnsupportedOperationException], () => noIndex.createFeatureReader(1, 1).open())
  }
}
