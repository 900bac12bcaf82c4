/*
 * Models time as an instant in epoch milliseconds or an interval between two instants. An Instant
 * is its own start and end, so code that reads start and end handles both kinds alike.
 */
package com.esri.arcgis.st.time

import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

abstract class Time extends Serializable {
  def start: Instant
  def end: Instant
}

object Time {
  /**
   * A null time, or one with a null start or end, counts as empty.
   */
  def isNullOrEmpty(time: Time): Boolean = time == null || time.start == null || time.end == null
}

case class Instant(milliseconds: Long) extends Time {
  override def start: Instant = this
  override def end: Instant = this
  /**
   * Each of the three conversions keeps the same epoch milliseconds.
   */
  def toSqlTimestamp: java.sql.Timestamp = new java.sql.Timestamp(milliseconds)
  def toJavaDate: java.util.Date = new java.util.Date(milliseconds)
  def toJavaInstant: java.time.Instant = java.time.Instant.ofEpochMilli(milliseconds)
  /** yyyy-MM-dd HH:mm:ss.SSS in UTC (23 characters). */
  def format(): String = Instant.Formatter.format(toJavaInstant)
}

object Instant {
  /**
   * The pattern is fixed to UTC whatever the default zone; for example, Instant(0).format() gives
   * "1970-01-01 00:00:00.000".
   */
  private val Formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC)
  def apply(date: java.util.Date): Instant = new Instant(date.getTime)
}

case class Interval(start: Instant, end: Instant) extends Time {
  /** ISO 8601 start/end, e.g. 2020-01-01T00:00:00Z/2020-02-01T00:00:00Z. */
  override def toString: String = s"${start.toJavaInstant}/${end.toJavaInstant}"
}
