/*
 * Tests reading and writing delimited, JSON, GeoJSON, Esri JSON, Parquet and ORC files through the
 * filesystem data source. It covers discovery of attribute types, point geometry and time,
 * explicitly given options, write modes, and input splits that cut multibyte characters. The
 * companion object holds helpers also used by other test classes: writing a text file with its
 * parent folders, concatenating Spark's output files, and a four-row earthquake CSV. Every test
 * writes into its own temp folder on the shared local SparkContext.
 */
package com.esri.arcgis.st.io

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

import com.esri.arcgis.st.TestSpark.{sc, tempDir}
import com.esri.arcgis.st.api.io.Property
import com.esri.arcgis.st.geometry.GeometryType
import com.esri.arcgis.st.io.fs.format.DelimitedFileReader
import com.esri.arcgis.st.io.util.FileEncoding
import com.esri.arcgis.st.spark.FeatureSchemaRDD
import com.esri.arcgis.st.{AttributeDataType, Feature, Tag}
import com.esri.core.geometry.Point
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

object FileFormatsTest {
  /**
   * Creates the parent folders first because Files.write does not create them. The charset
   * parameter lets a test write non-UTF-8 bytes such as ISO-8859-1.
   */
  def write(file: Path, text: String, charset: String = "UTF-8"): Unit = {
    Files.createDirectories(file.getParent)
    Files.write(file, text.getBytes(charset))
  }

  /** The text of the files Spark wrote under dir, skipping hidden ones. */
  def readAll(dir: Path): String = Files.walk(dir).iterator.asScala
    .filter(p => Files.isRegularFile(p) && !p.getFileName.toString.matches("[._].*"))
    .map(p => new String(Files.readAllBytes(p), "UTF-8")).mkString

  /**
   * One header and four rows with no trailing newline. For i = 2 the row is
   * "q2,32.5,-112.25,2,2020-01-02 12:04:05", so lat, lon, mag and day all grow with i and mag
   * alone identifies a row.
   */
  val quakesCsv: String = "name,lat,lon,mag,event_time\n" + (1 to 4).map(i => s"q$i,3$i.5,-11$i.25,$i,2020-01-0$i 12:04:05").mkString("\n")

  /**
   * Writes quakesCsv under quakes/ and loads that folder by path, so the schema, geometry and time
   * all come from discovery.
   */
  def quakes(dir: Path): FeatureSchemaRDD = {
    write(dir.resolve("quakes/part.csv"), quakesCsv)
    sc.from.path(dir.resolve("quakes").toString)
  }

  /**
   * Casts to Point, so it fails with ClassCastException for any other geometry.
   */
  def xy(f: Feature): (Double, Double) = { val p = f.geometry.asInstanceOf[Point]; (p.getX, p.getY) }
}

class FileFormatsTest {
  import FileFormatsTest._

  /**
   * Builder for the filesystem source rooted at dir; the datasets are then named relative to it
   * when loading.
   */
  private def from(dir: Path) = sc.from("filesystem").option("path", dir.toString)

  @Test def delimitedReadWithDiscovery(): Unit = {
    val dir = tempDir("dlm")
    // Prefixes a byte order mark and replaces q1 with a non-ASCII name, so discovery must skip the
    // mark and still decode UTF-8.
    write(dir.resolve("csv/a.csv"), "\uFEFF" + quakesCsv.replace("q1", "é"))
    write(dir.resolve("tsv/a.tsv"), quakesCsv.replace(',', '\t'))
    val csv = sc.from.path(dir.resolve("csv").toString)
    // The CSV loaded by path and the TSV loaded by name must discover the same schema, so the tab
    // delimiter has to be detected too.
    for (features <- Seq(csv, from(dir).load("tsv"))) {
      val schema = features.featureSchema
      assertEquals(Seq("name", "lat", "lon", "mag", "event_time"), schema.attributeNames)
      // Only name, lat and mag are checked: String, Float64 and Int64.
      assertEquals(Seq(AttributeDataType.String, AttributeDataType.Float64, AttributeDataType.Int64),
        Seq(0, 1, 3).map(schema.attributes(_).dataType))
      assertEquals(Some(GeometryType.Point), schema.geometryType)
      // q1 has the smallest mag, so minBy picks it. Its point is (lon, lat) = (-111.25, 31.5), and
      // its time string is read as UTC.
      val first = features.collect().minBy(_(3).asInstanceOf[Long])
      assertEquals((-111.25, 31.5), xy(first))
      assertEquals(java.time.Instant.parse("2020-01-01T12:04:05Z").toEpochMilli, first.time.start.milliseconds)
    }
    assertEquals("é", String.valueOf(csv.collect().minBy(_(3).asInstanceOf[Long]).apply(0)))
  }

  @Test def delimitedReadWithGivenOptions(): Unit = {
    val dir = tempDir("dlm2")
    // the bad row is within the 20 rows that discovery samples
    val rows = (1 to 21).map(i => f"$i;'é;$i';-117.$i;34.$i;02/01/2020 12:$i%02d").patch(2, Seq("99;too;few"), 0)
    // Twenty-one good rows plus one inserted three-field row make 22 lines. With rejectBadLines
    // the short line is dropped, which is why 21 features are expected below.
    write(dir.resolve("d/a.txt"), rows.mkString("\n"), "ISO-8859-1")
    // The quote character ' keeps the ";" inside 'é;1' within one field. With no header row, names
    // and types come from the field properties. The pattern dd/MM/yyyy reads 02/01/2020 as the 2nd
    // of January.
    val features = from(dir).option("fileformat", "delimited")
      .option("delimited.fieldDelimiter", ";").option("delimited.recordTerminator", "\n")
      .option("delimited.hasHeaderRow", "false").option("delimited.quoteChar", "'")
      .option("delimited.encoding", "ISO-8859-1").option("delimited.rejectBadLines", "true")
      .option(Property.FieldNamesPropertyKey, "id,label,x,y,t").option(Property.FieldTypesPropertyKey, "int,string,double,double,string")
      .option("geometry.mapping", """{"geometryType":"Point","spatialReference":{"wkid":4326},"fields":[{"name":"x","formats":["x"]},{"name":"y","formats":["y"]}]}""")
      .option("time.mapping", """{"timeType":"Instant","timeReference":"UTC","fields":[{"name":"t","formats":["dd/MM/yyyy HH:mm"]}]}""")
      .load("d")
    // The type "int" in the field types gives Int32, not the Int64 that discovery chooses.
    assertEquals(AttributeDataType.Int32, features.featureSchema.attributes.head.dataType)
    val all = features.collect()
    assertEquals(21, all.length)
    val first = all.find(_(0) == 1).get
    // "é;1" shows both that the quoted delimiter was kept and that the ISO-8859-1 byte for é was
    // decoded.
    assertEquals("é;1", String.valueOf(first(1)))
    assertEquals((-117.1, 34.1), xy(first))
    // Row 1 has the time "02/01/2020 12:01", which in UTC is 2020-01-02T12:01:00Z.
    assertEquals(java.time.Instant.parse("2020-01-02T12:01:00Z").toEpochMilli, first.time.start.milliseconds)
    // a single-column file whose last line has no terminator, read without the optional header property
    write(dir.resolve("one/a.txt"), "a\nb\nc")
    // Calls the delimited provider directly instead of going through the builder, passing only the
    // delimiter, terminator, names and types. The final "c" has no terminator but must still
    // become a record.
    val one = ExtensionManager.getFileFormatProvider("delimited").load().read(sc, new org.apache.hadoop.fs.Path(dir.resolve("one").toString),
      Map("delimited.fieldDelimiter" -> ",", "delimited.recordTerminator" -> "\n", Property.FieldNamesPropertyKey -> "v", Property.FieldTypesPropertyKey -> "string"))
    // The reader's result is cast to FeatureSchemaRDDPipe to reach its features.
    assertEquals(Seq("a", "b", "c"), one.asInstanceOf[FeatureSchemaRDDPipe].features.map(_(0)).collect().toSeq)
  }

  @Test def delimitedWrite(): Unit = {
    val dir = tempDir("dlmw")
    val features = quakes(dir)
    features.to("filesystem").option("path", dir.toString).option("fileformat", "delimited")
      .option("delimited.write.header", "true").option("delimited.fieldDelimiter", "|")
      .option("delimited.dateFormat", "yyyy/MM/dd").option("geometry.encoding", "wkt").save("out")
    val lines = readAll(dir.resolve("out")).split("\n")
    assertTrue(lines.exists(_.startsWith("name|lat|lon|mag|event_time|")), lines.mkString("\n"))
    // The written row keeps event_time as its source string, then the WKT geometry, and ends with
    // the feature time formatted as yyyy/MM/dd.
    assertTrue(lines.exists(l => l.startsWith("q1|31.5|-111.25|1|2020-01-01 12:04:05|POINT") && l.endsWith("|2020/01/01")), lines.mkString("\n"))
    // the field delimiter is optional on write
    features.to("filesystem").option("path", dir.toString).option("fileformat", "delimited").option("geometry.encoding", "wkt").save("plain")
    // With no delimiter option, the output uses commas.
    assertTrue(readAll(dir.resolve("plain")).contains("q1,31.5,-111.25,1,"))
  }

  @Test def delimitedDiscoveryRules(): Unit = {
    val dir = tempDir("dlmrules")
    // the type sample holds the last row, and the first row of a file without a header
    write(dir.resolve("last/a.csv"), "id,v\n1,5\n2,6\n3,x\n")
    write(dir.resolve("first/a.csv"), "1,x\n2,5\n3,6\n4,7\n")
    // In "last", only the last row's "x" makes v a String; in "first", which has no header, only
    // the first row does. Both must therefore be inside the type sample.
    for (name <- Seq("last", "first"))
      assertEquals(AttributeDataType.String, from(dir).load(name, discoverGeometryAndTime = false).featureSchema.attributes(1).dataType, name)
    // a UTF-8 character cut by the end of the encoding sample still reads as UTF-8
    assertEquals(Some(StandardCharsets.UTF_8), FileEncoding.discover(("x" * 4095 + "é").getBytes("UTF-8").take(4096)))
    // a record's byte position counts the byte order mark
    val reader = new DelimitedFileReader(new ByteArrayInputStream("\uFEFFa,b\n".getBytes("UTF-8")), ',', '\n', false, 0, None, None)
    // The record "a,b\n" is 4 bytes and the byte order mark is 3 bytes in UTF-8, so the position
    // after it must be 7.
    reader.readNext()
    assertEquals(7, reader.position())
  }

  @Test def delimitedSplitsCountBytes(): Unit = {
    val dir = tempDir("dlmsplit")
    // Each name mixes 2-byte ü, two 3-byte CJK characters and 0 to 6 copies of 2-byte é (i % 7).
    // Line lengths in bytes therefore vary, and split boundaries fall inside characters.
    write(dir.resolve("s/a.csv"), "id,name\n" + (1 to 400).map(i => s"$i,Zürich-東京-${"é" * (i % 7)}").mkString("\n"))
    // small splits, some starting inside a character; a cached file system would keep its own block size
    sc.hadoopConfiguration.set("fs.file.impl.disable.cache", "true")
    // Each of three small block sizes puts the split boundaries at different byte offsets. Every
    // size must still yield exactly 400 records, none lost or duplicated. The finally block unsets
    // both keys so later tests on the shared context see the defaults.
    try Seq(306, 315, 324).foreach { size =>
      sc.hadoopConfiguration.set("fs.local.block.size", size.toString)
      assertEquals(400, from(dir).load("s", discoverGeometryAndTime = false).count(), s"block size $size")
    } finally Seq("fs.local.block.size", "fs.file.impl.disable.cache").foreach(sc.hadoopConfiguration.unset)
  }

  @Test def jsonReadAndWrite(): Unit = {
    val dir = tempDir("json")
    // Three JSON lines, each with a nested object p, a field whose name starts with @, and a
    // date-time string.
    write(dir.resolve("l/a.json"), (1 to 3).map(i => s"""{"id":$i,"p":{"x":1.$i,"y":{"z":2}},"@meta":1,"event_time":"2020-01-0$i 12:00:00"}""").mkString("\n"))
    write(dir.resolve("r/a.json"), """[{"other":1,"response":{"a":1,"b":"x","c-d e":3}},""" + "\n" + """{"other":2,"response":{"a":2,"b":"y"}}]""")
    val lines = from(dir).option("json.lines", "true").load("l")
    // The nested fields flatten with underscores (p.x becomes p_x, p.y.z becomes p_y_z). Names
    // come in name order, and @meta is left out.
    assertEquals(Seq("event_time", "id", "p_x", "p_y_z"), lines.featureSchema.attributeNames)
    assertTrue(lines.featureSchema.time.isDefined)
    // Giving json.dateFormat turns event_time, first in name order, into a Date attribute.
    val dated = from(dir).option("json.lines", "true").option("json.dateFormat", "yyyy-MM-dd HH:mm:ss").load("l")
    assertEquals(AttributeDataType.Date, dated.featureSchema.attributes.head.dataType)
    // The file is one JSON array and rootNode picks each element's "response" object. "c-d e" is
    // kept as written even though only the first element has it.
    val root = from(dir).option("json.lines", "false").option("json.rootNode", "response").load("r")
    assertEquals(Seq("a", "b", "c-d e"), root.featureSchema.attributeNames)
    assertEquals(2, root.count())
    lines.to("filesystem").option("path", dir.toString).option("fileformat", "json").option("json.dateFormat", "yyyy/MM/dd").save("w")
    val text = readAll(dir.resolve("w"))
    // p_x 1.2 comes from the second row, and the time is written with the write-side dateFormat.
    assertTrue(text.contains("\"p_x\":1.2") && text.contains("\"2020/01/02\""), text)
  }

  @Test def geoJsonRead(): Unit = {
    val dir = tempDir("geojson")
    // Feature i has the point (1.i, 2.i), a name, a number and a nested meta object.
    def feature(i: Int) = s"""{"type":"Feature","geometry":{"type":"Point","coordinates":[1.$i,2.$i]},"properties":{"name":"f$i","n":$i,"meta":{"k":$i}}}"""
    write(dir.resolve("fc/a.json"), s"""{"type":"FeatureCollection","features":[\n${(1 to 3).map(feature).mkString(",\n")}\n]}""")
    write(dir.resolve("one/a.json"), (1 to 3).map(feature).mkString("\n"))
    // The same three features are read as one FeatureCollection with lines=false and as one
    // feature per line with lines=true. Both must give the same schema.
    for ((name, lines) <- Seq("fc" -> "false", "one" -> "true")) {
      val features = from(dir).option("fileformat", "geo-json").option("geo-json.lines", lines).load(name)
      // Properties flatten to meta_k and appear in name order, with geometry listed last as an
      // attribute.
      assertEquals(Seq("meta_k", "n", "name", "geometry"), features.featureSchema.attributeNames)
      assertEquals(Some(GeometryType.Point), features.featureSchema.geometryType)
      assertEquals((1.1, 2.1), xy(features.collect().find(_(2) == "f1").get))
    }
  }

  @Test def esriJsonRead(): Unit = {
    val dir = tempDir("esrijson")
    // An Esri JSON featureset with an OID field and wkid 4326. The first feature also holds an
    // attribute "m" that is not in the fields list.
    write(dir.resolve("e/a.json"), """{"objectIdFieldName":"OBJECTID","geometryType":"esriGeometryPoint","spatialReference":{"wkid":4326},
      |"fields":[{"name":"OBJECTID","type":"esriFieldTypeOID"},{"name":"name","type":"esriFieldTypeString"}],
      |"features":[{"attributes":{"name":"a","OBJECTID":1,"m":{"k":1}},"geometry":{"x":1.5,"y":2.5}},
      |{"attributes":{"name":"b","OBJECTID":2},"geometry":{"x":3.5,"y":4.5}},
      |{"attributes":{"name":"c","OBJECTID":3},"geometry":{"x":5.5,"y":6.5}}]}""".stripMargin)
    val features = from(dir).option("fileformat", "esri-json").load("e")
    val schema = features.featureSchema
    // Attributes follow the declared fields, so the undeclared "m" is not in the schema.
    assertEquals(Seq("OBJECTID", "name", "geometry"), schema.attributeNames)
    // The field typed esriFieldTypeOID gets the OBJECT_ID tag.
    assertEquals(Seq(Tag.OBJECT_ID), schema.attributes.head.tags.map(_.name))
    assertEquals(4326, schema.sref.get.getID)
    assertEquals((3.5, 4.5), xy(features.collect().find(_(1) == "b").get))
    // an OBJECTID field that no feature holds is left out
    write(dir.resolve("n/a.json"), """{"objectIdFieldName":"OBJECTID","geometryType":"esriGeometryPoint","fields":[{"name":"OBJECTID","type":"esriFieldTypeOID"},
      |{"name":"name","type":"esriFieldTypeString"}],"features":[{"attributes":{"name":"a"},"geometry":{"x":1.5,"y":2.5}}]}""".stripMargin)
    // OBJECTID is declared and named as the object-id field, yet no feature holds it.
    assertEquals(Seq("name", "geometry"), from(dir).option("fileformat", "esri-json").load("n").featureSchema.attributeNames)
  }

  @Test def parquetWhereAndWriteModes(): Unit = {
    val dir = tempDir("parquet")
    val features = quakes(dir)
    // With no write mode the default is used, and it fails when the target already exists, as the
    // next save shows.
    def save(mode: String*): Unit = {
      val builder = features.to("filesystem").option("path", dir.toString).option("fileformat", "parquet")
      mode.foreach(builder.writeMode)
      builder.save("p")
    }
    // The where clause is applied on read, so only rows with mag 3 and 4 pass.
    def read() = from(dir).where("mag > 2").load("p")
    save()
    assertThrows(classOf[Exception], () => save())
    // Append doubles the data to 8 rows; mags 3 and 4 each pass twice, giving 4.
    save(Property.WriteModeAppend)
    assertEquals(4, read().count())
    // Overwrite replaces the data with the original 4 rows, so the filter leaves 2. Geometry and
    // time survive the Parquet round trip.
    save(Property.WriteModeOverwrite)
    val back = read()
    assertEquals(2, back.count())
    assertEquals(Some(GeometryType.Point), back.featureSchema.geometryType)
    assertTrue(back.featureSchema.time.isDefined)
  }

  @Test def orcReadAndWrite(): Unit = {
    val dir = tempDir("orc")
    quakes(dir).to("filesystem").option("path", dir.toString).option("fileformat", "orc").save("o")
    // A second write to the same folder with overwrite = true must replace the first instead of
    // failing.
    quakes(dir).to.file(dir.resolve("o").toString, "orc", overwrite = true)
    val back = sc.from.path(dir.resolve("o").toString)
    // Only the first five names are compared, so any stored columns after the source ones are not
    // checked.
    assertEquals(Seq("name", "lat", "lon", "mag", "event_time"), back.featureSchema.attributeNames.take(5))
    assertEquals((-112.25, 32.5), xy(back.collect().find(_(0) == "q2").get))
  }
}
