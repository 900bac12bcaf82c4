package com.esri.arcgis.st.io

import com.esri.arcgis.st.api.io.{MissingRequiredProperties, Property}
import com.esri.arcgis.st.geometry._
import com.esri.arcgis.st.stats.{Statistic, SummaryStatistic}
import com.esri.core.geometry.Envelope

/** Implements useful extension methods for Map[String, String] */
final class RichProperties(val properties: Map[String, String]) extends AnyVal {

  /** Validates that the required keys are present in the properties
   *
   * @param keys list of required keys
   */
  def require(keys: String*): Unit = {
    // All missing keys are collected so one exception reports every one.
    val missing = for (key <- keys if !properties.contains(key)) yield key
    if (missing.nonEmpty) throw new MissingRequiredProperties(missing)
  }

  /** Get first available value found by key(s)
   *
   * @param keys keys to use to retrieve values with
   * @return Some first available value found by key(s) or None
   */
  def getWithAlternatives(keys: String*): Option[String] = {
    // Key order decides priority: the first listed key that is present wins.
    keys.find(properties.contains).flatMap(properties.get)
  }

  /** Validates that the required property is present in the properties
   *
   * @param definitions list of property definitions
   */
  def validate(definitions: Seq[Property]): Unit = {
    // Only properties marked Always are enforced.
    val missing = for (d <- definitions if d.required == Property.Required.Always && !properties.contains(d.name)) yield d
    if (missing.nonEmpty) throw new MissingRequiredProperties(missing.map(p => p.name))
  }

  /**
   * A non-numeric value throws NumberFormatException instead of returning None.
   */
  def getInt(key: String): Option[Int] = properties.get(key).map(_.toInt)

  def getDistance(key: String): Option[Distance] = properties.get(key).map(s => Distance(s))

  /** Parses a ';'-separated list of "name:statistic" (or "name.statistic") entries; malformed entries are skipped */
  def getStatistics(key: String): Option[Seq[SummaryStatistic]] = {
    properties.get(key) match {
      case Some(statsString) =>
        // A name containing ':' or '.' splits into more than two parts, so that entry is skipped
        // rather than misparsed. A present but empty value yields Some of an empty list, not None.
        val res = statsString.split(";").map(_.split("[:.]")).collect {
          case Array(name, statistic) => Statistic.fromTypeString(statistic).on(name)
        }
        Some(res.toSeq)
      case None => None
    }
  }

  def spatialExtent: Option[MapEnvelope] = properties.get(Property.FilterSpatialExtentPropertyKey)
    .map(json => MapGeometry.fromJson(json).typed[Envelope])
}
