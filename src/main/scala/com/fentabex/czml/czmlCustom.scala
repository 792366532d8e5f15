package com.fentabex.czml

import play.api.libs.json._

import scala.collection.immutable.ListMap

/** The values of CZML custom properties. */
object czmlCustom {

  sealed trait CustomValue

  /** A value written as plain JSON. */
  case class CustomBasic(value: Any) extends CustomValue

  /** A list written as {"value": [...]}. */
  case class CustomList(list: Seq[Any]) extends CustomValue

  /** A map written as {"value": {...}}. */
  case class CustomMap(map: Map[String, Any]) extends CustomValue

  case class CustomInterval(interval: String, value: Any) extends CustomValue

  object CustomValue {
    /** Writes a value as JSON all the way down. */
    def toJson(value: Any): JsValue = value match {
      case CustomBasic(v) => toJson(v)
      case CustomList(list) => Json.obj("value" -> toJson(list))
      case CustomMap(map) => Json.obj("value" -> toJson(map))
      case CustomInterval(interval, v) => Json.obj("interval" -> interval, "value" -> toJson(v))
      case v: JsValue => v
      case v: String => JsString(v)
      case v: Boolean => JsBoolean(v)
      case v: Number => JsNumber(BigDecimal(v.toString))
      case map: collection.Map[_, _] => JsObject(map.map { case (k, v) => k.toString -> toJson(v) }.toSeq)
      case list: Iterable[_] => JsArray(list.map(toJson).toSeq)
      case array: Array[_] => JsArray(array.map(toJson))
      case p: Product => JsObject(p.productElementNames.zip(p.productIterator.map(toJson)).toSeq)
    }

    /** {"value": [...]} reads as a CustomList, {"value": {...}} as a CustomMap, anything else as it is. */
    implicit val fmt: Format[CustomValue] = Format(Reads(js => JsSuccess(js match {
      case o: JsObject if o.keys == Set("value") => o("value") match {
        case JsArray(list) => CustomList(list.toSeq)
        case map: JsObject => CustomMap(ListMap.from(map.fields))
        case _ => CustomBasic(o)
      }
      case _ => CustomBasic(js)
    })), Writes[CustomValue](toJson))
  }
}
