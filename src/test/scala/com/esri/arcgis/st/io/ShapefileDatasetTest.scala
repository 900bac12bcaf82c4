/*
 * Writes shapefiles through to.shapefile and through the filesystem builder, and reads a folder of
 * them back as one dataset. It covers overwrite and append rules, time stored as text DATE or
 * START_DATE/END_DATE fields, spatial-extent filtering, sampling, and text truncated by byte
 * length.
 */
package com.esri.arcgis.st.io

import com.esri.arcgis.st._
import com.esri.arcgis.st.api.io.Property
import com.esri.arcgis.st.geometry._
import com.esri.arcgis.st.spark.GenericFeatureSchemaRDD
import com.esri.arcgis.st.time.{Instant, Interval, Time, TimeReference, TimeType}
import com.esri.core.{geometry => core}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ShapefileDatasetTest {
  private val sc = TestSpark.sc
  /**
   * Epoch milliseconds shared by every feature; intervals end one minute (60000 ms) later.
   */
  private val t0 = 1577934245000L

  /**
   * Builds features with one nullable string attribute, points in wkid 4326, and time info of the
   * given type. A null timeType gives a schema with no time, while each feature still gets the
   * interval from the else branch.
   */
  private def features(timeType: TimeType, points: (String, Double, Double)*) = {
    val schema = FeatureSchema(Seq(Attribute("name", AttributeDataType.String, nullable = true)),
      Some(GeometryInfo(GeometryType.Point, Some(SpatialReference(4326)))), Option(timeType).map(TimeInfo(_, Some(TimeReference.UTC))))
    val time: Time = if (timeType == TimeType.Instant) Instant(t0) else Interval(Instant(t0), Instant(t0 + 60000))
    new GenericFeatureSchemaRDD(sc.parallelize(points.map { case (n, x, y) => Feature(Array[Any](n), new core.Point(x, y), time) }), schema)
  }

  @Test def writeAndReadShapefileDataset(): Unit = {
    val dir = TestSpark.tempDir("shp").toString
    new java.io.File(s"$dir/ds").mkdir()
    features(TimeType.Instant, ("a", 1, 1), ("b", 50, 50)).to.shapefile(s"$dir/ds/a.shp")
    features(TimeType.Instant, ("c", 2, 3)).to.shapefile(s"$dir/ds/b.shp")
    val again = features(TimeType.Instant, ("d", 4, 4), ("e", 60, 60))
    // b.shp already exists, so writing it without overwrite fails with IOException, both directly
    // and through the builder in append mode.
    assertThrows(classOf[java.io.IOException], () => again.to.shapefile(s"$dir/ds/b.shp"))
    assertThrows(classOf[java.io.IOException], () => again.to("filesystem").option("path", s"$dir/ds")
      .option("fileformat", "shapefile").writeMode(Property.WriteModeAppend).save("b.shp"))
    // Overwrite replaces c with d and e, so the folder now holds a, b, d and e.
    again.to.shapefile(s"$dir/ds/b.shp", overwrite = true)

    val all = sc.from("filesystem").option("path", dir).load("ds", discoverGeometryAndTime = false)
    // Discovery is off, so the instant time written as DATE comes back as a plain attribute.
    assertEquals(Seq("name", "DATE"), all.featureSchema.attributeNames)
    assertEquals(Some(GeometryType.Point), all.featureSchema.geometryType)
    assertEquals(Some(4326), all.featureSchema.sref.map(_.getID))
    val rows = all.collect().map(f => (f(0), f(1), f.geometry.toWkt)).toSet
    // Every row's DATE is the text of Instant(t0).format(), and c is gone.
    assertEquals(Set("a", "b", "d", "e").map(n => (n, Instant(t0).format())), rows.map(r => (r._1, r._2)))
    assertTrue(rows.contains(("d", Instant(t0).format(), "POINT (4 4)")))

    // The 0..10 envelope keeps a (1,1) and d (4,4) and drops b (50,50) and e (60,60).
    val inside = sc.from("filesystem").option("path", dir)
      .spatialExtent(MapGeometry(new core.Envelope(0, 0, 10, 10), Some(SpatialReference(4326)))).load("ds", discoverGeometryAndTime = false)
    assertEquals(Set("a", "d"), inside.collect().map(_(0)).toSet)

    val source = sc.from("filesystem").option("path", dir).loadDataSource()
    // Asking for a sample of 1 from the dataset definition returns exactly one row.
    assertEquals(1, source.sample(source.discoverDatasetDefinition("ds", Map.empty), 1).length)
  }

  @Test def textFieldsAreSizedInBytes(): Unit = {
    val dir = TestSpark.tempDir("shp").toString
    // 100 × 東 is 300 UTF-8 bytes. The expected 84 characters are 252 bytes, and one more would be
    // 255.
    val long = "東" * 100
    // Runs once with instant time and once with none; the file name uses t's text, "Instant" or
    // "null".
    for (t <- Seq(TimeType.Instant, null)) {
      features(t, ("Bern", 1, 1), ("Zürich", 2, 2), (long, 3, 3)).to.shapefile(s"$dir/$t.shp")
      // Bern and Zürich come back whole, and only the long value is cut.
      assertEquals(Seq("Bern", "Zürich", long.take(84)), sc.from.path(s"$dir/$t.shp").collect().map(_(0)).toSeq)
    }
  }

  @Test def intervalIsWrittenAsStartAndEndDate(): Unit = {
    val dir = TestSpark.tempDir("shp").toString
    new java.io.File(s"$dir/ds").mkdir()
    features(TimeType.Interval, ("a", 1, 1)).to.shapefile(s"$dir/ds/a.shp")
    val back = sc.from("filesystem").option("path", dir).load("ds", discoverGeometryAndTime = false)
    // An interval is written as two text fields, START_DATE and END_DATE.
    assertEquals(Seq("name", "START_DATE", "END_DATE"), back.featureSchema.attributeNames)
    assertEquals(Seq("a", Instant(t0).format(), Instant(t0 + 60000).format()), back.first().attributes.toSeq)
  }
}
