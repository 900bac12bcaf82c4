package com.esri.arcgis.st

import java.nio.file.{Files, Path}

import org.apache.spark.{SparkConf, SparkContext}

/** The one local SparkContext that every test class shares (Surefire runs them in one JVM). */
object TestSpark {
  lazy val sc: SparkContext = SparkContext.getOrCreate(
    new SparkConf().setMaster("local[2]").setAppName("tests")
      .set("spark.ui.enabled", "false").set("spark.sql.shuffle.partitions", "2"))

  def tempDir(prefix: String): Path = Files.createTempDirectory(prefix)
}
