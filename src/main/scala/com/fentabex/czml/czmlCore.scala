/*
 * Models a CZML document as a mutable list of packets, each holding an optional id, version and
 * description plus a set of properties, and converts all of it to and from CZML JSON with Play
 * JSON formats. A packet's properties are not nested under one key: reading picks out each
 * top-level key that CzmlProperty.kinds knows and parses it as its own one-key object, and writing
 * merges every property's one-key object back into the packet. Known properties get typed case
 * classes, while the rest are kept as raw JSON under their key. Smaller value formats (cartesian
 * arrays, colors, uris, time tags) are built up from eitherFormat and from each other.
 */
package com.fentabex.czml

import play.api.libs.functional.syntax._
import play.api.libs.json._

import scala.collection.mutable
import scala.reflect.{ClassTag, classTag}

/** The CZML document model: the document, its packets and the properties they hold, read from and
  * written to CZML JSON.
  */
object czmlCore {

  /** Reads an A, else a B, and writes either back as it was. */
  def eitherFormat[A: Format, B: Format]: Format[Either[A, B]] =
    // Order matters: B is tried only when A fails, so JSON that fits both reads as Left. With
    // String and Double, "x" gives Left("x") and 5 gives Right(5.0).
    Format(Reads.of[A].map[Either[A, B]](Left(_)) orElse Reads.of[B].map[Either[A, B]](Right(_)),
      Writes(_.fold(Json.toJson(_), Json.toJson(_))))

  /** The base of every packet property. Its JSON is the one-key object that it adds to its packet. */
  trait CzmlProperty extends Product with Serializable

  /**
   * Holds the key-to-reader table and the format that both packet reading and packet writing go
   * through.
   */
  object CzmlProperty {
    /** How each packet key reads the one-key object {key: value}. */
    val kinds: Map[String, Reads[_ <: CzmlProperty]] = Map("position" -> CzmlPositions.fmt,
      "billboard" -> Billboard.fmt, "ellipsoid" -> Ellipsoid.fmt, "label" -> Label.fmt, "polyline" -> Polyline.fmt,
      "properties" -> czmlProperties.CustomProperties.fmt) ++
      Seq[JsValue => Kept](Availability, Orientation, Point, Path, Polygon, ViewFrom, Rectangle, Wall, Model, Ellipse,
        Clock, ConicSensor, CustomPatternSensor, Fan, RectangularSensor, AgiVector).map { kind =>
        // A Kept subclass's key is fixed by its class and does not depend on the value, so the
        // JsNull instance serves only to learn it: Point(JsNull).key is "point".
        val key = kind(JsNull).key
        // The reader takes the raw value under that key and wraps it unchanged, so {"point":
        // {...}} becomes Point({...}).
        key -> (__ \ key).read[JsValue].map(kind)
      }

    /**
     * Reading needs an object with exactly one key, and that key must be in kinds; an empty
     * object, two keys or an unknown key all give error.expected.czmlproperty.
     */
    implicit val fmt: OFormat[CzmlProperty] = OFormat(
      Reads(_.validate[JsObject].flatMap(o => o.keys.toSeq match {
        case Seq(key) if kinds.contains(key) => kinds(key).reads(o)
        case _ => JsError("error.expected.czmlproperty")
      })),
      OWrites[CzmlProperty] {
        // Each typed property writes through its own format, which already wraps it under its key.
        case p: CzmlPositions => Json.toJsObject(p)
        case p: Billboard => Json.toJsObject(p)
        case p: Ellipsoid => Json.toJsObject(p)
        case p: Label => Json.toJsObject(p)
        case p: Polyline => Json.toJsObject(p)
        case p: czmlProperties.CustomProperties => Json.toJsObject(p)
        // Kept is matched last; none of the typed classes above extend it.
        case p: Kept => Json.obj(p.key -> p.json)
      })
  }

  /** A property kept as the JSON value read under its key, and written back unchanged. */
  abstract class Kept(val key: String) extends CzmlProperty { def json: JsValue }

  /**
   * Each key string here is both the packet key that kinds reads and the key the property is
   * written under.
   */
  case class Availability(json: JsValue) extends Kept("availability")
  case class Orientation(json: JsValue) extends Kept("orientation")
  case class Point(json: JsValue) extends Kept("point")
  case class Path(json: JsValue) extends Kept("path")
  case class Polygon(json: JsValue) extends Kept("polygon")
  case class ViewFrom(json: JsValue) extends Kept("viewFrom")
  case class Rectangle(json: JsValue) extends Kept("rectangle")
  case class Wall(json: JsValue) extends Kept("wall")
  case class Model(json: JsValue) extends Kept("model")
  case class Ellipse(json: JsValue) extends Kept("ellipse")
  case class Clock(json: JsValue) extends Kept("clock")
  case class ConicSensor(json: JsValue) extends Kept("agi_conicSensor")
  case class CustomPatternSensor(json: JsValue) extends Kept("agi_customPatternSensor")
  case class Fan(json: JsValue) extends Kept("agi_fan")
  case class RectangularSensor(json: JsValue) extends Kept("agi_rectangularSensor")
  case class AgiVector(json: JsValue) extends Kept("agi_vector")

  /** A CZML document: a JSON array of packets. */
  case class CZML(packets: mutable.ListBuffer[CZMLPacket] = mutable.ListBuffer[CZMLPacket]()) {
    /**
     * Appends in place, so every holder of this CZML sees the new packet.
     */
    def add(packet: CZMLPacket): Unit = packets += packet
  }

  object CZML {
    /**
     * Json.parse throws on malformed text, and as throws a JsResultException when any packet fails
     * to read.
     */
    def apply(jsonDoc: String): CZML = Json.parse(jsonDoc).as[CZML]

    implicit val fmt: Format[CZML] =
      // The document is a bare JSON array, with no wrapper object, and each element is read by
      // CZMLPacket.fmt.
      Format(Reads.of[mutable.ListBuffer[CZMLPacket]].map(CZML(_)), Writes(czml => Json.toJson(czml.packets)))
  }

  case class Description(string: String) extends AnyVal

  object Description {
    /**
     * Written as a bare JSON string, not as {"string": ...}.
     */
    implicit val fmt: Format[Description] = Json.valueFormat[Description]
  }

  /**
   * Properties sit in a HashSet, so equal properties collapse into one and their order is not
   * kept; when two of them share a key, whichever is folded last during writing replaces the
   * other.
   */
  case class CZMLPacket(id: Option[String] = None, version: Option[String] = None,
                        description: Option[Description] = None,
                        properties: mutable.HashSet[CzmlProperty] = mutable.HashSet[CzmlProperty]()) {
    def this(id: String, properties: mutable.HashSet[CzmlProperty]) = this(Some(id), properties = properties)
  }

  object CZMLPacket {
    /** Reads every packet key that CzmlProperty knows, and merges the properties back into the packet. */
    private val properties: OFormat[mutable.HashSet[CzmlProperty]] = OFormat(
      Reads(_.validate[JsObject].flatMap(o => JsArray(o.fields.collect {
        // Keys outside kinds, such as id, version and description, are skipped here; each known
        // field becomes a one-key object, and one failing field fails the whole packet.
        case field if CzmlProperty.kinds.contains(field._1) => JsObject(Seq(field))
      }).validate[mutable.HashSet[CzmlProperty]])),
      OWrites[mutable.HashSet[CzmlProperty]](_.foldLeft(Json.obj())(_ ++ Json.toJsObject(_))))

    /**
     * All four parts read from and write into the same JSON object; formatNullable leaves out the
     * keys of None fields.
     */
    implicit val fmt: OFormat[CZMLPacket] = ((__ \ "id").formatNullable[String] and
      (__ \ "version").formatNullable[String] and (__ \ "description").formatNullable[Description] and
      properties)(CZMLPacket.apply, unlift(CZMLPacket.unapply))
  }

  case class TimeValue(time: Either[String, Double]) {
    def this(time: String) = this(Left(time))
    def this(time: Double) = this(Right(time))
  }

  object TimeValue {
    /**
     * A JSON string reads as Left and a number as Right, because eitherFormat tries String first.
     */
    implicit val fmt: Format[TimeValue] = eitherFormat[String, Double].bimap(TimeValue(_), _.time)
  }

  /** A point x, y, z with an optional time tag. */
  case class Coordinate(t: Option[TimeValue], x: Double, y: Double, z: Double) {
    def this(t: TimeValue, x: Double, y: Double, z: Double) = this(Some(t), x, y, z)
    def this(t: String, x: Double, y: Double, z: Double) = this(new TimeValue(t), x, y, z)
    def this(t: Double, x: Double, y: Double, z: Double) = this(new TimeValue(t), x, y, z)
  }

  /** Coordinates as one flat array: [x, y, z, ...], or [t, x, y, z, ...] when time-tagged. */
  case class Cartesian3D(coordinates: collection.Seq[Coordinate]) {
    def this(x: Double, y: Double, z: Double) = this(Seq(Coordinate(None, x, y, z)))
  }

  object Cartesian3D {
    def apply(x: Double, y: Double, z: Double): Cartesian3D = new Cartesian3D(x, y, z)

    /**
     * Written tags go before their x, y, z. When reading, 8 numbers such as [0, 1, 2, 3, 60, 4, 5,
     * 6] give n = 4 (8 % 3 = 2), so there are two points tagged 0 and 60. Twelve numeric values
     * give n = 3, so they read as four untagged points.
     */
    implicit val fmt: Format[Cartesian3D] = Format(Reads.of[Seq[TimeValue]].flatMapResult { values =>
      // time-tagged when a tag is a string, or when the values don't fall in groups of three
      val n = if (values.exists(_.time.isLeft) || values.size % 3 != 0) 4 else 3
      // collect drops any group that fits neither shape, such as a short last group or a string
      // where x, y or z belongs.
      val coordinates = values.grouped(n).collect {
        case Seq(TimeValue(Right(x)), TimeValue(Right(y)), TimeValue(Right(z))) => Coordinate(None, x, y, z)
        // The tag may be a string or a number; x, y and z must be numbers.
        case Seq(t, TimeValue(Right(x)), TimeValue(Right(y)), TimeValue(Right(z))) => Coordinate(Some(t), x, y, z)
      }.toSeq
      // A group dropped by collect makes the count fall short. For [1, 2, 3, 4, 5], n is 4, [1, 2,
      // 3, 4] becomes one point tagged 1, and [5] is dropped; 1 * 4 is not 5, so reading fails.
      if (coordinates.size * n == values.size) JsSuccess(Cartesian3D(coordinates)) else JsError("error.expected.cartesian")
    }, Writes(c => JsArray(c.coordinates.flatMap(p => p.t.map(Json.toJson(_)) ++ Seq(p.x, p.y, p.z).map(JsNumber(_))))))
  }

  /** A position in cartesian coordinates. */
  case class CzmlPosition(cartesian: Cartesian3D) {
    /** The values taken as coordinates in groups of three. */
    def this(values: Array[Double]) =
      // The array's length must be a multiple of three; if it is not, v(1) or v(2) on the short
      // last group throws.
      this(Cartesian3D(values.grouped(3).map(v => Coordinate(None, v(0), v(1), v(2))).toSeq))
  }

  object CzmlPosition {
    def apply(x: Double, y: Double, z: Double): CzmlPosition = CzmlPosition(Cartesian3D(x, y, z))

    /**
     * Written as {"cartesian": [...]}.
     */
    implicit val fmt: OFormat[CzmlPosition] = (__ \ "cartesian").format[Cartesian3D].bimap(CzmlPosition(_), _.cartesian)
  }

  type Position = CzmlPosition

  /** The packet property "position": one position, or an array of them when there are several. */
  case class CzmlPositions(positions: Array[CzmlPosition]) extends CzmlProperty

  object CzmlPositions {
    /** The value alone, which Polyline's "positions" takes too. */
    val value: Format[CzmlPositions] = Format(
      Reads.of[Array[CzmlPosition]].orElse(Reads.of[CzmlPosition].map(Array(_))).map(CzmlPositions(_)),
      Writes(p => if (p.positions.length == 1) Json.toJson(p.positions.head) else Json.toJson(p.positions)))

    /**
     * The packet-level form, wrapped under "position".
     */
    implicit val fmt: OFormat[CzmlPositions] = (__ \ "position").format(value)
  }

  type Positions = CzmlPositions

  case class Interpolatable(epoch: Option[String] = None, interpolationAlgorithm: Option[String] = None)

  object Interpolatable {
    implicit val fmt: OFormat[Interpolatable] = Json.format[Interpolatable]
  }

  /**
   * Interpolatable's keys are written beside "cartesian" in the same object, not nested:
   * {"cartesian": [1, 2, 3], "epoch": ...}.
   */
  case class CzmlCartesian(cartesian: Cartesian3D, interpolatable: Interpolatable = Interpolatable())

  object CzmlCartesian {
    implicit val fmt: OFormat[CzmlCartesian] = ((__ \ "cartesian").format[Cartesian3D] and
      Interpolatable.fmt)(CzmlCartesian.apply, unlift(CzmlCartesian.unapply))
  }

  case class CzmlCartesian2(x: Double, y: Double)

  object CzmlCartesian2 {
    /**
     * Reading needs an array of exactly two numbers; any other length gives
     * error.expected.cartesian2.
     */
    implicit val fmt: OFormat[CzmlCartesian2] = OFormat(
      (__ \ "cartesian2").read[Seq[Double]].collect(JsonValidationError("error.expected.cartesian2")) {
        case Seq(x, y) => CzmlCartesian2(x, y)
      }, OWrites[CzmlCartesian2](c => Json.obj("cartesian2" -> Seq(c.x, c.y))))
  }

  case class Rgba(r: Int, g: Int, b: Int, a: Int)

  /** A color, as channels of 0 to 255 (rgba) or of doubles (rgbaf). */
  case class CzmlColor(rgba: Option[Seq[Int]] = None, rgbaf: Option[Seq[Double]] = None)

  object CzmlColor {
    def apply(c: Rgba): CzmlColor = CzmlColor(Some(Seq(c.r, c.g, c.b, c.a)))
    def apply(c: javafx.scene.paint.Color): CzmlColor =
      // JavaFX channels are doubles, so they go to rgbaf, with opacity as the fourth value.
      CzmlColor(rgbaf = Some(Seq(c.getRed, c.getGreen, c.getBlue, c.getOpacity)))
    /**
     * AWT channels are 0 to 255 ints, alpha included: red (255, 0, 0, 255) gives {"rgba": [255, 0,
     * 0, 255]}.
     */
    def apply(c: java.awt.Color): CzmlColor = CzmlColor(Rgba(c.getRed, c.getGreen, c.getBlue, c.getAlpha))

    /**
     * Empty fields are left out, so a color with neither list writes as {}.
     */
    implicit val fmt: OFormat[CzmlColor] = Json.format[CzmlColor]
  }

  case class ColorProperty(color: CzmlColor) {
    def this(r: Double, g: Double, b: Double, a: Double) = this(CzmlColor(rgbaf = Some(Seq(r, g, b, a))))
  }

  object ColorProperty {
    def apply(r: Int, g: Int, b: Int, a: Int): ColorProperty = ColorProperty(CzmlColor(Rgba(r, g, b, a)))

    /**
     * Shares CzmlColor's JSON exactly, with no "color" key of its own; that key comes from the
     * field name in SolidColorMaterial.
     */
    implicit val fmt: OFormat[ColorProperty] = CzmlColor.fmt.bimap(new ColorProperty(_), _.color)
  }

  case class SolidColorMaterial(color: ColorProperty)

  object SolidColorMaterial {
    implicit val fmt: OFormat[SolidColorMaterial] = Json.format[SolidColorMaterial]
  }

  case class PolylineMaterial(solidColor: SolidColorMaterial)

  object PolylineMaterial {
    implicit val fmt: OFormat[PolylineMaterial] = Json.format[PolylineMaterial]
  }

  case class UriInterval(uri: String, interval: String)

  object UriInterval {
    implicit val fmt: OFormat[UriInterval] = Json.format[UriInterval]
  }

  /** A uri: a plain uri string, or uris over intervals. */
  case class CzmlUri(uri: Either[String, Seq[UriInterval]]) {
    def this(intervals: Array[UriInterval]) = this(Right(intervals.toSeq))
  }

  object CzmlUri {
    /**
     * A JSON string reads as a plain uri (Left), and an array of interval objects as Right.
     */
    implicit val fmt: Format[CzmlUri] = eitherFormat[String, Seq[UriInterval]].bimap(CzmlUri(_), _.uri)
  }

  case class Billboard(image: Option[CzmlUri] = None, scale: Option[Double] = None,
                       pixelOffset: Option[CzmlCartesian2] = None) extends CzmlProperty

  object Billboard {
    /**
     * Fields left at None are omitted inside the "billboard" object.
     */
    implicit val fmt: OFormat[Billboard] = (__ \ "billboard").format(Json.format[Billboard])
  }

  case class Ellipsoid(show: Option[Boolean] = None, radii: Option[CzmlCartesian] = None,
                       fill: Option[Boolean] = None) extends CzmlProperty

  object Ellipsoid {
    implicit val fmt: OFormat[Ellipsoid] = (__ \ "ellipsoid").format(Json.format[Ellipsoid])
  }

  case class Label(text: Option[String] = None, scale: Option[Double] = None, font: Option[String] = None,
                   style: Option[String] = None, fillColor: Option[ColorProperty] = None) extends CzmlProperty

  object Label {
    implicit val fmt: OFormat[Label] = (__ \ "label").format(Json.format[Label])
  }

  case class Polyline(positions: Option[CzmlPositions] = None, material: Option[PolylineMaterial] = None,
                      width: Option[Double] = None) extends CzmlProperty

  object Polyline {
    implicit val fmt: OFormat[Polyline] = {
      // This local implicit takes the place of CzmlPositions.fmt, so Polyline writes "positions":
      // {"cartesian": [...]} without a nested "position" key.
      implicit val positions: Format[CzmlPositions] = CzmlPositions.value
      (__ \ "polyline").format(Json.format[Polyline])
    }
  }

  /** The angle units that LngLatAlt and Cartographic take as their type parameter. */
  sealed trait RADIAN
  sealed trait DEGREE

  /** Tells which angle unit T it was built with. */
  abstract class Angular[T](implicit unit: ClassTag[T]) {
    /**
     * Compares the ClassTag captured at construction; any type other than RADIAN or DEGREE makes
     * both checks false.
     */
    def isRadian: Boolean = unit == classTag[RADIAN]
    def isDegree: Boolean = unit == classTag[DEGREE]
  }

  /**
   * Case-class equality covers only lng, lat and alt, so LngLatAlt[RADIAN](1, 2, 3) equals
   * LngLatAlt[DEGREE](1, 2, 3).
   */
  case class LngLatAlt[T: ClassTag](lng: Double, lat: Double, alt: Double) extends Angular[T]

  case class Cartographic[T: ClassTag](coordinates: Seq[LngLatAlt[T]]) extends Angular[T]

  object Cartographic {
    /**
     * A Cartographic with a single point.
     */
    def apply[T: ClassTag](lng: Double, lat: Double, alt: Double): Cartographic[T] =
      Cartographic[T](Seq(LngLatAlt[T](lng, lat, alt)))
  }
}
