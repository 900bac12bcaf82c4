package com.esri.arcgis.st.util

/** An iterator whose subclass reads one element at a time in getNext() and sets EOF when done;
  * cleanup() runs once, when EOF is reached. */
abstract class NextIterator[U] extends Iterator[U] {

  private var gotNext = false
  private var nextValue: U = _
  private var closed = false
  protected var EOF = false

  protected def getNext(): U

  protected def cleanup(): Unit

  override def hasNext: Boolean = {
    if (!EOF && !gotNext) {
      nextValue = getNext()
      if (EOF && !closed) {
        closed = true
        cleanup()
      }
      gotNext = true
    }
    !EOF
  }

  override def next(): U = {
    if (!hasNext) throw new NoSuchElementException("End of stream")
    gotNext = false
    nextValue
  }
}
