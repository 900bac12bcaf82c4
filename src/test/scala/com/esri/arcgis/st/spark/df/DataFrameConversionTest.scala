/*
 * `features` builds a two-row feature RDD: one row full, with a polygon and a time, and one row
 * null in everything but its id. Its schema has an object-id tagged Int32, a string and a date
 * attribute, polygon geometry in 4326, and UTC time of the given type. The tests build a Spark
 * DataFrame with DataFrameUtil's builder and read it back with sc.from.df. This is done for every
 * geometry and time encoding, with both instants and intervals, and compares schema JSON, values
 * and nulls. Other tests check the default and caller-given column names, WKT output from show,
 * and that DataFrame columns with no attribute type are dropped on the way back.
 */
package com.esri.arcgis.st.spark.df

import java.io.ByteArrayOutputStream
import java.sql.Timestamp

import com.esri.arcgis.st._
import com.esri.arcgis.st.geometry._
import com.esri.arcgis.st.io._
import com.esri.arcgis.st.spark.{FeatureSchemaRDD, GenericFeatureSchemaRDD}
import com.esri.arcgis.st.spark.df.encoding.{GeometryEncoding, TimeEncoding}
import com.esri.arcgis.st.time._
import com.esri.core.{geometry => core}
import org.apache.spark.sql.types.BinaryType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DataFrameConversionTest {
  private val sc = TestSpark.sc
  private val polygon = "POLYGON ((0 0, 0 2, 2 2, 2 0, 0 0))"
  /**
   * Runs from 5 s to 9 s after the epoch.
   */
  private val interval = Interval(Instant(5000L), Instant(9000L))

  private def features(timeType: TimeType, time: Time): FeatureSchemaRDD = new GenericFeatureSchemaRDD(sc.parallelize(Seq(
    Feature(Array[Any](1, "a", 1000L), Geometry.fromWkt(polygon), time),
    Feature(Array[Any](2, null, null), null, null))),
    FeatureSchema(Seq(
      Attribute("id", AttributeDataType.Int32, nullable = false, Seq(Tag(Tag.OBJECT_ID, Seq(AttributeDataType.Int32)))),
      Attribute("name", AttributeDataType.String, nullable = true),
      Attribute("seen", AttributeDataType.Date, nullable = true)),
      Some(GeometryInfo(core.Geometry.Type.Polygon, Some(SpatialReference(4326)))),
      Some(TimeInfo(timeType, Some(TimeReference.UTC)))))

  @Test def roundTripKeepsAttributesGeometryAndTimeInEveryEncoding(): Unit = {
    // Crosses both time types with every pair of geometry and time encodings, so every combination
    // must round-trip.
    for ((timeType, time) <- Seq(TimeType.Instant -> Instant(5000L), TimeType.Interval -> interval);
         ge <- GeometryEncoding.Type.values; te <- TimeEncoding.Type.values) {
      val src = features(timeType, time)
      val df = DataFrameUtil.dataFrameBuilder(src).geometryEncoding(ge).timeEncoding(te).build()
      val back = sc.from.df(df)
      val msg = s"$timeType $ge $te"
      // Schemas are compared as JSON, which covers tags, nullability and the geometry and time
      // info together.
      assertEquals(src.featureSchema.toJson(), back.featureSchema.toJson(), msg)
      // Exactly two features must come back, in their original order.
      val Array(a, b) = back.collect()
      // The date attribute, given as the Long 1000, comes back as a Timestamp of 1000 ms.
      assertEquals(Seq(1, "a", new Timestamp(1000L)), a.attributes.toSeq, msg)
      assertEquals(polygon, a.geometry.toWkt, msg)
      assertEquals(time, a.time, msg)
      assertEquals(Seq(2, null, null), b.attributes.toSeq, msg)
      assertNull(b.geometry, msg)
      assertNull(b.time, msg)
    }
  }

  @Test def defaultColumnsAndFieldNameOverrides(): Unit = {
    val src = features(TimeType.Interval, interval)
    val df = src.to.df
    // With no options, the geometry goes to SHAPE and an interval is split into START_TIME and
    // END_TIME, after the attributes.
    assertEquals(Seq("id", "name", "seen", "SHAPE", "START_TIME", "END_TIME"), df.columns.toSeq)
    assertEquals(BinaryType, df.schema("SHAPE").dataType)

    // One name for the single WKT column and two for the interval's start and end timestamps.
    val named = DataFrameUtil.dataFrameBuilder(src).geometryEncoding(GeometryEncoding.Type.WKT, Some(Seq("wkt")))
      .timeEncoding(TimeEncoding.Type.Timestamps, Some(Seq("t0", "t1"))).build()
    assertEquals(Seq("id", "name", "seen", "wkt", "t0", "t1"), named.columns.toSeq)
    val f = sc.from.df(named).first()
    assertEquals(polygon, f.geometry.toWkt)
    assertEquals(interval, f.time)

    // Two names for a one-column WKT encoding must make build throw; the trailing () keeps the
    // lambda's result Unit.
    assertThrows(classOf[IllegalStateException], () => {
      DataFrameUtil.dataFrameBuilder(src).geometryEncoding(GeometryEncoding.Type.WKT, Some(Seq("x", "y"))).build(); ()
    })
  }

  @Test def showPrintsGeometryAsWkt(): Unit = {
    val out = new ByteArrayOutputStream()
    // Console.withOut captures what show prints, so the output can be searched for the WKT
    // keyword.
    Console.withOut(out)(features(TimeType.Instant, Instant(5000L)).show())
    assertTrue(out.toString.contains("POLYGON"), out.toString)
  }

  @Test def columnsWithoutAnAttributeTypeAreLeftOut(): Unit = {
    // The array column has no matching attribute type, so only id and name should survive the
    // conversion.
    val df = org.apache.spark.sql.SparkSession.builder().getOrCreate().sql("select 1 as id, array('x') as tags, 'a' as name")
    val back = sc.from.df(df)
    assertEquals(Seq("id", "name"), back.featureSchema.attributeNames)
    assertEquals(Seq(1, "a"), back.first().attributes.toSeq)
  }
}
