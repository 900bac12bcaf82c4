/*
 * Wraps a geometry definition failure, passing a fixed message along with the underlying cause.
 */
package com.esri.arcgis.st.io.discovery

case class MappedGeometryInvalid(cause: Throwable)
  extends FieldMappingException(
    s"Invalid geometry definition",
    cause
  )
