package com.esri.arcgis.gae.io.crf

/** Paths of a tile cache: `location/_alllayers/Lnn/RrrrrCcccc.bundle` (level in decimal, tile row and column in hex). */
object CacheUtil {

  def getLevelPathName(location: String, level: Int): String = f"$location/_alllayers/L$level%02d"

  def getBlockPathName(levelDir: String, row: Int, col: Int): String = f"$levelDir/R$row%04xC$col%04x.bundle"
}
