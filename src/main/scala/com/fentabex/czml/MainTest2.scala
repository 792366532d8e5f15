/*
 * A hand-run test driver for the czml library: each test either builds CZML packets, colours,
 * coordinates or custom properties in code, or parses them from JSON text or files under
 * czml-protocol/, and then prints the Play JSON form. Parsing uses Json.fromJson or CZML(text),
 * and printing uses Json.toJson with Json.prettyPrint. test5 and testUri instead pass the finished
 * document to writeCzmlToFile. The tests share no state, so they can run in any order, but those
 * that read files depend on the working directory.
 */
package com.fentabex.czml

import play.api.libs.json.{JsNull, JsObject, _}

import czmlCustom._
import czmlProperties._

import scala.collection.mutable
import scala.collection.immutable.ListMap

import scala.io.Source

/** Simple tests
  */
object MainTest2 {

  import czmlCore._
  import javafx.scene.paint.Color

  import CzmlImplicits._
  import Util._

  /**
   * getMethod finds only public methods that take no parameters, so an unknown name throws
   * NoSuchMethodException. Any exception thrown inside a test reaches the caller wrapped in
   * InvocationTargetException. Arguments after the first are ignored.
   */
  def main(args: Array[String]): Unit = {
    // With no argument testUri runs; with one, the test method of that name (test1 to test12, testAll).
    // The tests read their files from czml-protocol/ in the working directory.
    if (args.isEmpty) testUri() else getClass.getMethod(args(0)).invoke(this)
  }

  /**
   * custom properties built from Maps and Lists of the collection package
   *
   */
  def test8() = {
    import collection.immutable
    // create a custom CustomProperties object with mixed custom properties
    val customMap = CustomMap(immutable.ListMap("some-string" -> "xxxx", "some-double" -> 123.4,
      "children" -> immutable.Map("children" -> Array("one", "two", "three", 123).toList)))
    // The map above mixes a String, a Double and a nested Map whose List holds three Strings and
    // an Int, so its values are typed Any. The ListMap here keeps insertion order, so iterating
    // properties yields children, custom-array, basic.
    val properties = ListMap[String, CustomValue]("children" -> customMap,
      "custom-array" -> CustomList(immutable.List(1, 2, 3, 4, 5)),
      "basic" -> CustomBasic(23.4))
    val custom = CustomProperties(properties = properties)

    // convert to Json
    println(Json.prettyPrint(Json.toJson(custom)))
  }

  /**
   * test12 checks that property keys with unusual characters, such as the ---->-prefixed ones,
   * pass through parsing and writing unchanged.
   */
  def test12() = {

    // The properties cover bare scalars, bare arrays, nested arrays mixing types, an
    // interval/value object, a value-only object, and objects with arbitrary keys that carry
    // neither interval nor value.
    val js =
      """ { "properties" : {
        |"---->short_string": "xxx",
        |"---->short_int": 3 ,
        |"---->short_bool": true,
        |"---->short_arr": [1,2,3],
        |"---->multi_arr": [[1,2,3],["a","b", 7, 8, true]],
        |"some-interval1": {"interval": "tttt1", "value": "vvvvvv" } ,
        |"some-array": {"value": [1,2,3,"a","b",true] },
        |"some-foo": {"name": "foooo" },
        |"foobar": {"foo": "baba", "bar": [5,4,3], "lala": "uuuuuuu" }
        | } } """.stripMargin

    // asOpt maps a JsError to None, so a failed parse prints only "no custz" and the validation
    // messages are lost.
    val custz = Json.fromJson[czmlProperties.CustomProperties](Json.parse(js)).asOpt
    println(s"\ncustz: $custz\n")
    // On success the parsed value is written back to JSON, so a round trip can be compared by eye
    // with the input.
    custz match {
      case Some(x) => println(Json.prettyPrint(Json.toJson(x)))
      case None => println("no custz")
    }

  }

  /**
   * test11 parses one property whose value is a three-level tree: an object holding an array of
   * objects, whose innermost children field is an array of numbers.
   */
  def test11() = {

    val js =
      """ { "properties" : {
        |"children": {
        |        "value": {
        |            "name": "alice",
        |                 "children": [
        |                                {
        |                                    "name": "bob",
        |                                    "children": [
        |                                    {
        |                                    "name1": "jack",
        |                                    "name2": "jill",
        |                                    "children": [1,2,3]
        |                                }
        |                                    ]
        |                                }
        |                            ]
        |        }
        |      }
        | } } """.stripMargin

    val custz = Json.fromJson[czmlProperties.CustomProperties](Json.parse(js)).asOpt
    println(s"\ncustz: $custz\n")
    custz match {
      case Some(x) => println(Json.prettyPrint(Json.toJson(x)))
      case None => println("no custz")
    }

  }

  /**
   * test10 mixes bare values with a "foobar" object whose fields are a number and an object that
   * has neither interval nor value.
   */
  def test10() = {
    val js =
      """ { "properties" : { "short_string": "xxx", "short_int": 3 , "short_bool": true,
        |"short_arr": [1,2,3],
        |"multi_arr": [[1,2,3],["a","b", 7, 8, true]],
        |"foobar": {
        |"foo": 4,
        |"bar": {"name": "bar" }
        |}
        | } } """.stripMargin

    val custz = Json.fromJson[czmlProperties.CustomProperties](Json.parse(js)).asOpt
    println(s"\ncustz: $custz\n")
    custz match {
      case Some(x) => println(Json.prettyPrint(Json.toJson(x)))
      case None => println("no custz")
    }

  }

  /**
   * test9 parses js3, which combines the shapes of the other strings defined here with a nested
   * children tree.
   */
  def test9() = {
    val js =
      """ { "properties" : {
         "short_array": [9,6,3],
         "short_number": 54.3,
         "short_int": 89,
         "short_name": "ABC",
         "changing_name": [
                {
                    "interval": "2007-03-02T13:00:00Z/2008-05-11T15:30:00Z",
                    "value": "XYZ"
                },
                       {
                            "interval": "2007-03-02T13:00:00Z/2008-05-11T15:30:00Z",
                            "value": 6.7
                        }
            ],
        "an_array": {
                "value": [9,6,3]
            },
          "foobar" : {
                      "value" : {
                "someDouble" : 1.2,
                "someInt" : 3,
                "someArray3" : [ {
                  "interval" : "some-interval",
                  "value" : 23.45
                } ],
                "someArray2" : [ "one", "two", 54 ],
                "someString" : "xxx",
                "someArray1" : [ 1, 2 ],
                "someBoolean" : true
                      }
                    } } }""".stripMargin

    // One key holding a list of two interval/value pairs whose values are both strings.
    val arr2 = """ { "properties" : { "some-interval" : [ {
                                 "interval" : "some-string-interval",
                                 "value" : "some-string-value"
                               },
                                {
                                  "interval" : "some-string-interval2",
                                  "value" : "some-string-value2"
                                }
                                ] } } """.stripMargin

    // The smallest case: a single property holding a bare array of numbers.
    val arr1 = """ { "properties" : { "short_array": [9,6,3] } } """.stripMargin

    // changing_name holds interval entries whose values differ in type (a string, then 6.7).
    // foobar's value object nests a further interval list inside someArray3.
    val js3 =
      """ { "properties" : {
         "short_array": [9,6,3],
         "short_number": 54.3,
         "short_int": 89,
         "short_name": "ABC",
         "changing_name": [
                {
                    "interval": "2007-03-02T13:00:00Z/2008-05-11T15:30:00Z",
                    "value": "XYZ"
                },
                       {
                            "interval": "2007-03-02T13:00:00Z/2008-05-11T15:30:00Z",
                            "value": 6.7
                        }
            ],
        "an_array": {
                "value": [9,6,3]
            },
          "foobar" : {
                      "value" : {
                "someDouble" : 1.2,
                "someInt" : 3,
                "someArray3" : [ {
                  "interval" : "some-interval",
                  "value" : 23.45
                } ],
                "someArray2" : [ "one", "two", 54 ],
                "someString" : "xxx",
                "someArray1" : [ 1, 2 ],
                "someBoolean" : true
                      }
                    },
                 "children" : {
                "value": {
                            "name": "alice",
                 "children": [
                                {
                                    "name": "bob",
                                    "children": [1,2,3]
                                }
                            ]
                              }
                              }
                     } }""".stripMargin

    // Unlike the other parse tests, this one does not print the parsed Option before matching on
    // it.
    val custz = Json.fromJson[czmlProperties.CustomProperties](Json.parse(js3)).asOpt
    custz match {
      case Some(x) => println(Json.prettyPrint(Json.toJson(x)))
      case None => println("no custz")
    }

  }

  /**
   * Plain case class serialised as an object with a name string and a children string array.
   */
  case class Childx(name: String, children: Array[String])

  object Childx {
    /**
     * Json.format builds the Format at compile time from the constructor fields. Defining it in
     * the companion puts it in implicit scope wherever Childx is read or written.
     */
    implicit val fmt: OFormat[Childx] = Json.format[Childx]
  }

  // a recursive list
  case class Child(name: String, children: Array[Child])

  object Child {
    /**
     * Any JsObject yields Child("bbb") with an empty children array, whatever fields it holds. Any
     * other JSON value yields a JsError that carries the input text.
     */
    val theReads = new Reads[Child] {
      def reads(json: JsValue): JsResult[Child] = {
        json match {
          case jobj: JsObject => {
            JsSuccess(Child("bbb", Array[Child]()))
          }
          case _ => JsError("Could not read Child : " + json)
        }
      }
    }

    val theWrites = new Writes[Child] {
      // Each child becomes a key equal to its name, whose value is the object built recursively
      // from that child's own children. A null children array writes JsNull, and an empty one
      // writes {}.
      def writeArray(children: Array[Child]): JsObject = {
        val list = children.map(n => {
          n.name -> (if (n.children != null) writeArray(n.children) else JsNull)
        })
        JsObject(list)
      }

      // The top-level name is not written: the result is keyed by the children's names. For Alice
      // holding Bob, Bob's empty array gives {} through writeArray, so the output is {"Bob":{}}.
      // Bob alone has no children and writes JsNull.
      def writes(custom: Child): JsValue = {
        if (custom.children.isEmpty) JsNull
        else {
          val list = custom.children.map(n => {
            n.name -> (if (n.children != null) writeArray(n.children) else JsNull)
          })
          JsObject(list)
        }
      }
    }

    /**
     * Combining the two into a Format in the companion lets Json.toJson and Json.fromJson on Child
     * find it implicitly.
     */
    implicit val fmt = Format(theReads, theWrites)
  }

  def test7() = {
    val children1 = Child("Bob", Array[Child]())
    // Alice holds Bob, and childrenArr also lists Bob directly, so the same instance appears twice
    // in the array.
    val children2 = Child("Alice", Array(children1))
    val childrenArr = Array(children1, children2)

    // The Array[Child] is stored as an untyped map value, which is then handed to CustomMap.
    val theList = mutable.ListMap[String, Any]()
    theList += ("children" -> childrenArr)
    val cust = CustomMap(theList.toMap)

    val properties = ListMap[String, CustomValue]("children" -> cust)
    val custom = CustomProperties(properties = properties)

    // convert to Json
    val customjs1 = Json.prettyPrint(Json.toJson(custom))
    println(customjs1)
  }

  /**
   *
   * custom properties
   *
   */
  def test6() = {
    // CustomInterval pairs an interval string with a value. An Array holding it is stored under
    // someArray3 below.
    val intrvl = new CustomInterval("some-string-interval", "some-string-value")
    val arr1 = Seq(1, 2)
    val arr2 = Seq("one", "two", 54)
    val theList = mutable.ListMap[String, Any]()
    theList += ("someString" -> "xxx")
    theList += ("someDouble" -> 1.2)
    theList += ("someInt" -> 3)
    theList += ("someBoolean" -> true)
    theList += ("someArray1" -> arr1)
    theList += ("someArray2" -> arr2)
    theList += ("someArray3" -> Array(intrvl))
    // toMap yields an immutable Map, which does not keep insertion order beyond four entries. With
    // seven entries here, the printed key order may differ from the order in which they were
    // added.
    val cust = CustomMap(theList.toMap)

    val properties = ListMap[String, CustomValue]("foobar" -> cust)
    val custom = CustomProperties(properties = properties)

    // convert to Json
    val customjs1 = Json.prettyPrint(Json.toJson(custom))
    println(customjs1)

    // A ListMap is already immutable, so no conversion is needed here. cust is reused under
    // "foobar", so the second output repeats the first one's content beside "bar".
    val theList2 = ListMap("an-array" -> Array(intrvl))
    val cust2 = CustomMap(theList2)
    val properties2 = ListMap[String, CustomValue]("bar" -> cust2, "foobar" -> cust)
    val custom2 = CustomProperties(properties = properties2)

    // convert to Json
    val customjs2 = Json.prettyPrint(Json.toJson(custom2))
    println(customjs2)
  }

  /**
   * reads the czmodel.czml file and prints it as json.
   */
  def test1() = {
    // Source.fromFile uses the default codec, and mkString reads the whole file. A missing file
    // throws FileNotFoundException.
    val jsonDoc = Source.fromFile("czml-protocol/czmodel.czml").mkString
    val czml = CZML(jsonDoc)
    println("number of packets: " + czml.packets.length + "\n")

    println("czml: " + Json.prettyPrint(Json.toJson(czml)))

    for (packet <- czml.packets) {}

    // Each property is serialised on its own, which runs the writer of every property type
    // present. The resulting JsValues are not kept.
    czml.packets.foreach(packet => {
      packet.properties.foreach(prop => Json.toJson(prop))
    })
  }

  def test2() = {
    println("test2")
    // Starts from an empty document. Packets are then appended both through add and directly to
    // czml.packets.
    val czml = CZML()
    // add the document packet
    czml.add(new CZMLPacket("document", "1.0"))
    val p1 = new Position(Array(0.0, 0.0, 0.0, 10.0, 0.0, 0.0, 70.0, 0.0, 0.0))
    val pos = new Positions(Array(p1))
    val material = new PolylineMaterial(new SolidColorMaterial(ColorProperty(0, 255, 255, 255)))
    val poly = new Polyline(positions = pos, material = material, width = 1)
    // The description is passed as a plain string. Its dictionary-like content is not parsed.
    val descript = new Description("{'LENGTH': 11200.273438, 'FNODE_': 1}")
    // properties is a HashSet, so the order in which properties are written is not fixed.
    czml.packets += CZMLPacket("test_0", description = descript, properties = mutable.HashSet(poly))

    for (packet <- czml.packets) {
      println("packet: " + Json.prettyPrint(Json.toJson(packet)) + "\n")
    }
  }

  /**
   * test the ColorProperty apply method
   */
  def test3(): Unit = {
    // Four ways to build a colour: from Rgba, from four Doubles, from a JavaFX Color and from an
    // AWT Color.
    val color1 = ColorProperty(CzmlColor(Rgba(1, 2, 3, 4)))
    println("color1: " + Json.toJson(color1))

    val color2 = new ColorProperty(1.8, 2.8, 3.8, 4.8)
    println("color2: " + Json.toJson(color2))

    // JavaFX Color.rgb takes 0 to 255 channels and a 0 to 1 opacity. Values outside those ranges
    // throw IllegalArgumentException.
    val color2a = CzmlColor(Color.rgb(12, 34, 56, 0.5))
    val color3 = ColorProperty(color2a)
    println("color3: " + Json.toJson(color3))

    val color4 = ColorProperty(CzmlColor(java.awt.Color.pink))
    println("color4: " + Json.toJson(color4))

    println("\n")

    // test Cartesian3D from a Seq of Coordinates where the time-tag are String or Double.
    val buf = new mutable.ArrayBuffer[Coordinate]
    buf += new Coordinate("xxxx", 1.0, 2.0, 3.0)
    buf += new Coordinate(0.123, 1.0, 2.0, 3.0)

    // fromJson returns a JsResult, so the printed value shows either JsSuccess with the parsed
    // Cartesian3D or JsError.
    val cart = new Cartesian3D(9.0, 8.1, 7.0)
    val js = Json.toJson(cart)
    println(s"cart js: $js")
    println(s"cart from: ${Json.fromJson[Cartesian3D](js)}")
    println()

    buf.clear

    // test Coordinate with time values
    buf += new Coordinate("xxxx", 1.0, 2.0, 3.0)
    buf += new Coordinate(0.123, 1.0, 2.0, 3.0)
    // Time tags are given raw (a String or a Double) and also wrapped in TimeValue, mixing both
    // forms in one buffer.
    buf += new Coordinate(new TimeValue("xxxx"), 1.0, 2.0, 3.0)
    buf += new Coordinate(new TimeValue(42.0), 1.1, 2.2, 3.3)
    // Builds the Cartesian from the whole buffer of time-tagged coordinates, then reads it back to
    // check that the tags survive the round trip.
    val cart2 = new Cartesian3D(buf)
    val js2 = Json.toJson(cart2)
    println(s"cart2 js2: $js2")
    println(s"cart2 from2: ${Json.fromJson[Cartesian3D](js2)}")
    println()
  }

  def test4(): Unit = {
    println()

    // The type argument chooses RADIAN or DEGREE. The printout shows what isRadian and isDegree
    // report for each.
    val c1 = LngLatAlt[RADIAN](1, 2, 3)
    val c2 = LngLatAlt[DEGREE](4, 5, 6)
    println(s"c1 $c1 RADIANS ${c1.isRadian} deg ${c1.isDegree}")
    println(s"c2 $c2 DEGREES ${c2.isDegree} rad ${c2.isRadian}")

    val z1 = Cartographic[RADIAN](1, 2, 3)
    println(s"z1 $z1")
    // Prints, for each coordinate held by the Cartographic, whether it reports radians.
    z1.coordinates.foreach(c => println(s"c ${c.isRadian}"))

    val z2 = Cartographic[DEGREE](1, 2, 3)
    println(s"z2 $z2  z2 deg ${z2.isDegree}  z2 rad ${z2.isRadian}")
    z2.coordinates.foreach(c => println(s"c ${c.isDegree}"))
  }

  def test5(): Unit = {
    println()

    // The packet built below is added to the document read from testn.czml before writeCzmlToFile
    // is called.
    val jsonDoc = Source.fromFile("czml-protocol/testn.czml").mkString
    val czml = CZML(jsonDoc)

    val p1 = CzmlPosition(9.1, 8.2, 7.1)
    val p2 = CzmlPosition(9.2, 8.2, 7.1)
    val p3 = CzmlPosition(9.3, 8.2, 7.1)
    val pos = CzmlPositions(Array(p1, p2, p3))

    // Here the billboard image is a plain string. testUri differs only in passing a CzmlUri
    // instead.
    val bb = new Billboard(image = "http://localhost/img.png", scale = 0.7, pixelOffset = CzmlCartesian2(1, 2))

    // The Interpolatable arguments are arbitrary text used only to exercise serialisation.
    val radius = new CzmlCartesian(Cartesian3D(1, 2, 3), interpolatable = new Interpolatable("eeeeppppoooocccchhh", "xvvvxx"))
    val ellipsoid = new Ellipsoid(true, radius, true)

    val label = new Label(text = "sometext here", scale = 1.2, font = "ffoonntt",
      style = "hkjbsdkcdfv", fillColor = java.awt.Color.red)

    // The four properties go in a HashSet, so their order in the written packet is not fixed.
    val packet = new CZMLPacket("test packet", mutable.HashSet(pos, bb, ellipsoid, label))

    czml.add(packet)
    writeCzmlToFile(czml)
  }

  /**
   * Same as test5 except for the billboard image, which exercises interval-tagged URIs.
   */
  def testUri(): Unit = {
    println()

    val jsonDoc = Source.fromFile("czml-protocol/testn.czml").mkString
    val czml = CZML(jsonDoc)

    val p1 = CzmlPosition(9.1, 8.2, 7.1)
    val p2 = CzmlPosition(9.2, 8.2, 7.1)
    val p3 = CzmlPosition(9.3, 8.2, 7.1)
    val pos = CzmlPositions(Array(p1, p2, p3))

    // Each UriInterval pairs a uri string with an interval string, giving two entries in the image
    // property.
    val uri = new CzmlUri(Array(UriInterval("image-uri-1", "some-interval-1"),
      UriInterval("image-uri-2", "some-interval-2")))
    val bb = new Billboard(image = uri, scale = 0.7, pixelOffset = CzmlCartesian2(1, 2))

    val radius = new CzmlCartesian(Cartesian3D(1, 2, 3), interpolatable = new Interpolatable("eeeeppppoooocccchhh", "xvvvxx"))
    val ellipsoid = new Ellipsoid(true, radius, true)

    val label = new Label(text = "sometext here", scale = 1.2, font = "ffoonntt",
      style = "hkjbsdkcdfv", fillColor = java.awt.Color.red)

    val packet = new CZMLPacket("test packet", mutable.HashSet(pos, bb, ellipsoid, label))

    czml.add(packet)
    writeCzmlToFile(czml)
  }

  /**
   * reads and prints all the test*.czml files.
   */
  def testAll(): Unit = {

    /**
     * dummy test function. prints the kind of the given property
     */
    def isProperty(prop: CzmlProperty): Unit = {
      // A property type not listed here throws MatchError.
      prop match {
        case _: Availability => println("availability")
        case _: CzmlPositions => println("position")
        case _: Billboard => println("billboard")
        case _: Orientation => println("orientation")
        case _: Point => println("point")
        case _: Label => println("label")
        case _: Polyline => println("polyline")
        case _: Path => println("path")
        case _: Polygon => println("polygon")
        case _: Ellipsoid => println("ellipsoid")
        case _: ViewFrom => println("viewFrom")
        case _: Rectangle => println("rectangle")
        case _: Wall => println("wall")
        case _: Model => println("model")
        case _: Ellipse => println("ellipse")
        case _: Clock => println("clock")
        case _: ConicSensor => println("agi_conicSensor")
        case _: CustomPatternSensor => println("agi_customPatternSensor")
        case _: Fan => println("agi_fan")
        case _: RectangularSensor => println("agi_rectangularSensor")
        case _: AgiVector => println("agi_vector")
      }
    }

    // 1 to 11 is inclusive, so test1.czml through test11.czml are read. The first missing or
    // unparsable file stops the loop with an exception.
    for (n <- 1 to 11) {
      val f = "test" + n + ".czml"
      val jsonDoc = Source.fromFile("czml-protocol/" + f).mkString
      val czml = CZML(jsonDoc)
      println("number of packets: " + czml.packets.length + "\n")

      // Packets are printed whole, so each packet's properties are serialised through the packet's
      // writer.
      czml.packets.foreach(packet => println("packet: " + Json.prettyPrint(Json.toJson(packet)) + "\n"))

      println()

    }
  }

}
