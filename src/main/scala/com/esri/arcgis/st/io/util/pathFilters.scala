package com.esri.arcgis.st.io.util

import org.apache.commons.lang.StringUtils
import org.apache.hadoop.fs.{Path, PathFilter}

/**
  * Composite path filter.
  * @param filters Path filters.
  */
class CompositePathFilter(filters: Seq[PathFilter]) extends PathFilter {
  /**
   * An empty filter list accepts every path.
   */
  override def accept(path: Path): Boolean = filters.forall(_.accept(path))
}

object CompositePathFilter {
  def apply(filters: PathFilter*): CompositePathFilter = new CompositePathFilter(filters)
}

/**
  * Filters files matching the given regular expression.
  * @param pattern Regular expression with support for wildcards `*` and `?`.
  */
class RegexNameFilter(pattern: String) extends PathFilter {
  /**
   * Blank or invalid patterns become None, so accept then rejects every path. The pattern is
   * compiled once, on first use.
   */
  private lazy val compiledPattern = Option(if (StringUtils.isBlank(pattern)) {
    null
  } else {
    // For example "data *.csv" becomes "data\s{1}.*.csv". Other regex symbols keep their meaning.
    try {
      // add support for wildcards pattern symbols
      val wildcardsPattern = pattern
        .replaceAll("\\?", ".")
        .replaceAll("\\*", ".*")
        .replaceAll(" ", "\\\\s{1}")
      java.util.regex.Pattern.compile(wildcardsPattern)
    } catch {
      case _: java.util.regex.PatternSyntaxException => null
    }
  })

  override def accept(path: Path): Boolean = {
    // matches requires the whole file name, not the full path, to fit the pattern.
    compiledPattern.exists(_.matcher(path.getName).matches)
  }
}

object RegexNameFilter {
  def apply(pattern: String) = new RegexNameFilter(pattern)
}

/** Filters hidden files. */
object HiddenPathFilter extends PathFilter {
  // reject paths with /_ or /. in them
  private val hiddenPartMatcher = ".*/[._].*".r
  /**
   * The whole path string is tested, so a hidden parent directory, as in "/data/_tmp/a.csv", also
   * rejects the file.
   */
  def accept(p: Path): Boolean = hiddenPartMatcher.findFirstIn(p.toString).isEmpty
}

/** Accepts all paths. */
object NopPathFilter extends PathFilter {
  def accept(p: Path): Boolean = true
}
