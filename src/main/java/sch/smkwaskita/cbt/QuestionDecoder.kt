/*
 * Turns a raw JSON question envelope into a NativeQuestion, and throws instead of returning
 * whenever any rule fails. decode first checks the byte size and runs a text-level bracket scan,
 * then parses the JSON. It checks the root, the options and the media, and builds content through
 * segments. segments turns each math segment into a MathNode tree by recursive descent. Every
 * object must carry exactly its listed keys, and the private extension readers enforce type and
 * length bounds. Failures surface as IllegalArgumentException from require, IllegalStateException
 * from error, or the JSON parser's own exceptions.
 */
package sch.smkwaskita.cbt

import org.json.JSONArray
import org.json.JSONObject

/** Parser and deterministic validator for the backend question envelope. */
object QuestionDecoder {
  private val allowedDelimiters = setOf("(", ")", "[", "]", "{", "}", "|", ".")
  private val allowedSymbols = setOf(
    "×", "·", "π", "°", "→", "±", "≤", "≥", "≠", "∞",
    "α", "β", "θ", "Δ", "÷", "γ", "δ", "λ", "μ", "σ", "φ", "ω", "≈",
    "≡", "∈", "∉", "∪", "∩", "⊂", "⊆",
  )
  private val allowedOperators = setOf("∫", "lim", "sin", "cos", "tan", "log", "ln", "Σ", "Π")

  fun decode(raw: String): NativeQuestion {
    // The limit counts UTF-8 bytes, not characters, so 262,144 bytes of multi-byte text holds
    // fewer characters.
    require(raw.toByteArray(Charsets.UTF_8).size <= 262_144)
    // The scan runs before JSONObject so that deeply nested input is rejected without being
    // parsed.
    requireJsonDepth(raw)
    val root = JSONObject(raw)
    root.requireFields("id", "type", "position", "renderer_version", "content", "options", "media")
    require(root.string("renderer_version", 40) in setOf("waskita-math-1", "waskita-math-2"))

    val questionType = root.string("type", 32)
    require(questionType in setOf("multiple_choice", "multiple_select", "true_false", "essay"))

    val options = root.getJSONArray("options").objects(50).map { option ->
      option.requireFields("id", "label", "position", "content")
      QuestionOption(
        id = option.uint64("id"),
        label = option.string("label", 20),
        position = option.number("position", Int.MAX_VALUE),
        content = segments(option.getJSONArray("content")),
      )
    }
    require(options.map { it.id }.distinct().size == options.size)
    // Strictly increasing positions make the options both sorted and unique by position, so an
    // input order of 2 then 1 fails.
    require(options.zipWithNext().all { (a, b) -> a.position < b.position })
    // An essay must have no options, while multiple choice and multiple select need at least two.
    require(if (questionType == "essay") options.isEmpty() else options.size >= 2)
    require(questionType != "true_false" || options.size == 2)
    val questionId = root.uint64("id")

    val media = root.getJSONArray("media").objects(1).map { item ->
      item.requireFields("id", "mime_type", "byte_size", "alt_text", "sha256")
      // The single allowed media item must carry the question's own id rather than an id of its
      // own.
      require(item.uint64("id") == questionId)
      require(item.string("mime_type", 32) in setOf("image/jpeg", "image/png", "image/webp"))
      val hash = item.string("sha256", 64)
      require(Regex("[a-f0-9]{64}").matches(hash))
      // byte_size must lie in 1..8,388,608.
      QuestionMedia(questionId, item.string("mime_type", 32), item.number("byte_size", 8_388_608), item.string("alt_text", 1_000), hash)
    }

    return NativeQuestion(
      id = questionId,
      type = questionType,
      position = root.number("position", Int.MAX_VALUE),
      content = segments(root.getJSONArray("content")),
      options = options,
      media = media,
    )
  }

  private fun segments(array: JSONArray): List<ContentSegment> {
    // Each call has its own character budget, so the question content and each option's content
    // are limited separately.
    require(array.length() in 1..128)
    var characters = 0
    return array.objects(128).map { item ->
      val kind = item.string("kind", 20)
      val value = item.string("value", 60_000)
      // The total counts code points across all segments of this array, so two 20,000-character
      // segments fail on the second.
      characters += value.codePointCount(0, value.length)
      require(characters <= 30_000)
      when (kind) {
        "text" -> { item.requireFields("kind", "value"); ContentSegment(kind, value) }
        "math_inline", "math_block" -> {
          item.requireFields("kind", "value", "tree")
          // This check counts UTF-16 units and allows at most 2,048, even though the budget above
          // counts code points.
          require(value.length in 1..2_048)
          // Node count is shared across the whole formula tree.
          var nodes = 0
          fun node(json: JSONObject, nestingDepth: Int): MathNode {
            nodes += 1
            // The root node is at depth 0, so nodes can nest at most 33 levels, 0 through 32.
            require(nodes <= 256 && nestingDepth <= 32)
            val nodeKind = json.string("kind", 20)
            return when (nodeKind) {
              "row" -> {
                json.requireFields("kind", "items")
                val items = json.getJSONArray("items")
                require(items.length() in 1..256)
                MathNode(nodeKind, children = items.objects(256).map { node(it, nestingDepth + 1) })
              }
              "text" -> { json.requireFields("kind", "text"); MathNode(nodeKind, text = json.string("text", 80).also { text -> require(text.isNotEmpty() && text.all { it.code in 32..126 && it !in "\\{}" }) }) }
              "operator", "glyph" -> {
                json.requireFields("kind", "text"); val text = json.string("text", 8)
                // Glyphs are one UTF-16 unit: printable ASCII or a listed symbol. Operators must
                // match a listed name exactly, such as "sin".
                require(if (nodeKind == "operator") text in allowedOperators else text.length == 1 && (text[0].code in 32..126 || text in allowedSymbols))
                MathNode(nodeKind, text = text)
              }
              "fraction" -> { json.requireFields("kind", "top", "bottom"); MathNode(nodeKind, children = listOf(node(json.getJSONObject("top"), nestingDepth + 1), node(json.getJSONObject("bottom"), nestingDepth + 1))) }
              "root" -> { json.requireFields("kind", "body"); MathNode(nodeKind, children = listOf(node(json.getJSONObject("body"), nestingDepth + 1))) }
              "indexed_root" -> {
                json.requireFields("kind", "index", "body")
                val index = node(json.getJSONObject("index"), nestingDepth + 1)
                // The index must be a row of one or two digit glyphs, such as "3" or "12".
                require(index.kind == "row" && index.children.size in 1..2 && index.children.all { it.kind == "glyph" && it.text.length == 1 && it.text[0] in '0'..'9' })
                // The first digit must not be 0, so "0" and "05" fail and the index always lies in
                // 1..99.
                require(index.children.first().text != "0")
                // The body comes first among the children and the index second.
                MathNode(nodeKind, children = listOf(node(json.getJSONObject("body"), nestingDepth + 1), index))
              }
              "scripts" -> {
                json.requireFields("kind", "base", "sub", "sup")
                // Both keys must be present, but either may be JSON null to leave that script out.
                val sub = if (json.isNull("sub")) null else node(json.getJSONObject("sub"), nestingDepth + 1)
                val sup = if (json.isNull("sup")) null else node(json.getJSONObject("sup"), nestingDepth + 1)
                require(sub != null || sup != null)
                MathNode(nodeKind, sub = sub, sup = sup, children = listOf(node(json.getJSONObject("base"), nestingDepth + 1)))
              }
              "matrix", "aligned" -> { if (nodeKind == "matrix") json.requireFields("kind", "rows") else json.requireFields("kind", "rows", "style");
                // A matrix may not supply a style and always gets bmatrix. An aligned node must
                // name one of the five styles.
                val style = if (nodeKind == "matrix") "bmatrix" else json.string("style", 10)
                require(style in setOf("bmatrix", "pmatrix", "matrix", "aligned", "cases"))
                val rows = json.getJSONArray("rows")
                // aligned and cases styles allow up to 8 rows; the other styles allow up to 4.
                val maxRows = if (style in setOf("aligned", "cases")) 8 else 4
                require(rows.length() in 1..maxRows)
                val matrixRows = (0 until rows.length()).map { rowIndex ->
                  val row = rows.getJSONArray(rowIndex)
                  require(row.length() in 1..4)
                  row.objects(4).map { node(it, nestingDepth + 1) }
                }
                // All rows must have the same width, so rows of 2 and 3 cells fail.
                require(matrixRows.all { it.size == matrixRows.first().size })
                MathNode(nodeKind, rows = matrixRows, style = style) }
              "delimited" -> { json.requireFields("kind", "left", "right", "body")
                val left = json.string("left", 1); val right = json.string("right", 1)
                require(left in allowedDelimiters && right in allowedDelimiters)
                MathNode(nodeKind, children = listOf(node(json.getJSONObject("body"), nestingDepth + 1)), left = left, right = right) }
              "accent" -> { json.requireFields("kind", "style", "body")
                val style = json.string("style", 10); require(style == "vector" || style == "bar")
                MathNode(nodeKind, children = listOf(node(json.getJSONObject("body"), nestingDepth + 1)), style = style) }
              else -> error("Unsupported formula")
            }
          }
          ContentSegment(kind, value, node(item.getJSONObject("tree"), 0))
        }
        else -> throw IllegalArgumentException("Failed requirement.")
      }
    }
  }

  /** Rejects unbalanced or overly nested JSON before it is parsed. */
  private fun requireJsonDepth(raw: String) {
    // Quote and escape state is tracked so that brackets inside string values are not counted.
    var depth = 0; var inString = false; var escaped = false
    raw.forEach { character ->
      if (inString) { if (escaped) escaped = false else if (character == '\\') escaped = true else if (character == '"') inString = false }
      else when (character) { '"' -> inString = true; '{', '[' -> { depth += 1; require(depth <= 64) }; '}', ']' -> { depth -= 1; require(depth >= 0) } }
    }
    require(depth == 0 && !inString)
  }
}

/**
 * The key set must match exactly, so a missing key and an extra key both fail.
 */
private fun JSONObject.requireFields(vararg required: String) = require(keys().asSequence().toSet() == required.toSet())
private fun JSONObject.string(name: String, maximumCharacters: Int): String {
  // A missing key makes get throw. A present value that is not a String, such as a number, fails
  // here.
  val value = get(name) as? String ?: error("Invalid content")
  // The length is counted in UTF-16 units, not code points.
  require(value.length <= maximumCharacters)
  return value
}

private fun JSONObject.number(name: String, maximum: Int): Int {
  // Only values the parser stored as Int pass, so a quoted number or a decimal fails.
  val value = get(name) as? Int ?: error("Invalid content")
  // The value must be at least 1, so zero and negative numbers fail.
  require(value in 1..maximum)
  return value
}

// Decimal string that must fit in an unsigned 64-bit integer.
private fun JSONObject.uint64(name: String): String {
  val value = string(name, 20)
  // The string comparison works only when both strings have 20 digits, which the length check
  // guarantees. So "18446744073709551616" fails, while any value of 19 digits or fewer passes
  // without the comparison.
  require(Regex("[1-9][0-9]{0,19}").matches(value) && (value.length < 20 || value <= "18446744073709551615"))
  return value
}

private fun JSONArray.objects(maximum: Int): List<JSONObject> {
  // The length is checked first, and getJSONObject throws if any element is not an object.
  require(length() <= maximum)
  return List(length()) { index -> getJSONObject(index) }
}
