/*
 * Reports a data type that the named format does not support, putting both values into the
 * message.
 */
package com.esri.arcgis.st.io.discovery

import com.esri.arcgis.st.AttributeDataType

case class UnsupportedDataTypeForFormat(format: String, dataType: AttributeDataType)
  extends FieldMappingException(
    s"Data type '$dataType' is not supported for format '$format'"
  )
