/*
 * Reports a time field that lists formats but is not string-typed, naming that field in the
 * message.
 */
package com.esri.arcgis.st.io.discovery

case class MappedTimeFormatFieldTypeNotValid(field: String)
  extends FieldMappingException(
    s"The time field $field specifies at least one format but is not a string or text field"
  )
