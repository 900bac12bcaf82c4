/*
 * Gives datasets and partitions optional lower and upper bounds on their count and their spatial
 * and temporal extent. Every bound is empty unless an implementation overrides it.
 */
package com.esri.arcgis.st

import com.esri.arcgis.st.geometry.Envelope
import com.esri.arcgis.st.time.Interval

trait HasFeatureSchema extends HasTransientExtendedInfo {
  def featureSchema: FeatureSchema
}

/** Bounds known about a dataset or partition without reading it; empty when unknown. */
trait HasTransientExtendedInfo {

  def boundedCountEstimate: BoundedValue[Long] = BoundedValue.empty[Long]

  def boundedSpatialExtent: BoundedValue[Envelope] = BoundedValue.empty[Envelope]

  def boundedTemporalExtent: BoundedValue[Interval] = BoundedValue.empty[Interval]

  /**
   * Each estimate takes the upper bound. For example, BoundedValue(Some(10L), Some(100L)) gives
   * Some(100).
   */
  def estimateCount(): Option[Long] = boundedCountEstimate.upperBound

  def spatialExtent: Option[Envelope] = boundedSpatialExtent.upperBound

  def temporalExtent: Option[Interval] = boundedTemporalExtent.upperBound
}

case class BoundedValue[T](lowerBound: Option[T], upperBound: Option[T])

object BoundedValue {
  /**
   * A known exact value is both its own lower and upper bound.
   */
  def apply[T](value: T): BoundedValue[T] = BoundedValue(Some(value), Some(value))

  /**
   * An unknown value (None) leaves both bounds empty.
   */
  def apply[T](value: Option[T]): BoundedValue[T] = BoundedValue(value, value)

  def empty[T]: BoundedValue[T] = BoundedValue[T](None, None)
}
