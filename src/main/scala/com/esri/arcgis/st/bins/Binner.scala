package com.esri.arcgis.st.bins

import com.esri.arcgis.st.bins.mesh.GridMesh
import com.esri.arcgis.st.bins.mesh.GridMesh.GridBin
import com.esri.arcgis.st.geometry.{Envelope, Geometry}
import com.esri.arcgis.st.{AttributeExtractor, Feature}
import com.esri.core.geometry.Point

/** Places features in the bins of a mesh. */
trait MeshBinner extends Serializable {
  /** The bin holding the feature, None when it has no point to bin. */
  def binOf(feature: Feature): Option[GridBin]

  def queryBinExtent(bin: GridBin, env: Envelope): Unit
}

object Binner {
  /** Bins by the x/y of the feature's point, or of the point the extractor gives. */
  def XY(mesh: GridMesh, geometry: Option[AttributeExtractor[Geometry]]): MeshBinner = new MeshBinner {
    def binOf(feature: Feature): Option[GridBin] = geometry.fold(feature.geometry)(_.extractOrNull(feature)) match {
      case p: Point if !p.isEmpty => Some(mesh.binAt(p.getX, p.getY))
      case _ => None
    }

    def queryBinExtent(bin: GridBin, env: Envelope): Unit = mesh.queryBinExtent(bin, env)
  }
}
