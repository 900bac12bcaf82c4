/*
 * Tests time.mapping and time discovery on a small CSV with date, time, epoch, start/end, month
 * and slashed-date columns. It covers instants in UTC or a named zone, instants joined from
 * separate date and time fields, and intervals from start/end roles or from a pattern's finest
 * unit. It also covers which column discovery picks by name, and the exceptions
 * TimeMappingUtil.getExtractor raises for bad mappings.
 */
package com.esri.arcgis.st.io.discovery

import java.nio.file.Files
import java.time.temporal.ChronoUnit._

import com.esri.arcgis.st._
import com.esri.arcgis.st.io._
import com.esri.arcgis.st.time._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TimeMappingTest {

  /**
   * Lazy, so the dataset is written only when a test first uses it.
   */
  private lazy val dir = {
    val d = TestSpark.tempDir("time")
    Files.createDirectories(d.resolve("ds"))
    // The first row's ms, 1579084200000, is 2020-01-15T10:30:00Z, the same instant as its d and t
    // columns combined.
    Files.write(d.resolve("ds/part.csv"), Seq(
      "id,d,t,ms,s,e,m,date",
      "1,2020-01-15,10:30:00,1579084200000,2020-01-15,2020-01-20,2020-01,2020/01/15",
      "2,2020-02-01,23:00:00,1580598000000,2020-02-01,2020-02-03,2020-02,2020/02/01",
      "3,2020-03-01,01:00:00,1583024400000,2020-03-01,2020-03-02,2020-03,2020/03/01"
    ).mkString("", "\n", "\n").getBytes)
    d.toString
  }

  private def at(iso: String) = Instant(java.time.Instant.parse(iso).toEpochMilli)

  /** The time type and the first feature's time, loaded with the given time.mapping (or discovered). */
  private def load(mapping: Option[String]) = {
    val builder = TestSpark.sc.from("filesystem").option("path", dir)
    // Sets time.mapping only when one is given; otherwise discovery picks the time.
    mapping.foreach(builder.option("time.mapping", _))
    val features = builder.load("ds")
    (features.featureSchema.timeType, features.collect().head.time)
  }

  /**
   * Builds the mapping JSON from the type, the field entries and a reference that defaults to UTC.
   */
  private def mapped(timeType: String, fields: String, reference: String = "UTC") =
    load(Some(s"""{"timeType":"$timeType","timeReference":"$reference","fields":[$fields]}"""))

  /**
   * EST is a fixed UTC-5 offset, so midnight of 2020-01-15 in EST is 05:00Z.
   */
  @Test def mappingsOnLoad(): Unit = {
    // a pattern read in a non-UTC reference (EST is a SHORT_IDS alias)
    assertEquals((Some(TimeType.Instant), at("2020-01-15T05:00:00Z")),
      mapped("Instant", """{"name":"d","formats":["yyyy-MM-dd"]}""", "EST"))
    assertEquals(at("2020-01-15T10:30:00Z"), mapped("Instant", """{"name":"ms","formats":["epochMillis"]}""")._2)
    // The date from d and the time of day from t combine into one instant.
    assertEquals(at("2020-01-15T10:30:00Z"),
      mapped("Instant", """{"name":"d","formats":["yyyy-MM-dd"]},{"name":"t","formats":["HH:mm:ss"]}""")._2)
    // Start and end roles take the interval from s and e of the first row.
    assertEquals((Some(TimeType.Interval), Interval(at("2020-01-15T00:00:00Z"), at("2020-01-20T00:00:00Z"))),
      mapped("Interval", """{"name":"s","formats":["yyyy-MM-dd"],"role":"start"},{"name":"e","formats":["yyyy-MM-dd"],"role":"end"}"""))
    // without roles: the span of the pattern's finest unit
    assertEquals(Interval(at("2020-01-01T00:00:00Z"), at("2020-02-01T00:00:00Z")),
      mapped("Interval", """{"name":"m","formats":["yyyy-MM"]}""")._2)
  }

  @Test def discoversDateColumn(): Unit = {
    // With no mapping, the first row's time is midnight of 2020-01-15, so a date-only column is
    // picked, not ms or d with t.
    assertEquals((Some(TimeType.Instant), at("2020-01-15T00:00:00Z")), load(None))
    // on equal pattern units, the exact keyword "date" beats "updated", which only contains it
    val d = TestSpark.tempDir("exact")
    // Both columns use the same yyyy-MM-dd pattern; the expected 2021-02-03 can only come from
    // "date".
    FileFormatsTest.write(d.resolve("ds/a.csv"), "id,updated,date\n1,2020-01-01,2021-02-03\n")
    assertEquals(at("2021-02-03T00:00:00Z"), TestSpark.sc.from("filesystem").option("path", d.toString).load("ds").collect().head.time.start)
  }

  @Test def timeReferenceFromWholeWordOfName(): Unit = {
    val d = TestSpark.tempDir("zone")
    // Two datasets that differ only in the name of the time column.
    for (name <- Seq("timestamp", "time_est"))
      FileFormatsTest.write(d.resolve(s"$name/a.csv"), s"id,lat,lon,$name\n1,1.5,2.5,2021-03-04 08:30:00\n")
    def start(name: String) = TestSpark.sc.from("filesystem").option("path", d.toString).load(name).collect().head.time.start
    assertEquals(at("2021-03-04T08:30:00Z"), start("timestamp"))
    // "est" is a whole word in time_est, so 08:30 EST is 13:30Z. In "timestamp" it is only part of
    // the word, which leaves UTC.
    assertEquals(at("2021-03-04T13:30:00Z"), start("time_est"))
  }

  @Test def mappingErrors(): Unit = {
    // A schema with no rows, one String and one Date column; the extractor is built from the
    // schema alone.
    val schema = FeatureSchema(Seq(Attribute("s", AttributeDataType.String, nullable = true),
      Attribute("dt", AttributeDataType.Date, nullable = true)), None, None)
    def extract(timeType: TimeType, fields: FieldMapping*): Unit =
      TimeMappingUtil.getExtractor(schema, TimeMapping(timeType, None, Some(fields)))
    def instant(name: String, formats: String*): Unit =
      extract(TimeType.Instant, FieldMapping(name, if (formats.isEmpty) None else Some(formats)))
    // In turn: an unreadable pattern, a pattern on a Date field, a String field with no format,
    // epochMillis on a String field, and an interval with only a start role.
    assertThrows(classOf[MappedTimeFormatInvalid], () => instant("s", "bad"))
    assertThrows(classOf[MappedTimeFormatFieldTypeNotValid], () => instant("dt", "yyyy"))
    assertThrows(classOf[MappedTimeFormatNeededForFieldType], () => instant("s"))
    assertThrows(classOf[UnsupportedDataTypeForFormat], () => instant("s", "epochMillis"))
    assertThrows(classOf[MappedTimeIntervalMissingRole],
      () => extract(TimeType.Interval, FieldMapping("s", Some(Seq("yyyy")), Some("start"))))
  }

  @Test def patternUnits(): Unit = {
    // Units follow the pattern letters in order, and the quoted 'T' adds none. The letter b is not
    // a known unit, so that pattern is rejected.
    assertEquals(Seq(YEARS, MONTHS, DAYS, HOURS, MINUTES), TimeFormat.getPatternUnits("yyyy-MM-dd'T'HH:mm"))
    assertThrows(classOf[IllegalArgumentException], () => TimeFormat.getPatternUnits("yyyy-bb"))
  }
}
