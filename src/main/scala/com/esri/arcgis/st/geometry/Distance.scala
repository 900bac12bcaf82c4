package com.esri.arcgis.st.geometry

/** A linear distance, such as "100 meters" or "2 kilometers". */
case class Distance(meters: Double) {
  /** This distance in the units of the reference: degrees of arc on the earth for a geographic one; meters with none. */
  def convertTo(sref: Option[SpatialReference]): Double = sref match {
    case Some(sr) if sr.isGeographic => meters / (Distance.EarthRadius * sr.getUnitFactor)
    case Some(sr) => meters / sr.getUnitFactor
    case None => meters
  }
}

object Distance {
  private val EarthRadius = 6378137.0
  private val Text = """\s*([-+]?(?:\d+\.?\d*|\.\d+)(?:[eE][-+]?\d+)?)\s*([a-zA-Z ]*?)\s*""".r
  private val Units = Map(
    "" -> 1.0, "m" -> 1.0, "meter" -> 1.0, "meters" -> 1.0, "metre" -> 1.0, "metres" -> 1.0,
    "km" -> 1000.0, "kilometer" -> 1000.0, "kilometers" -> 1000.0, "kilometre" -> 1000.0, "kilometres" -> 1000.0,
    "ft" -> 0.3048, "foot" -> 0.3048, "feet" -> 0.3048, "yd" -> 0.9144, "yard" -> 0.9144, "yards" -> 0.9144,
    "mi" -> 1609.344, "mile" -> 1609.344, "miles" -> 1609.344,
    "nmi" -> 1852.0, "nautical mile" -> 1852.0, "nautical miles" -> 1852.0)

  def apply(text: String): Distance = text match {
    case Text(value, unit) if Units.contains(unit.toLowerCase) => Distance(value.toDouble * Units(unit.toLowerCase))
    case _ => throw new IllegalArgumentException(s"Invalid distance '$text'")
  }
}
