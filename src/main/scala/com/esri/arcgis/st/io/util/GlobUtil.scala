package com.esri.arcgis.st.io.util

import org.apache.hadoop.fs.{FileStatus, FileSystem, Path}

object GlobUtil {

  /** The statuses matching the path's glob pattern; empty when nothing matches. */
  def globStatus(fs: FileSystem, path: Path): Seq[FileStatus] = Option(fs.globStatus(path)).map(_.toSeq).getOrElse(Nil)

  /** The paths matching the pattern, or the path itself when it holds no glob characters. */
  def globPathIfNecessary(fs: FileSystem, path: Path): Seq[Path] =
    if (path.toString.exists("{}[]*?\\".contains(_))) globStatus(fs, path).map(_.getPath) else Seq(path)
}
