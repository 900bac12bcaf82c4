package com.esri.arcgis.st.io.discovery

import com.esri.arcgis.st.AttributeDataType.Date
import com.esri.arcgis.st.AttributeTimeExtractor.{FormatEpochMillis, FormatEpochSeconds}
import com.esri.arcgis.st.time.TimeFormat.getPatternUnits
import com.esri.arcgis.st.time.{TimeReference, TimeType}
import com.esri.arcgis.st.{FeatureSchema, Feature => SFeature}
import org.apache.commons.logging.LogFactory

import scala.util.{Failure, Success, Try}

object TimeMappingDiscovery {

  import KeywordMatch.{Contains, Exact, Word}

  private val log = LogFactory.getLog(getClass)

  /**
   * Attempts best-guess discovery of a TimeMapping from feature data
   *
   * @param schema feature schema
   * @param sample sample attribute values matching the schema
   * @return optional mapping
   */
  def discover(schema: FeatureSchema, sample: Array[Array[Any]]): Option[TimeMapping] = {
    val timeStampMapping = discoverTimeStamp(schema, sample)
    // A Date-typed attribute takes precedence. Keyword-based discovery runs only when none exists.
    if (timeStampMapping.isDefined) return timeStampMapping
    discoverFormatted(schema, sample)
  }

  /**
   * Attempts best-guess discovery of a formatted-date TimeMapping from feature data
   *
   * @param schema feature schema
   * @param sample sample attribute values matching the schema
   * @return optional mapping
   */
  def discoverFormatted(schema: FeatureSchema, sample: Array[Array[Any]]): Option[TimeMapping] = {

    // find fields that contain keywords
    val fieldNames = schema.attributeNames
    val candidatesMatches = getCandidatesFromFieldNames(fieldNames)

    // get formats associated with keywords, test each to find valid ones
    val candidatePatterns = candidatesMatches.flatMap { candidateMatch =>
      val validPatterns = candidateMatch.matcher.formats.filter { pattern =>
        testPattern(pattern, sample, schema, candidateMatch.fieldName)
      }

      // take one pattern from valid set (prefer patterns with more units)
      if (validPatterns.nonEmpty) {
        // On a tie, maxBy keeps the first maximum, so the earlier entry in formats wins.
        val bestPattern = validPatterns.maxBy(getFormatUnitCount)
        Some(CandidateMatchPattern(candidateMatch, bestPattern))
      } else {
        None
      }
    }

    // choose best candidate from candidates with remaining formats
    if (candidatePatterns.nonEmpty) {
      // Candidates are sorted with higher scores first, and head takes the top one. Among
      // candidates the comparator does not separate, the stable sort keeps field order and then
      // matcher order.
      val bestCandidate = candidatePatterns.sortWith { case (left, right) =>

        // determine scores for left and right
        var leftScore = 0
        var rightScore = 0

        // add to score based on number of formatting units
        val leftPatternUnits = getFormatUnitCount(left.pattern)
        val rightPatternUnits = getFormatUnitCount(right.pattern)
        // On equal unit counts, neither side gets the 5 points.
        if (leftPatternUnits > rightPatternUnits) leftScore = leftScore + 5 else if (rightPatternUnits > leftPatternUnits) rightScore = rightScore + 5

        // add score based on match type
        left.candidateMatch.keywordsMatched.foreach {
          // Points are summed over every keyword matched. For example, "date_time" under
          // DateTimeMatcher scores 2 + 2 = 4.
          case Exact(_) => leftScore = leftScore + 3
          case Word(_) => leftScore = leftScore + 2
          case Contains(_) => leftScore = leftScore + 1
        }
        right.candidateMatch.keywordsMatched.foreach {
          case Exact(_) => rightScore = rightScore + 3
          case Word(_) => rightScore = rightScore + 2
          case Contains(_) => rightScore = rightScore + 1
        }

        leftScore > rightScore
      }.head

      log.debug(s"Discovered time format pattern '${bestCandidate.pattern}' for field '${bestCandidate.candidateMatch.fieldName}'")
      val timeReference = discoverTimeReference(bestCandidate.candidateMatch.fieldName)
      Some(TimeMapping(
        TimeType.Instant,
        Some(timeReference),
        Some(Seq(FieldMapping(bestCandidate.candidateMatch.fieldName, Some(Seq(bestCandidate.pattern)))))
      ))
    } else {
      None
    }
  }

  /**
   * Returns an integer score based on a formatting patterns.
   * Used to select between "HH" and "HH:mm:ss" based on which one has more units.
   *
   * @param format SimpleDataFormat pattern
   * @return number of formatting units in pattern
   */
  private def getFormatUnitCount(format: String): Int = {
    format match {
      // Epoch formats have no pattern letters, so they get fixed counts, with millis ranked above
      // seconds.
      case FormatEpochMillis => 7
      case FormatEpochSeconds => 6
      case _ => getPatternUnits(format).size
    }
  }

  private def discoverTimeStamp(schema: FeatureSchema, sample: Array[Array[Any]]): Option[TimeMapping] = {
    // The first Date attribute in schema order is used. It gets no pattern because its values are
    // already dates.
    val candidateField = schema.attributes.find(_.dataType == Date)
    candidateField.map { field =>
      TimeMapping(
        TimeType.Instant,
        Some(discoverTimeReference(field.name)),
        Some(Seq(FieldMapping(field.name, None)))
      )
    }
  }

  private def discoverTimeReference(fieldName: String): TimeReference = {
    // Only a whole word of the name counts (the parts between non-letters), so "time_est" gives
    // EST but "timestamp" does not.
    fieldName.toLowerCase.split("[^a-z]+") match {
      case f if f.contains("est") => TimeReference("EST")
      case f if f.contains("mst") => TimeReference("MST")
      case f if f.contains("hst") => TimeReference("HST")
      case _ => TimeReference.UTC // TODO: discover time reference
    }
  }

  /**
   * Matches keywords related to dates and times with suitable SimpleDateFormat patterns.
   */
  private sealed trait KeywordMatcher {
    val keywords: Seq[String]
    val formats: Seq[String]
  }

  private case object YearMatcher extends KeywordMatcher {
    val keywords: Seq[String] = Seq("year")
    val formats: Seq[String] = Seq("yyyy", "yy")
  }

  private case object MonthMatcher extends KeywordMatcher {
    val keywords: Seq[String] = Seq("month")
    val formats: Seq[String] = Seq("MM", "MMM")
  }

  private case object DayMatcher extends KeywordMatcher {
    val keywords: Seq[String] = Seq("day")
    val formats: Seq[String] = Seq("dd", "ddd")
  }

  private def flattenAllCombinations(seqs: Seq[Seq[String]]): Seq[String] = {
    def f(x: Seq[String], y: Seq[String]) = for {i <- x; j <- y} yield i + j

    // This builds the cartesian concatenation in sequence order. TimeOnlyMatcher gets 5 x 4 = 20
    // formats, and DateTimeMatcher gets 5 x 2 x 20 = 200. An empty outer sequence makes reduceLeft
    // throw.
    seqs.toBuffer.reduceLeft(f)
  }

  private case object DateOnlyMatcher extends KeywordMatcher {
    val keywords: Seq[String] = Seq("date")
    val formats: Seq[String] = Seq(
      "yyyy/MM/dd",
      "yyyy-MM-dd",
      "MM/dd/yyyy",
      "dd/MM/yyyy",
      "MM/dd/yy")
  }

  private case object TimeOnlyMatcher extends KeywordMatcher {
    val keywords: Seq[String] = Seq("time")
    val formats: Seq[String] = flattenAllCombinations(Seq(
      Seq("HH:mm:ss.SSS", "hh:mm:ss.SSS a", "HH:mm:ss", "hh:mm:ss a", "HH:mm"),
      Seq("", "Z", " Z", " ZZZ")
    ))
  }

  private case object DateTimeMatcher extends KeywordMatcher {
    val keywords: Seq[String] = DateOnlyMatcher.keywords ++ TimeOnlyMatcher.keywords

    val formats: Seq[String] = flattenAllCombinations(Seq(
      DateOnlyMatcher.formats,
      Seq(" ", "'T'"),
      TimeOnlyMatcher.formats
    ))
  }

  private case object EpochMillisMatcher extends KeywordMatcher {
    val keywords: Seq[String] = Seq("date", "time", "unix", "epoch", "millis")
    val formats: Seq[String] = Seq(FormatEpochMillis)
  }

  private sealed trait KeywordMatch

  private object KeywordMatch {

    case class Exact(keyword: String) extends KeywordMatch

    case class Word(keyword: String) extends KeywordMatch

    case class Contains(keyword: String) extends KeywordMatch

    def apply(fieldName: String, keyword: String): Option[KeywordMatch] = {
      val lowered = fieldName.toLowerCase
      // The keyword is inserted into the regex unescaped; the keywords used here are plain
      // letters. A Word match needs the keyword bounded by start, end, punctuation (which includes
      // '_') or a blank. For example, "event_date" is a Word match and "updated" is a Contains
      // match.
      if (lowered.matches(s"^$keyword$$")) Some(Exact(keyword))
      else if (lowered.matches(s".*(^|\\p{Punct}|\\p{Blank})$keyword($$|\\p{Punct}|\\p{Blank}).*")) Some(Word(keyword))
      else if (lowered.contains(keyword)) Some(Contains(keyword))
      else None
    }
  }

  private val matchers = Seq(YearMatcher, MonthMatcher, DayMatcher, DateOnlyMatcher, TimeOnlyMatcher, DateTimeMatcher, EpochMillisMatcher)

  private case class CandidateMatch(fieldName: String, keywordsMatched: Seq[KeywordMatch], matcher: KeywordMatcher)

  private case class CandidateMatchPattern(candidateMatch: CandidateMatch, pattern: String)

  private def getCandidatesFromFieldNames(fields: Seq[String]): Seq[CandidateMatch] = {
    // This yields one candidate per field and matcher pair. For example, "date" yields candidates
    // for DateOnlyMatcher, DateTimeMatcher and EpochMillisMatcher.
    fields.flatMap { name =>
      matchers.flatMap { matcher =>
        val matched = matcher.keywords.flatMap { keyword => KeywordMatch(name, keyword) }
        if (matched.nonEmpty) Some(CandidateMatch(name, matched, matcher)) else None
      }
    }
  }

  private def testPattern(pattern: String, sample: Array[Array[Any]], schema: FeatureSchema, fieldName: String): Boolean = {
    val mapping = TimeMapping(
      TimeType.Instant,
      fields = Some(Seq(FieldMapping(
        fieldName, Some(Seq(pattern))
      )))
    )

    // If the extractor cannot be built for this pattern, the pattern is rejected without touching
    // the sample.
    Try(TimeMappingUtil.getExtractor(schema, mapping)) match {
      case Success(extractor) =>
        val fieldIndex = schema.attributeIndex(fieldName)
        val nonNull = sample.filter(_(fieldIndex) != null) // test patterns on non-null records
        // A pattern is tested only if at least half the sample is non-null, using integer
        // division. For 5 rows, 5 / 2 = 2, so 2 non-null rows are enough. An empty sample has no
        // non-null rows and always rejects the pattern.
        if (nonNull.isEmpty || nonNull.length < sample.length / 2) {
          false // too few non-null records to test
        } else
          nonNull.forall { attributes =>
            // Every non-null row must parse. A thrown exception and a null result both reject the
            // pattern.
            Try(extractor.extractOrNull(SFeature(attributes, null, null))).getOrElse(null) != null
          }
      case Failure(_) =>
        false
    }
  }
}
