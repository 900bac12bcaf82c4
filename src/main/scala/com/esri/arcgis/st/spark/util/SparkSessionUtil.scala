package com.esri.arcgis.st.spark.util

import org.apache.spark.sql.SparkSession

object SparkSessionUtil {

  /**
   * Creates a new standalone [[SparkSession]] using the given builder. If the active session for the current thread or
   * the global default session is set, it will become inaccessible and will be restored after building this standalone
   * session.
   *
   * @param builder A [[SparkSession.Builder]] to use
   * @return A standalone [[SparkSession]]
   */
  def newStandaloneSparkSession(builder: SparkSession.Builder = SparkSession.builder()): SparkSession = {
    // Holding this lock serializes callers, so their clear-and-restore steps cannot interleave.
    SparkSession.synchronized {
      val currentActive = SparkSession.getActiveSession
      // Clearing both sessions makes getOrCreate build a new session instead of returning an
      // existing one.
      SparkSession.clearActiveSession()
      val currentDefault = SparkSession.getDefaultSession
      SparkSession.clearDefaultSession()
      try {
        builder.getOrCreate()
      } finally {
        // This runs even if building fails. The None branches also clear whatever getOrCreate
        // registered, so the new session is never left as active or default.
        currentActive match {
          case Some(ss) => SparkSession.setActiveSession(ss)
          case None => SparkSession.clearActiveSession()
        }
        currentDefault match {
          case Some(ss) => SparkSession.setDefaultSession(ss)
          case None => SparkSession.clearDefaultSession()
        }
      }
    }
  }
}
