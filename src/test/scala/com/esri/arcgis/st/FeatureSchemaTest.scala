/*
 * Tests the feature schema JSON round trip and the select and intersects operations of feature
 * RDDs, the latter on the Spark context held by TestSpark.
 */
package com.esri.arcgis.st

import com.esri.arcgis.st.AttributeDataType._
import com.esri.arcgis.st.geometry._
import com.esri.arcgis.st.json.JsonLike
import com.esri.arcgis.st.spark._
import com.esri.arcgis.st.time._
import com.esri.core.geometry.Point
import com.esri.core.{geometry => core}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FeatureSchemaTest {

  @Test def jsonRoundTripKeepsTagsInThePlainShapes(): Unit = {
    val schema = FeatureSchema(
      Seq(Attribute("oid", Int32, nullable = false, Seq(Tag(Tag.OBJECT_ID, Seq(Int32, Int64)))), Attribute("v", Float64, nullable = true)),
      Some(GeometryInfo(core.Geometry.Type.Polygon, Some(SpatialReference(4326)))),
      Some(TimeInfo(TimeType.Interval, Some(TimeReference("America/New_York")))))
    val json = schema.toJson()
    // These checks pin the plain JSON shapes: the geometry type by name, the reference as a wkid
    // object, the time type and zone id as strings, and tag types as type names.
    Seq("\"geometryType\":\"Polygon\"", "\"sref\":{\"wkid\":4326}", "\"timeType\":\"Interval\"",
      "\"timeReference\":\"America/New_York\"", "\"types\":[\"Int32\",\"Int64\"]").foreach(s => assertTrue(json.contains(s), json))
    val back = JsonLike[FeatureSchema](json)
    assertEquals(schema.attributes, back.attributes)
    assertEquals(schema.time, back.time)
    // The spatial reference is checked through its wkid.
    assertEquals(4326, back.sref.get.getID)

    // This parse shows that an esriGeometry-prefixed type is accepted, that a wkt-only reference
    // is read, and that a missing time field gives None.
    val typed = JsonLike[FeatureSchema]("""{"attributes":[{"name":"d","dataType":"Date","nullable":true}],
      "geometry":{"geometryType":"esriGeometryPoint","sref":{"wkt":"LOCAL_CS[\"grid\"]"}}}""")
    assertEquals(Seq(Attribute("d", Date, nullable = true)), typed.attributes)
    assertEquals(Some(GeometryType.Point), typed.geometryType)
    assertEquals(None, typed.time)
    // The reference is written back as wkt, which toJValue does only when its ID is 0.
    assertTrue(typed.toJson().contains("\"sref\":{\"wkt\":\"LOCAL_CS[\\\"grid\\\"]\"}"), typed.toJson())
  }

  @Test def selectKeepsGeometryAndTime(): Unit = {
    val schema = FeatureSchema(Seq(Attribute("a", Int32, nullable = true), Attribute("b", String, nullable = true), Attribute("c", Float64, nullable = true)),
      Some(GeometryInfo(GeometryType.Point, None)), Some(TimeInfo(TimeType.Instant, None)))
    val rdd = new GenericFeatureSchemaRDD(TestSpark.sc.parallelize(Seq(Feature(Array[Any](1, "x", 2.5), new Point(3, 4), Instant(7L)))), schema)
    // The names are given out of schema order to show that the selection follows the given order.
    val selected = rdd.select("c", "a")
    assertEquals(Seq("c", "a"), selected.featureSchema.attributeNames)
    assertEquals(schema.geometry, selected.featureSchema.geometry)
    assertEquals(schema.time, selected.featureSchema.time)
    val f = selected.first()
    // The attribute values follow the order c, a, while the geometry and time stay with the
    // feature.
    assertEquals(Seq(2.5, 1), f.attributes.toSeq)
    assertEquals("POINT (3 4)", f.geometry.toWkt)
    assertEquals(Instant(7L), f.time)
    // An unknown name throws; the trailing () makes the lambda return Unit, as Executable needs.
    assertThrows(classOf[IllegalArgumentException], () => { rdd.select("nope"); () })
  }

  @Test def intersectsKeepsOnlyGeometriesThatMeetTheExtent(): Unit = {
    val schema = FeatureSchema(Seq(Attribute("n", String, nullable = true)), Some(GeometryInfo(core.Geometry.Type.Polygon, None)), None)
    // Shape a is the triangle where x + y ≤ 10, and b is the square from 0 to 10. The extent runs
    // from (8, 8) to (9, 9), and its nearest corner sums to 16, so only b intersects it.
    val shapes = Seq("a" -> "POLYGON ((0 0, 0 10, 10 0, 0 0))", "b" -> "POLYGON ((0 0, 0 10, 10 10, 10 0, 0 0))")
    val rdd = new GenericFeatureSchemaRDD(TestSpark.sc.parallelize(shapes.map { case (n, wkt) => Feature(Array[Any](n), Geometry.fromWkt(wkt), null) }), schema)
    // the triangle's bounding box covers the extent, the triangle itself does not
    assertEquals(Seq("b"), rdd.intersects(new Envelope(8, 8, 9, 9)).collect().map(_(0)).toSeq)
  }
}
