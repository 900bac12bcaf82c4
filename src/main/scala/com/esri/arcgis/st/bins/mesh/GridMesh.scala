package com.esri.arcgis.st.bins.mesh

import com.esri.arcgis.st.bins.mesh.GridMesh.GridBin
import com.esri.arcgis.st.geometry.Envelope

/** Square cells of side cellSize; cell (x, y) spans [x, x + 1) * cellSize across and [y, y + 1) * cellSize up. */
case class GridMesh(cellSize: Double) {

  def binAt(x: Double, y: Double): GridBin = GridBin(math.floor(x / cellSize).toLong, math.floor(y / cellSize).toLong)

  /** Sets env, an empty envelope, to the extent of the bin. */
  def queryBinExtent(bin: GridBin, env: Envelope): Unit =
    env.merge(new Envelope(bin.x * cellSize, bin.y * cellSize, (bin.x + 1) * cellSize, (bin.y + 1) * cellSize))
}

object GridMesh {
  /** Cell indexes: x counts rightward, y upward. */
  case class GridBin(x: Long, y: Long)
}
