/*
 * Reports an interval time definition that lacks a start or end role; it takes no arguments, so
 * every instance has the same message.
 */
package com.esri.arcgis.st.io.discovery

case class MappedTimeIntervalMissingRole()
  extends FieldMappingException(
    s"Time definition for type interval requires both 'start' and 'end' roles"
  )
