package com.esri.arcgis.st.time

import java.text.{ParseException, ParsePosition, SimpleDateFormat}
import java.time.temporal.ChronoUnit
import java.time.temporal.ChronoUnit._
import java.util.TimeZone

/**
  * Date-time patterns (SimpleDateFormat, read strictly and to the end of the text) tried in order, in the
  * given time reference.
  */
class TimeFormat(val patterns: Seq[String], val reference: TimeReference) extends Serializable {

  @transient private lazy val formats = patterns.map { pattern =>
    val format = new SimpleDateFormat(pattern)
    format.setLenient(false)
    format.setTimeZone(TimeZone.getTimeZone(reference.zone))
    (pattern, format)
  }

  /** The instant of the first pattern that reads the whole text, with that pattern. */
  def parseMatch(text: String): Option[(Instant, String)] = formats.iterator.map { case (pattern, format) =>
    val position = new ParsePosition(0)
    val date = format.parse(text, position)
    if (date != null && position.getIndex == text.length) (Instant(date), pattern) else null
  }.find(_ != null)

  def parse(text: String): Instant =
    parseMatch(text).getOrElse(throw new ParseException(s"Unparseable date: '$text'", 0))._1
}

object TimeFormat {

  /** Joins the values of several fields, and their patterns alike. */
  val FieldSeparator = " "

  private val unitsByLetter: Map[Char, ChronoUnit] = Seq(
    "G" -> ERAS, "yY" -> YEARS, "ML" -> MONTHS, "wWF" -> WEEKS, "DdEu" -> DAYS, "a" -> HALF_DAYS,
    "HkKh" -> HOURS, "m" -> MINUTES, "s" -> SECONDS, "S" -> MILLIS
  ).flatMap { case (letters, unit) => letters.map(_ -> unit) }.toMap

  def apply(formats: String*): TimeFormat = new TimeFormat(formats, TimeReference.UTC)

  def apply(formats: Seq[String], reference: TimeReference): TimeFormat = new TimeFormat(formats, reference)

  /** One list of patterns per field: every combination, joined in field order. */
  def apply(formats: Array[Array[String]], reference: TimeReference): TimeFormat =
    new TimeFormat(formats.map(_.toSeq).reduceLeftOption { (joined, next) =>
      for (left <- joined; right <- next) yield left + FieldSeparator + right
    }.getOrElse(Nil), reference)

  /** The distinct date-time units a pattern holds; throws IllegalArgumentException on an invalid pattern. */
  def getPatternUnits(pattern: String): Seq[ChronoUnit] = {
    new SimpleDateFormat(pattern)
    pattern.replaceAll("'[^']*'", "").flatMap(unitsByLetter.get).distinct
  }
}
