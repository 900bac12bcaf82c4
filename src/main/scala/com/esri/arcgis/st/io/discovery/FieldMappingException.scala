/*
 * Defines an exception carrying a message and an optional cause, which defaults to null.
 */
package com.esri.arcgis.st.io.discovery

class FieldMappingException(message:String, cause:Throwable = null) extends Exception(message, cause)
