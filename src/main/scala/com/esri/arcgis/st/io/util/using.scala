package com.esri.arcgis.st.io.util

/** Runs f on the resource and closes it afterwards, also when f throws. */
object using {
  def apply[A <: AutoCloseable, B](resource: A)(f: A => B): B = try f(resource) finally resource.close()
}
