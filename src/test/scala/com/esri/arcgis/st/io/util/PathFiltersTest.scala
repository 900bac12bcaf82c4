/*
 * Creates six empty files in a temp folder and lists them through Hadoop's local file system with
 * several PathFilter combinations. The hidden filter drops names starting with "_" or ".".
 * RegexNameFilter takes a wildcard pattern. An empty composite passes everything, and bad or
 * non-matching patterns pass nothing.
 */
package com.esri.arcgis.st.io.util

import java.nio.file.Files

import com.esri.arcgis.st.TestSpark
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path, PathFilter}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class PathFiltersTest {
  @Test def filtersListedFiles(): Unit = {
    val dir = TestSpark.tempDir("filters")
    Seq("data 1.csv", "data_2.csv", "data 12.csv", "mydata 3.csv", "_data 4.csv", ".data 5.csv")
      .foreach(n => Files.createFile(dir.resolve(n)))
    val fs = FileSystem.getLocal(new Configuration())
    def names(f: PathFilter) = fs.listStatus(new Path(dir.toUri), f).map(_.getPath.getName).sorted.toSeq

    // "?" matches exactly one character, so "data 12.csv" fails, while the "_" and "." files match
    // the pattern but are removed by the hidden filter.
    assertEquals(Seq("data 1.csv", "mydata 3.csv"), names(CompositePathFilter(HiddenPathFilter, RegexNameFilter("*data ?.csv"))))
    assertEquals(Seq("data 1.csv", "data 12.csv", "data_2.csv", "mydata 3.csv"), names(HiddenPathFilter))
    assertEquals(6, names(CompositePathFilter()).size)
    // An invalid pattern yields an empty listing rather than an exception.
    assertEquals(Nil, names(RegexNameFilter("[")))
    assertEquals(Nil, names(RegexNameFilter(" ")))
    // A path under a "_tmp" folder is rejected even though its own name, a.csv, is not hidden.
    assertFalse(HiddenPathFilter.accept(new Path(dir.toUri.toString, "_tmp/a.csv")))
  }
}
