/*
 * Checks MainTest2's jobs from outside by calling main with a job name, capturing what it prints,
 * and reading back the files it writes. printed and printedJson turn the console text into strings
 * and JSON documents, and file and packets read the written output.czml and the reference
 * czml-protocol files. The expected values show how the czmlCore and czmlCustom formats shape
 * JSON: single or multiple positions, flattened color properties, time-tagged cartesians and the
 * order of custom properties. Several tests also call the formats directly to check how they read
 * and round-trip.
 */
package com.fentabex.czml

import czmlCore._
import czmlCustom._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json._

import java.io.ByteArrayOutputStream
import java.nio.file.{Files, Paths}

/** Runs each job of MainTest2 as the start does, and checks what it prints or writes. */
class MainTest2Test {

  /**
   * Console.withOut catches only output sent through Scala's Console, such as println, and
   * restores the old stream afterwards.
   */
  private def printed(args: String*): String = {
    val out = new ByteArrayOutputStream
    Console.withOut(out)(MainTest2.main(args.toArray))
    out.toString
  }

  /** The JSON documents printed at the start of a line. */
  private def printedJson(args: String*): Seq[JsValue] =
    // The lookahead splits without losing characters, so each chunk starts at a line beginning
    // with { or [ and runs to the next such line; chunks that start with [ are dropped.
    printed(args: _*).split("(?m)^(?=[\\[{])").filter(_.startsWith("{")).map(Json.parse).toSeq

  private def file(name: String): JsValue = Json.parse(Files.readString(Paths.get(name)))

  /**
   * Throws unless the file holds a JSON array of objects.
   */
  private def packets(name: String) = file(name).as[Seq[JsObject]]

  @Test def startRunsTestUriWhichWritesTestnAndTheTestPacket(): Unit = {
    // Deleting first means an output.czml left by another test cannot make this one pass.
    Files.deleteIfExists(Paths.get("output.czml"))
    printed()
    val written = packets("output.czml")
    // All packets but the last must match testn.czml in order.
    assertEquals(packets("czml-protocol/testn.czml"), written.init)
    assertEquals(Json.parse("""{"id": "test packet",
      "position": [{"cartesian": [9.1, 8.2, 7.1]}, {"cartesian": [9.2, 8.2, 7.1]}, {"cartesian": [9.3, 8.2, 7.1]}],
      "billboard": {"image": [{"interval": "some-interval-1", "uri": "image-uri-1"},
        {"interval": "some-interval-2", "uri": "image-uri-2"}], "scale": 0.7, "pixelOffset": {"cartesian2": [1, 2]}},
      "ellipsoid": {"show": true, "fill": true,
        "radii": {"cartesian": [1, 2, 3], "epoch": "eeeeppppoooocccchhh", "interpolationAlgorithm": "xvvvxx"}},
      "label": {"text": "sometext here", "scale": 1.2, "font": "ffoonntt", "style": "hkjbsdkcdfv",
        "fillColor": {"rgba": [255, 0, 0, 255]}}}"""), written.last)
  }

  @Test def test5WritesAPlainImageUri(): Unit = {
    printed("test5")
    val written = packets("output.czml")
    assertEquals(packets("czml-protocol/testn.czml"), written.init)
    // A plain uri is stored as Left and so is written as a bare string, not as an interval array.
    assertEquals(JsString("http://localhost/img.png"), written.last("billboard")("image"))
  }

  @Test def test1PrintsAllOfCzmodel(): Unit = {
    val out = printed("test1")
    assertTrue(out.startsWith("number of packets: 2\n"))
    // Everything after "czml: " must parse as a single JSON document.
    assertEquals(file("czml-protocol/czmodel.czml"), Json.parse(out.split("czml: ")(1)))
  }

  @Test def testAllPrintsEveryPacketOfEachFile(): Unit = {
    // tail drops the text before the first marker, leaving one chunk per file, in the order test1
    // to test11.
    val files = printed("testAll").split("number of packets: ").tail
    assertEquals(11, files.length)
    val all = files.zipWithIndex.flatMap { case (out, n) =>
      val expected = packets(s"czml-protocol/test${n + 1}.czml")
      assertTrue(out.startsWith(expected.size + "\n"))
      assertEquals(expected, out.split("packet: ").tail.map(p => Json.parse(p)).toSeq)
      expected
    }
    // The keys found across all the files, apart from id, version and description, must be exactly
    // the keys of kinds, so every reader is exercised and no file uses a key outside the table.
    assertEquals(CzmlProperty.kinds.keySet, all.flatMap(_.keys).toSet -- Set("id", "version", "description"))
  }

  @Test def test2PrintsTheDocumentAndPolylinePackets(): Unit = {
    // The pattern throws a MatchError unless exactly two packets are printed.
    val Seq(document, packet) = printed("test2").split("packet: ").tail.map(p => Json.parse(p)).toSeq
    assertEquals(Json.obj("id" -> "document", "version" -> "1.0"), document)
    assertEquals(Json.parse("""{"id": "test_0", "description": "{'LENGTH': 11200.273438, 'FNODE_': 1}",
      "polyline": {"positions": {"cartesian": [0, 0, 0, 10, 0, 0, 70, 0, 0]},
        "material": {"solidColor": {"color": {"rgba": [0, 255, 255, 255]}}}, "width": 1}}"""), packet)
  }

  @Test def test3PrintsColorsAndCartesianRoundTrips(): Unit = {
    // Each "name: value" line becomes a map entry; a later line with the same name replaces an
    // earlier one.
    val lines = printed("test3").linesIterator.collect { case s"$name: $value" => name -> value }.toMap
    def json(name: String) = Json.parse(lines(name))
    val fx = javafx.scene.paint.Color.rgb(12, 34, 56, 0.5)
    assertEquals(Json.obj("rgba" -> Seq(1, 2, 3, 4)), json("color1"))
    assertEquals(Json.obj("rgbaf" -> Seq(1.8, 2.8, 3.8, 4.8)), json("color2"))
    // The opacity of 0.5 becomes the fourth rgbaf value.
    assertEquals(Json.obj("rgbaf" -> Seq(fx.getRed, fx.getGreen, fx.getBlue, 0.5)), json("color3"))
    assertEquals(Json.obj("rgba" -> Seq(255, 175, 175, 255)), json("color4"))
    assertEquals(Json.parse("[9, 8.1, 7]"), json("cart js"))
    // Compared as strings, because the job prints the JsResult and does not expose it as a value.
    assertEquals(JsSuccess(Cartesian3D(9, 8.1, 7)).toString, lines("cart from"))
    // The string tags force groups of four, so numeric tags such as 0.123 and 42 read back as
    // tags.
    assertEquals(Json.parse("""["xxxx", 1, 2, 3, 0.123, 1, 2, 3, "xxxx", 1, 2, 3, 42, 1.1, 2.2, 3.3]"""), json("cart2 js2"))
    val cart2 = Cartesian3D(List(new Coordinate("xxxx", 1, 2, 3), new Coordinate(0.123, 1, 2, 3),
      new Coordinate("xxxx", 1, 2, 3), new Coordinate(42.0, 1.1, 2.2, 3.3)))
    assertEquals(JsSuccess(cart2).toString, lines("cart2 from2"))
  }

  @Test def test4PrintsTheAngleUnits(): Unit = {
    val out = printed("test4")
    for (s <- Seq("RADIANS true deg false", "DEGREES true rad false", "z2 deg true  z2 rad false")) assertTrue(out.contains(s))
    assertEquals(List("c true", "c true"), out.linesIterator.filter(_.startsWith("c ")).toList)
  }

  @Test def customWritingJobsPrintTheirProperties(): Unit = {
    val interval = Json.obj("interval" -> "some-string-interval", "value" -> "some-string-value")
    val foobar = Json.obj("value" -> Json.obj("someString" -> "xxx", "someDouble" -> 1.2, "someInt" -> 3,
      "someBoolean" -> true, "someArray1" -> Seq(1, 2), "someArray2" -> Json.arr("one", "two", 54),
      "someArray3" -> Seq(interval)))
    val Seq(custom, custom2) = printedJson("test6")
    assertEquals(Json.obj("properties" -> Json.obj("foobar" -> foobar)), custom)
    // JsObject equality ignores key order, so comparing the fields lists also checks that the
    // ListMap order is kept.
    assertEquals(Json.obj("bar" -> Json.obj("value" -> Json.obj("an-array" -> Seq(interval))), "foobar" -> foobar).fields,
      custom2("properties").as[JsObject].fields)

    val bob = Json.obj("name" -> "Bob", "children" -> JsArray())
    assertEquals(Json.obj("value" -> Json.obj("children" -> Seq(bob, Json.obj("name" -> "Alice", "children" -> Seq(bob))))),
      printedJson("test7").head("properties")("children"))

    assertEquals(Json.parse("""{"children": {"value": {"some-string": "xxxx", "some-double": 123.4,
      "children": {"children": ["one", "two", "three", 123]}}},
      "custom-array": {"value": [1, 2, 3, 4, 5]}, "basic": 23.4}""").as[JsObject].fields,
      printedJson("test8").head("properties").as[JsObject].fields)
  }

  @Test def customParsingJobsPrintTheirInputBack(): Unit = {
    // No custom-parsing job may print its failure message.
    for (job <- Seq("test9", "test10", "test11", "test12")) assertFalse(printed(job).contains("no custz"))
    val test9 = printedJson("test9").head("properties")
    // The key order must match the input, which CustomProperties keeps through ListMap.
    assertEquals(Seq("short_array", "short_number", "short_int", "short_name", "changing_name", "an_array", "foobar",
      "children"), test9.as[JsObject].keys.toSeq)
    assertEquals(Json.parse("""[{"interval": "2007-03-02T13:00:00Z/2008-05-11T15:30:00Z", "value": "XYZ"},
      {"interval": "2007-03-02T13:00:00Z/2008-05-11T15:30:00Z", "value": 6.7}]"""), test9("changing_name"))
    assertEquals(Json.parse("""{"value": [9, 6, 3]}"""), test9("an_array"))
    assertEquals(JsNumber(23.45), test9("foobar")("value")("someArray3")(0)("value"))
    assertEquals(Json.parse("""{"foo": 4, "bar": {"name": "bar"}}"""), printedJson("test10").head("properties")("foobar"))
    assertEquals(JsString("jill"), printedJson("test11").head("properties")("children")("value")("children")(0)("children")(0)("name2"))
    val test12 = printedJson("test12").head("properties")
    assertEquals(Json.parse("""{"interval": "tttt1", "value": "vvvvvv"}"""), test12("some-interval1"))
    assertEquals(Json.parse("""[[1, 2, 3], ["a", "b", 7, 8, true]]"""), test12("---->multi_arr"))
    assertEquals(Json.parse("""{"value": [1, 2, 3, "a", "b", true]}"""), test12("some-array"))
  }

  @Test def customValuesReadByTheirShape(): Unit = {
    def read(js: String) = Json.parse(js).as[CustomValue]
    assertEquals(CustomList(Seq(JsNumber(1), JsString("a"))), read("""{"value": [1, "a"]}"""))
    assertEquals(CustomMap(Map("a" -> JsNumber(1))), read("""{"value": {"a": 1}}"""))
    // Each of these is kept whole as CustomBasic: a non-list, non-object value, an object with
    // keys other than value, and a bare array. Writing it gives back the same JSON.
    for (js <- Seq("""{"value": 5}""", """{"interval": "i", "value": [1]}""", "[1, 2]")) {
      assertTrue(read(js).isInstanceOf[CustomBasic])
      assertEquals(Json.parse(js), Json.toJson(read(js)))
    }
  }

  @Test def cartesianArraysReadTimeTagsByTheirForm(): Unit = {
    def read(js: String) = Json.parse(js).validate[Cartesian3D]
    // Eight numeric values do not divide by three, so they read as two points tagged 0 and 60.
    assertEquals(JsSuccess(Cartesian3D(List(new Coordinate(0.0, 1, 2, 3), new Coordinate(60.0, 4, 5, 6)))),
      read("[0, 1, 2, 3, 60, 4, 5, 6]"))
    assertEquals(JsSuccess(Cartesian3D(List(Coordinate(None, 1, 2, 3), Coordinate(None, 4, 5, 6)))), read("[1, 2, 3, 4, 5, 6]"))
    // The first fails the count check (one group of four from five values), and the other two put
    // a string where z belongs.
    for (bad <- Seq("[1, 2, 3, 4, 5]", """["t", 1, 2, "u"]""", """[1, 2, 3, "t"]""")) assertTrue(read(bad).isError)
  }

  @Test def severalPositionsReadBackAsWritten(): Unit = {
    val two = Json.toJson(CzmlPositions(Array(CzmlPosition(1, 2, 3), CzmlPosition(4, 5, 6))))
    // Compared as JSON, because CzmlPositions holds an Array, which compares by reference, not by
    // contents.
    assertEquals(two, Json.toJson(two.as[CzmlPositions]))
  }
}
