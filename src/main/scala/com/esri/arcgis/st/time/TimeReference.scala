package com.esri.arcgis.st.time

import java.time.ZoneId

/** A time zone by id; short ids such as EST, MST, HST are read through ZoneId.SHORT_IDS. */
case class TimeReference(zoneId: String) {
  def zone: ZoneId = ZoneId.of(zoneId, ZoneId.SHORT_IDS)
}

object TimeReference {
  val UTC = TimeReference("UTC")
}
