/*
 * Reports an invalid date format on a time field, naming both the field and the format in the
 * message.
 */
package com.esri.arcgis.st.io.discovery

case class MappedTimeFormatInvalid(field: String, invalidFormat: String)
  extends FieldMappingException(
    s"Time field '$field' has invalid date format '$invalidFormat'"
  )
