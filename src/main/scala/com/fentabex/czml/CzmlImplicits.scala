package com.fentabex.czml

import czmlCore._

import scala.language.implicitConversions

/** The implicit conversions that the model's callers lean on: plain values where a field is optional. */
object CzmlImplicits {
  implicit def toOption[T](value: T): Option[T] = Some(value)

  implicit def stringToUri(uri: String): Option[CzmlUri] = Some(CzmlUri(Left(uri)))

  implicit def awtToColor(color: java.awt.Color): Option[ColorProperty] = Some(ColorProperty(CzmlColor(color)))
}
