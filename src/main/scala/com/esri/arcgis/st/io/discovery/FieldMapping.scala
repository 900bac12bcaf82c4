package com.esri.arcgis.st.io.discovery

// Attribute mapping element
case class FieldMapping(
                         name: String,
                         formats: Option[Seq[String]],
                         role: Option[String] = None
                       )
