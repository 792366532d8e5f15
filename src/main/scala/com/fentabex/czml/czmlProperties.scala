package com.fentabex.czml

import czmlCore.CzmlProperty
import czmlCustom.CustomValue
import play.api.libs.json._

import scala.collection.immutable.ListMap

/** Custom packet properties. */
object czmlProperties {

  /** The packet property "properties": named custom values, kept in the ListMap's order. */
  case class CustomProperties(properties: ListMap[String, CustomValue]) extends CzmlProperty

  object CustomProperties {
    implicit val fmt: OFormat[CustomProperties] = (__ \ "properties").format(Format(
      Reads.of[JsObject].map(o => ListMap.from(o.fields.map { case (k, v) => k -> v.as[CustomValue] })),
      Writes.of[ListMap[String, CustomValue]])).bimap(CustomProperties(_), _.properties)
  }
}
