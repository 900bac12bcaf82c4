package com.esri.arcgis.gae.io.vfile

import java.io.File

object FileSystemUtil {

  /** Creates the local directory and any missing parents. */
  def makeDirPath(path: String): Boolean = new File(path).mkdirs()
}
