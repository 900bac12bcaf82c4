/*
 * Gathers task errors through a Spark accumulator. Tasks call handleError on a handler from
 * newHandlerForTask, each call adds one message, and the driver reads the merged sample and total
 * with accumulatedErrors. The private constructor forces creation through apply, which registers
 * the accumulator with the SparkContext before any task can use it.
 */
package com.esri.arcgis.st.spark

import org.apache.spark.SparkContext
import org.apache.spark.util.AccumulatorV2

/** Counts the errors reported by tasks and keeps the first `maxNumberOfErrorsToSample` of them. */
class AccumulatingErrorMode private(accumulator: AccumulatingErrorMode.ErrorAccumulator) extends Serializable {

  def newHandlerForTask: AccumulatingErrorMode.ErrorHandler = new AccumulatingErrorMode.ErrorHandler(accumulator)

  def accumulatedErrors: AccumulatingErrorMode.AccumulatedErrors = accumulator.value
}

object AccumulatingErrorMode {

  def apply(sc: SparkContext, maxNumberOfErrorsToSample: Int): AccumulatingErrorMode = {
    val accumulator = new ErrorAccumulator(maxNumberOfErrorsToSample)
    // Registration lets Spark send task-side copies back to the driver and merge them into this
    // instance.
    sc.register(accumulator, "errors")
    new AccumulatingErrorMode(accumulator)
  }

  case class ErrorMessage(label: String, exception: Throwable)

  case class AccumulatedErrors(messages: Seq[ErrorMessage], totalCount: Long)

  class ErrorHandler(accumulator: ErrorAccumulator) extends Serializable {
    /**
     * A missing exception is stored as null in the message.
     */
    def handleError(label: String, exception: Option[Throwable]): Unit = accumulator.add(ErrorMessage(label, exception.orNull))
  }

  class ErrorAccumulator(max: Int) extends AccumulatorV2[ErrorMessage, AccumulatedErrors] {
    private var errors = AccumulatedErrors(Vector.empty, 0L)

    /**
     * Zero is judged by the count alone; an accumulator with count 0 holds no messages, because
     * each append raises the count with its messages.
     */
    override def isZero: Boolean = errors.totalCount == 0

    /**
     * The copy shares the immutable AccumulatedErrors value, so later appends on either side
     * replace their own field and do not affect the other.
     */
    override def copy(): ErrorAccumulator = {
      val acc = new ErrorAccumulator(max)
      acc.errors = errors
      acc
    }

    override def reset(): Unit = errors = AccumulatedErrors(Vector.empty, 0L)

    override def add(v: ErrorMessage): Unit = append(Vector(v), 1L)

    override def merge(other: AccumulatorV2[ErrorMessage, AccumulatedErrors]): Unit =
      append(other.value.messages, other.value.totalCount)

    private def append(messages: Seq[ErrorMessage], count: Long): Unit =
      // The sample is capped at max while the total keeps growing. For example, with max 2, three
      // errors keep the first two messages and a total of 3. Which messages come first depends on
      // the order in which adds and merges arrive.
      errors = AccumulatedErrors((errors.messages ++ messages).take(max), errors.totalCount + count)

    override def value: AccumulatedErrors = errors
  }
}
