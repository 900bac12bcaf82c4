/*
 * Reports a field that is not a recognized datetime type and was given no time format, naming that
 * field.
 */
package com.esri.arcgis.st.io.discovery

case class MappedTimeFormatNeededForFieldType(field: String)
  extends FieldMappingException(
    s"At least one time format is required for field '$field' which is not a recognized datetime field type"
  )
