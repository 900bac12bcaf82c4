/*
 * Tests the hive data source against the in-JVM test metastore. A table created and filled through
 * a Hive-enabled session is listed, its schema is discovered with a point built from lat/lon, and
 * its rows are loaded. A missing metaStoreUris is reported by name.
 */
package com.esri.arcgis.st.io

import com.esri.arcgis.st.AttributeDataType
import com.esri.arcgis.st.TestSpark.sc
import com.esri.arcgis.st.api.io.MissingRequiredProperties
import com.esri.arcgis.st.geometry.GeometryType
import com.esri.core.geometry.Point
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class HiveDataSourceTest {

  @Test def listsDiscoversAndLoadsTables(): Unit = {
    val s = TestHiveMetastore.session()
    s.sql("create database hivetest")
    // The decimal column price sits between lon and code.
    s.sql("create table hivetest.places (id int, name string, lat double, lon double, price decimal(10,2), code string)")
    import s.implicits._
    Seq((1, "a", 34.0, -117.0, BigDecimal(1), "x"), (2, "b", 35.5, -118.25, BigDecimal(2), "y")).toDF().write.insertInto("hivetest.places")

    val from = sc.from("hive").option("metaStoreUris", TestHiveMetastore.uris).option("database", "hivetest")
    assertEquals(Seq("places"), from.list())
    val schema = from.discoverFeatureSchema("places")
    // price is absent from the expected attributes, so the decimal column is not carried into the
    // feature schema.
    assertEquals(Seq("id" -> AttributeDataType.Int32, "name" -> AttributeDataType.String,
      "lat" -> AttributeDataType.Float64, "lon" -> AttributeDataType.Float64,
      "code" -> AttributeDataType.String), schema.attributes.map(a => a.name -> a.dataType))
    assertEquals(Some(GeometryType.Point), schema.geometryType)
    // With geometry and time discovery off, the same five attribute names remain.
    assertEquals(Seq("id", "name", "lat", "lon", "code"), from.discoverFeatureSchema("places", false).attributeNames)
    val features = from.load("places").collect().sortBy(_(0).asInstanceOf[Int])
    assertEquals(Seq(1 -> "a", 2 -> "b"), features.map(f => f(0) -> f(1)).toSeq)
    val p = features(1).geometry.asInstanceOf[Point]
    // The point takes x from lon and y from lat.
    assertEquals((-118.25, 35.5), (p.getX, p.getY))
  }

  @Test def missingMetaStoreUrisFails(): Unit = {
    // Giving a database alone is not enough; metaStoreUris is still required.
    val e = assertThrows(classOf[MissingRequiredProperties], () => sc.from("hive").option("database", "hivetest").list())
    assertEquals(Seq("metaStoreUris"), e.names)
  }
}
