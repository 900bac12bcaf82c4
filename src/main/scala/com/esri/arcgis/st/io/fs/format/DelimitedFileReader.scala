package com.esri.arcgis.st.io.fs.format

import java.io._
import java.nio.charset.{Charset, StandardCharsets}

import com.esri.arcgis.st.io.fs.format.DelimitedFileReader._
import com.esri.arcgis.st.io.util.ByteOrderMark

import scala.collection.mutable.ArrayBuffer

class DelimitedFileReader(input: InputStream,
                          fieldDelimiter: Char,
                          recordTerminator: Char,
                          hasHeaderRow: Boolean,
                          byteOffsetInStream: Long,
                          bytesToRead: Option[Long],
                          providedCharset: Option[Charset],
                          quoteChar: Option[Char] = None) {

  private val maxLineLength = 1e7
  /**
   * -1 never matches a read char, because -1 ends the stream first, so without a quote char
   * quoting stays off.
   */
  private val quoteCodePoint = quoteChar.map(_.toInt)
    .getOrElse(-1)
  private val maxBytes = bytesToRead.getOrElse(Long.MaxValue)

  private var _position = byteOffsetInStream
  private val bufferedStream = createReader()
  private val values = ArrayBuffer.empty[String]
  private var _charset: Charset = _
  private var _EOF = false
  private var _firstRecord = true

  def charset: Charset = _charset

  @inline private[this] def bytesRead: Long = _position - byteOffsetInStream

  @inline private[this] def reachedByteLimit: Boolean = {
    // Strictly greater, so a record that starts exactly at the limit is still read. With offset
    // 100 and bytesToRead 50, bytesRead is 50 at _position 150, so the record at 150 is read here.
    // A reader starting at offset 150 skips it as its partial first record.
    maxBytes < bytesRead
  }

  def position(): Long = _position

  /**
   * Split offsets count bytes, so each decoded char advances the position by its length in the
   * charset; each half of a UTF-8 surrogate pair counts 2 of its 4 bytes, and U+FFFD counts 1, as
   * it stands for one stray byte where a split starts inside a character.
   */
  @inline private[this] def encodedLength(char: Int): Int = _charset match {
    case StandardCharsets.UTF_8 => if (char < 0x80 || char == 0xFFFD) 1 else if (char < 0x800 || Character.isSurrogate(char.toChar)) 2 else 3
    case StandardCharsets.UTF_16 | StandardCharsets.UTF_16LE | StandardCharsets.UTF_16BE => 2
    case _ => 1
  }

  def valueCount: Int = values.length

  def collect: Seq[String] = {
    (0 until valueCount).map(getValue)
  }

  def getValue(ordinal: Int): String = {
    values(ordinal)
  }

  def readNext(): Boolean = {
    if (reachedByteLimit) {
      false
    } else {
      // This runs once per reader. A split starting mid-stream discards its partial first record,
      // and the header row is skipped when present.
      if (_firstRecord) {
        _firstRecord = false
        // if the first record is not the same as the first record of the stream or if the first record in the stream contains the names of the fields
        if (byteOffsetInStream > 0 || hasHeaderRow) {
          // advance to next record in the stream which is the first full record or the first data record of the split
          skipToNextRecord()
        }
      }
      if (reachedByteLimit) {
        false
      } else {
        bufferNextRecord()
        values.nonEmpty
      }
    }
  }

  private def createReader(): Reader = {
    val bufferedInput = new BufferedInputStream(input)
    _charset = providedCharset.getOrElse(DefaultCharset)
    if (byteOffsetInStream == 0) {
      // if the stream is at the beginning then detect the BOM and skip over it
      ByteOrderMark.read(bufferedInput) match {
        case Some(bom) =>
          // the BOM charset trumps the one provided
          _charset = bom.charset
          _position = bom.bytes.length
        case _ =>
      }
    }
    new BufferedReader(new InputStreamReader(bufferedInput, _charset))
  }

  private def skipToNextRecord(): Unit = {
    var break = false
    while (!break) {
      val char = bufferedStream.read()
      _position += encodedLength(char)
      if (char == -1) {
        break = true
        _EOF = true
      } else if (char == recordTerminator) {
        break = true
      }
    }
  }

  /**
   * Carriage returns and other control codes are dropped, so CRLF lines lose the CR when '\n' is
   * the terminator.
   */
  private def addCharToBuffer(fieldBuffer: StringBuilder, char: Int): Unit = {
    // The limit counts characters of the current field and is checked before each append.
    if (fieldBuffer.length > maxLineLength) {
      throw new IOException(s"Exceeded maximum line length of $maxLineLength")
    } else if (Character.isISOControl(char)) {
      // Only allow tab and newline control codes, ignore all others
      if (char.equals(9) || char.equals(10)) {
        fieldBuffer.append(char.toChar)
      }
    } else {
      fieldBuffer.append(char.toChar)
    }
  }

  private def addValueToRecord(fieldBuffer: StringBuilder): Unit = {
    if (fieldBuffer.length > 0) {
      // trim trailing/leading white space
      values += fieldBuffer.toString.trim
      // clear the buffer
      fieldBuffer.setLength(0)
    } else {
      // Empty fields become null, while a field of only whitespace becomes an empty string after
      // trim.
      values += null
    }
  }

  private def bufferNextRecord() {
    val fieldBuffer = new StringBuilder()

    var done = false
    do {
      values.clear()
      var inQuotes = false
      if (_EOF) {
        done = true
      } else {
        var break = false
        while (!break) {
          val char = bufferedStream.read()
          _position += encodedLength(char)
          if (char == -1) {
            break = true
            _EOF = true
            // At end of stream the pending field is added only if the record already holds a
            // value or the field has text. A stream ending right after a terminator therefore
            // yields no extra record.
            if (values.nonEmpty || fieldBuffer.length > 0) {
              addValueToRecord(fieldBuffer)
            }
            done = true
          } else if (char == recordTerminator) {
            // This is checked before the quote state, so a record terminator inside quotes still
            // ends the record.
            break = true
            addValueToRecord(fieldBuffer)
          } else if (inQuotes) {
            // if at a quote
            if (char == quoteCodePoint) {
              // exit quotes
              inQuotes = false
            } else {
              addCharToBuffer(fieldBuffer, char)
            }
          } else if (char == fieldDelimiter) {
            addValueToRecord(fieldBuffer)
          } else if (char == quoteCodePoint && fieldBuffer.length == 0) {
            // *begin* quote
            // TODO handle a quote occurring mid-stream of chars
            inQuotes = true
          } else {
            // A quote char after field text is kept as a literal character.
            addCharToBuffer(fieldBuffer, char)
          }
        }
      }
      done = done || values.nonEmpty
    } while (!done)
  }

}

object DelimitedFileReader {

  val DefaultCharset = StandardCharsets.UTF_8

  val allowedCharsets = Seq(
    StandardCharsets.US_ASCII,
    StandardCharsets.UTF_8,
    StandardCharsets.UTF_16,
    StandardCharsets.UTF_16LE,
    StandardCharsets.UTF_16BE
  )

  def validate(fieldDelimiter: Char, recordTerminator: Char, quoteChar: Char, charset: Charset) {
    if (!allowedCharsets.contains(charset)) {
      throw new IllegalArgumentException(s"'$charset' character encoding is not supported - supported encodings are: ${allowedCharsets.mkString(",")}")
    }
    // This also rejects 127 itself.
    if (fieldDelimiter >= 127) {
      throw new IllegalArgumentException("Field delimiter must be an ASCII character")
    }
    if (recordTerminator >= 127) {
      throw new IllegalArgumentException("Record terminator must be an ASCII character")
    }
    if (quoteChar >= 127) {
      throw new IllegalArgumentException("Quote char must be an ASCII character")
    }
  }

}
