package com.esri.arcgis.st.io

import com.esri.arcgis.st.TestSpark
import com.esri.arcgis.st.spark.util.SparkSessionUtil
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.conf.HiveConf.ConfVars._
import org.apache.hadoop.hive.metastore.MetaStoreUtils
import org.apache.spark.sql.SparkSession

/** A real Hive metastore thrift server in this JVM (daemon thread, free port), on embedded Derby in a temp folder. */
object TestHiveMetastore {
  private val dir = TestSpark.tempDir("hive")

  lazy val uris: String = {
    System.setProperty("derby.stream.error.file", s"$dir/derby.log")
    val conf = new HiveConf()
    conf.setVar(METASTORECONNECTURLKEY, s"jdbc:derby:;databaseName=$dir/db;create=true")
    conf.setVar(METASTOREWAREHOUSE, s"$dir/warehouse")
    conf.setBoolVar(METASTORE_SCHEMA_VERIFICATION, false)
    conf.setBoolVar(METASTORE_AUTO_CREATE_ALL, true)
    s"thrift://127.0.0.1:${MetaStoreUtils.startMetaStore(conf)}"
  }

  /** A Hive-enabled session on the metastore, on the shared SparkContext. */
  def session(): SparkSession = {
    TestSpark.sc
    SparkSessionUtil.newStandaloneSparkSession(SparkSession.builder().enableHiveSupport()
      .config(METASTOREURIS.varname, uris).config("spark.sql.warehouse.dir", s"$dir/warehouse"))
  }
}
