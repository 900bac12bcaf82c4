/*
 * An exception whose message lists the missing names joined by commas; Seq("a", "b") gives
 * "Missing required properties: a,b".
 */
package com.esri.arcgis.st.api.io

class MissingRequiredProperties(val names: Seq[String]) extends Exception(s"Missing required properties: ${names.mkString(",")}")
