package com.esri.arcgis.st.io.fs

import java.io.IOException
import java.net.InetAddress

import com.esri.arcgis.st.io.util.{ GlobUtil, HiddenPathFilter, NopPathFilter }
import org.apache.hadoop.fs.{ FileStatus, FileSystem, Path, PathFilter }

import scala.util.control.NonFatal

object FileUtil {

  def hasExtension(path: Path, extension: String): Boolean = {
    // A null or empty extension matches every file.
    if (extension == null || extension.isEmpty)
      true
    else
      // The match ignores case and requires the dot, so "a.SHP" matches "shp" but "ashp" does not.
      path.getName.toLowerCase.endsWith(s".${ extension.toLowerCase }")
  }

  /**
    * Get all the files that match the file pattern and are not hidden
    *
    * @param fs              file system
    * @param path            path
    * @param recursive       true if all subdirectories should be traversed recursively, false otherwise
    * @param maxFiles        maximum number of files
    * @param skipHiddenPaths true if hidden paths should be skipped, false otherwise
    * @param extension       file extension to match e.g. "shp"
    * @return file status [[Iterator]]
    */
  @throws(classOf[IOException])
  def iterateFiles(fs: FileSystem, path: Path, recursive: Boolean = true, maxFiles: Int = Int.MaxValue,
                   skipHiddenPaths: Boolean = true, extension: Option[String] = None): Iterator[FileStatus] = {

    def iterate(subPath: Path): Iterator[FileStatus] = {
      val statuses = fs.listStatus(subPath)
      statuses.iterator.flatMap { status =>
        // This check also applies to directories, so a hidden directory is pruned with everything
        // under it.
        if (skipHiddenPaths && !HiddenPathFilter.accept(status.getPath))
          Iterator.empty
        else if (status.isDirectory) {
          if (recursive)
            iterate(status.getPath)
          else
            Iterator.empty
        }
        else if (extension.isDefined) {
          if (hasExtension(status.getPath, extension.get))
            Iterator(status)
          else
            Iterator.empty
        }
        else {
          Iterator(status)
        }
      }
    }

    // The listing is lazy, and take stops it once maxFiles files are found. Directories after that
    // point are never listed.
    val result = GlobUtil.globStatus(fs, path).iterator.flatMap(status => iterate(status.getPath)).take(maxFiles)
    // Iterator.isEmpty only peeks, so the returned iterator still yields its first element. A
    // maxFiles of zero or less always leads to this exception.
    if (result.isEmpty)
      throw new IOException(s"Path does not match any files: $path")
    else
      result
  }

  /**
    * Get first non-hidden file
    *
    * @param fileSystem file system
    * @param root       root directory
    * @param extension  optional extension to match e.g. "shp"
    * @return optional file status
    */
  def getFirstFile(fileSystem: FileSystem, root: Path, extension: Option[String] = None): Option[FileStatus] = {
    // With maxFiles = 1, only the listing up to the first match runs. If nothing matches, the
    // IOException from iterateFiles propagates instead of returning None.
    iterateFiles(fileSystem, root, recursive = true, maxFiles = 1, skipHiddenPaths = true, extension = extension)
      .toSeq.headOption
  }

  /**
    * Get all files starting from root and recursively traversing subdirectories
    *
    * @param fileSystem file system
    * @param root       path to traverse
    * @param pathFilter path filter
    * @return a sequence of file statuses with their paths relative to the root
    */
  def getAllFiles(fileSystem: FileSystem, root: Path, pathFilter: PathFilter = NopPathFilter): Seq[(FileStatus, Path)] = {
    val paths = GlobUtil.globPathIfNecessary(fileSystem, root)
    paths.flatMap(p => getFilesWithRelativePath(fileSystem, p, pathFilter))
  }

  /**
    * Resolves IP addresses
    *
    * @param hostNames host names
    */
  def resolveExecutorHosts(hostNames: Seq[String]): Seq[String] = {
    hostNames.flatMap { name =>
      try {
        val address = InetAddress.getByName(name)
        if (address.isLoopbackAddress)
          Seq.empty
        else
          Seq(address.getHostAddress)
      }
      catch {
        // Names that cannot be resolved are dropped silently, as are loopback addresses.
        case NonFatal(_) => Seq.empty
      }
    }
  }

  /**
    * Get files with a relative path
    *
    * @param fs           file system
    * @param root         root path
    * @param fileFilter   file filter
    * @param relativePath the relative path
    * @return a sequence tuples that contain a [[FileStatus]] and a [[Path]] relative to the root path e.g.
    *         .
    *         ├── Shapefile.shp           => (FileStatus, Shapefile.shp)
    *         └── subdir
    *         ├── Shapefile.shp           => (FileStatus, subdir/Shapefile.shp)
    *         └── Shapefile2.shp          => (FileStatus, subdir/Shapefile2.shp)
    */
  def getFilesWithRelativePath(fs: FileSystem, root: Path, fileFilter: PathFilter = NopPathFilter,
                               relativePath: Path = new Path(".")): Seq[(FileStatus, Path)] = {
    // Directories are only checked by HiddenPathFilter, never by fileFilter, so fileFilter decides
    // which files are kept but not where to descend.
    fs.listStatus(new Path(root, relativePath), HiddenPathFilter).toSeq.flatMap { status =>
      if (status.isDirectory)
        getFilesWithRelativePath(fs, root, fileFilter, new Path(relativePath, status.getPath.getName))
      else if (status.isFile && fileFilter.accept(status.getPath))
        Seq((status, new Path(relativePath, status.getPath.getName)))
      else
        Seq.empty
    }
  }

  /**
   * For example, value 10 with rangeSize 4 gives (0,4), (4,8), (8,10). The rangeSize must be
   * non-zero, because a zero step makes the range throw.
   */
  def calcRanges(value: Long, rangeSize: Long): Seq[(Long, Long)] = {
    (0l until value by rangeSize).map(i => (i, math.min(i + rangeSize, value)))
  }

}
