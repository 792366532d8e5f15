package com.fentabex.czml

import czmlCore.CZML
import play.api.libs.json.Json

import java.nio.file.{Files, Paths}

object Util {
  /** Writes the document's JSON to a file, by default output.czml in the working directory. */
  def writeCzmlToFile(czml: CZML, file: String = "output.czml"): Unit =
    Files.writeString(Paths.get(file), Json.prettyPrint(Json.toJson(czml)))
}
