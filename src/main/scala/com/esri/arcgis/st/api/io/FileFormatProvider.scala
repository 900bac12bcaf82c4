/*
 * Names a file format and its file extensions, lists its read and write properties and creates the
 * FileFormat.
 */
package com.esri.arcgis.st.api.io

trait FileFormatProvider {

  def name: String

  def extensions: Seq[String]

  def readProperties: Seq[Property]

  def writeProperties: Seq[Property] = Nil

  def load(): FileFormat
}
