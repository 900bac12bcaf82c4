package com.esri.arcgis.st.io

/**
  * Defines some property constants.
  */
object PropertyConstants {

  /**
    * Name of property to store geometry mapping.
    */
  val GeometryMapping = "geometry.mapping"

  /**
    * Name of property to store time mapping.
    */
  val TimeMapping = "time.mapping"

  /**
    * Name of property to store geometry encoding.
    */
  val GeometryEncoding = "geometry.encoding"

  /**
    * Name of property to indicate if temporal values should be dropped.
    */
  val DropTime = "drop.time"

  /**
    * Name of property to indicate if geometry values should be dropped.
    */
  val DropGeometry = "drop.geometry"

}
