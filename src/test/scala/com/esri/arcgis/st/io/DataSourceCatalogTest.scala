/*
 * Exercises the data-source builder reached through sc.from: listing datasets, schema discovery,
 * and errors for unknown types and for missing or mistyped properties. It also checks the set of
 * registered extensions and loads a dataset named by a nested path. Files are written with
 * FileFormatsTest.write into fresh temp folders on the shared context.
 */
package com.esri.arcgis.st.io

import java.io.ByteArrayOutputStream

import com.esri.arcgis.st.AttributeDataType
import com.esri.arcgis.st.TestSpark.{sc, tempDir}
import com.esri.arcgis.st.api.io.MissingRequiredProperties
import com.esri.arcgis.st.io.FileFormatsTest.write
import com.esri.arcgis.st.io.fs.FileSystemDataSource
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DataSourceCatalogTest {

  @Test def catalogAndProperties(): Unit = {
    val dir = tempDir("catalog")
    // Writes three CSV files, but only "a" is expected in the listing. A folder starting with an
    // underscore and a file at the root are not reported as datasets.
    for (p <- Seq("a/x.csv", "_hidden/x.csv", "plain.csv")) write(dir.resolve(p), "name,n\nq,1\nr,2\n")
    val from = sc.from("filesystem").option("path", dir.toString)
    assertEquals(Seq("a"), from.list())
    assertTrue(from.loadDataSource().isInstanceOf[FileSystemDataSource])
    val schema = from.discoverFeatureSchema("a", discoverGeometryAndTime = false)
    assertEquals(Seq("name", "n"), schema.attributeNames)
    // The second column holds only 1 and 2, so discovery types it Int64.
    assertEquals(AttributeDataType.Int64, schema.attributes(1).dataType)

    assertThrows(classOf[NoSuchElementException], () => sc.from("nope").list())
    // MissingRequiredProperties carries the names of the absent properties; with no path option,
    // that is just "path".
    assertEquals(Seq("path"), assertThrows(classOf[MissingRequiredProperties], () => sc.from("filesystem").list()).names)
    val features = sc.from.path(dir.resolve("a").toString)
    assertThrows(classOf[IllegalArgumentException], () => features.to("nope").save("x"))
    def crf(options: (String, String)*): Unit = {
      val builder = features.to("filesystem").option("path", dir.toString).option("fileformat", "crf")
      options.foreach { case (k, v) => builder.option(k, v) }
      builder.save("c")
    }
    // With no crf options at all, cellSize and maxLevel are reported together in one exception.
    assertEquals(Seq("crf.cellSize", "crf.maxLevel"), assertThrows(classOf[MissingRequiredProperties], () => crf()).names)
    // "1 meters" is accepted for cellSize, while a non-numeric maxLevel and a fractional
    // packetSize are both named in one message.
    val invalid = assertThrows(classOf[Exception], () => crf("crf.cellSize" -> "1 meters", "crf.maxLevel" -> "x", "crf.packetSize" -> "4.5"))
    assertEquals("Invalid property types: crf.maxLevel,crf.packetSize", invalid.getMessage)

    val out = new ByteArrayOutputStream()
    Console.withOut(out)(ExtensionManager.printDebug(verbose = true))
    // Keeps the lines of the verbose dump that start with " * " and takes the first word after
    // that prefix as the extension name.
    val listed = out.toString.split("\n").filter(_.startsWith(" * ")).map(_.drop(3).split(" ")(0)).toSet
    assertEquals(Set("filesystem", "hive", "delimited", "json", "geo-json", "esri-json", "orc", "parquet", "shapefile", "crf",
      "azure-data-lake"), listed)
  }

  @Test def nestedDatasetNameLoadsItsOwnFolder(): Unit = {
    val dir = tempDir("nested")
    write(dir.resolve("stations/a.csv"), "name,n\nS1,1\nS2,2\n")
    write(dir.resolve("archive/stations/a.csv"), "name,n\nS8,8\nS9,9\n")
    // archive/stations must yield only its own rows (S8, S9). The top-level stations folder with
    // the same last segment must not be read.
    val features = sc.from("filesystem").option("path", dir.toString).load("archive/stations")
    assertEquals(Set("S8", "S9"), features.collect().map(_(0)).toSet)
  }
}
