/*
 * Tags whether a feature's time is a single instant or an interval.
 */
package com.esri.arcgis.st.time

sealed trait TimeType

object TimeType {
  case object Instant extends TimeType
  case object Interval extends TimeType
}
