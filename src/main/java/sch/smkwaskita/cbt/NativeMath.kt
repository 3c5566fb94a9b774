/*
 * Lays out a math expression tree and draws it onto an Android Canvas in a serif font. layout
 * works through each MathNode recursively and returns a MathBox: a width, an ascent above the
 * baseline, a descent below it, and a draw callback that takes a canvas and a baseline origin. A
 * parent measures its children first and then places them by shifting that origin, with negative y
 * offsets meaning above the baseline. layoutPart scales the font size for fractions, scripts and
 * root indices, so nested scripts shrink again at each level. layoutGlyph builds every leaf, and
 * layoutDelimit wraps a finished box in delimiters stretched to its height.
 */
package sch.smkwaskita.cbt

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import kotlin.math.max

object NativeMath {
  fun layout(
    node: MathNode,
    size: Float,
    color: Int,
  ): MathBox {
    // Each layout call builds its own Paint, and that node's draw callback captures it. Stroke
    // width and style are set only at draw time.
    val paint =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        this.color = color
        typeface = Typeface.SERIF
      }
    return when (node.kind) {
      "glyph" -> layoutGlyph(paint, size, node.text)
      "text" -> layoutGlyph(paint, size, node.text)
      "operator" -> {
        // The integral, sigma and pi signs are drawn 45% larger. At size 20 they get a text size
        // of 29.
        val scale = if (node.text in listOf("\u222b", "\u03a3", "\u03a0")) 1.45f else 1f
        layoutGlyph(paint, size, node.text, scale)
      }
      "row" -> {
        val items = node.children.map { layoutPart(size, color, it) }
        // Operators (bare or carrying scripts) get extra space after them
        val gaps =
          node.children.map {
            // A child that is an operator, or a scripts node whose base is an operator, gets a gap
            // of 0.18 × size after it. At size 20 that is 3.6.
            if (it.kind == "operator" || (it.kind == "scripts" && it.children[0].kind == "operator")) size * 0.18f else 0f
          }
        // The last gap is dropped from the width because nothing follows it. The draw loop still
        // adds it to the cursor after the last item, but that value is never used.
        val width = items.sumOf { it.width.toDouble() }.toFloat() + gaps.dropLast(1).sum()
        // maxOf throws on an empty list, so a row needs at least one child.
        val ascent = items.maxOf { it.ascent }
        val descent = items.maxOf { it.descent }
        MathBox(width, ascent, descent) { canvas, x, y ->
          var cursor = x
          items.forEachIndexed { index, item ->
            item.draw(canvas, cursor, y)
            cursor += item.width + gaps[index]
          }
        }
      }
      "fraction" -> {
        val numerator = layoutPart(size, color, node.children[0], 0.88f)
        val denominator = layoutPart(size, color, node.children[1], 0.88f)
        val pad = size * 0.12f
        // The bar sits on an axis 0.25 × size above the baseline. The numerator's descent ends
        // 0.15 × size above the bar, and the denominator's ascent starts the same distance below
        // it. At size 20 with a numerator descent of 4, top = -5 - 3 - 4 = -12.
        val axis = -size * 0.25f
        val lift = size * 0.15f
        val width = max(numerator.width, denominator.width) + pad * 2f
        val top = axis - lift - numerator.descent
        val bottom = axis + lift + denominator.ascent
        MathBox(width, numerator.ascent - top, bottom + denominator.descent) { canvas, x, y ->
          numerator.draw(canvas, x + (width - numerator.width) / 2f, y + top)
          denominator.draw(canvas, x + (width - denominator.width) / 2f, y + bottom)
          paint.strokeWidth = max(1f, size * 0.045f)
          canvas.drawLine(x, y + axis, x + width, y + axis, paint)
        }
      }
      "scripts" -> {
        val base = layoutPart(size, color, node.children[0])
        val subscript = node.sub?.let { layoutPart(size, color, it, 0.68f) }
        val superscript = node.sup?.let { layoutPart(size, color, it, 0.68f) }
        // Large operators stack their scripts centered above and below
        val largeBase = node.children[0].kind == "operator" && node.children[0].text in listOf("lim", "\u03a3", "\u03a0")
        // The bottom of the superscript sits at 80% of the base's ascent. For a stacked large
        // operator, the subscript's top sits 0.12 × size below the base. Otherwise the subscript
        // baseline sits 0.32 × size below the base's descent.
        val sup = -base.ascent * 0.8f - (superscript?.descent ?: 0f)
        val sub = base.descent + if (largeBase) size * 0.12f + (subscript?.ascent ?: 0f) else size * 0.32f
        // Stacked scripts share the widest column. Side scripts add the wider script plus a 0.06 ×
        // size gap, and that gap is added even when the node has no scripts.
        val width = if (largeBase) max(base.width, max(subscript?.width ?: 0f, superscript?.width ?: 0f)) else base.width + (max(subscript?.width ?: 0f, superscript?.width ?: 0f) + size * 0.06f)
        MathBox(
          width,
          max(base.ascent, (superscript?.ascent ?: 0f) - sup),
          max(base.descent, (subscript?.descent ?: 0f) + sub),
        ) { canvas, x, y ->
          base.draw(canvas, x + if (largeBase) (width - base.width) / 2f else 0f, y)
          superscript?.draw(canvas, x + if (largeBase) (width - superscript.width) / 2f else base.width + size * 0.06f, y + sup)
          subscript?.draw(canvas, x + if (largeBase) (width - subscript.width) / 2f else base.width + size * 0.06f, y + sub)
        }
      }
      "root" -> {
        val radicand = layoutPart(size, color, node.children[0])
        val hook = size * 0.65f
        // The overline runs 0.1 × size above the radicand. The hook takes 0.65 × size before the
        // radicand, and another 0.1 × size of line extends past its end.
        val top = -radicand.ascent - size * 0.1f
        MathBox(radicand.width + hook + size * 0.1f, -top + size * 0.1f, radicand.descent) { canvas, x, y ->
          paint.strokeWidth = max(1f, size * 0.045f)
          val path = Path()
          path.moveTo(x, y - size * 0.12f)
          path.lineTo(x + hook * 0.22f, y - size * 0.2f)
          // The stroke starts slightly above the baseline, makes a short tick, then drops to 60%
          // of the radicand's descent before it rises to the overline.
          path.lineTo(x + hook * 0.43f, y + radicand.descent * 0.6f)
          path.lineTo(x + hook * 0.82f, y + top)
          path.lineTo(x + hook + radicand.width + size * 0.1f, y + top)
          paint.style = Paint.Style.STROKE
          canvas.drawPath(path, paint)
          // Style is set back to FILL, so the captured paint keeps its fill style after each draw.
          paint.style = Paint.Style.FILL
          radicand.draw(canvas, x + hook, y)
        }
      }
      "indexed_root" -> {
        // The radicand is wrapped in a plain root node, and the index is drawn at 0.48 × size.
        val radical = layoutPart(size, color, MathNode("root", children = listOf(node.children[0])))
        val index = layoutPart(size, color, node.children[1], 0.48f)
        // The radical is shifted right only by the amount the index is wider than 0.28 × size. At
        // size 20, an index 8 wide gives a shift of max(0, 8 - 5.6) = 2.4. The index baseline sits
        // halfway up the radical's ascent.
        val sink = max(0f, index.width - size * 0.28f)
        val dropIndex = -radical.ascent * 0.5f
        MathBox(radical.width + sink, max(radical.ascent, index.ascent - dropIndex), radical.descent) { canvas, x, y ->
          radical.draw(canvas, x + sink, y)
          index.draw(canvas, x, y + dropIndex)
        }
      }
      "accent" -> {
        val base = layoutPart(size, color, node.children[0])
        // The accent line sits 0.18 × size above the base's ascent, and the box keeps another 0.15
        // × size above it.
        val mark = -base.ascent - size * 0.18f
        MathBox(base.width, -mark + size * 0.15f, base.descent) { canvas, x, y ->
          base.draw(canvas, x, y)
          paint.strokeWidth = max(1f, size * 0.045f)
          canvas.drawLine(x, y + mark, x + base.width, y + mark, paint)
          if (node.style == "vector") {
            // The vector style adds two arrowhead strokes that meet at the right end of the line,
            // each 0.18 × size back and 0.12 × size off the line.
            canvas.drawLine(x + base.width - size * 0.18f, y + mark - size * 0.12f, x + base.width, y + mark, paint)
            canvas.drawLine(x + base.width - size * 0.18f, y + mark + size * 0.12f, x + base.width, y + mark, paint)
          }
        }
      }
      "delimited" -> layoutDelimit(size, paint, layoutPart(size, color, node.children[0]), node.left, node.right)
      "matrix", "aligned" -> {
        val cells = node.rows.map { row -> row.map { layoutPart(size, color, it) } }
        // Column widths follow the first row's cell count. Every row must have the same number of
        // cells, and at least one, or indexing or maxOf throws.
        val columns = cells[0].indices.map { index -> cells.maxOf { it[index].width } }
        val rowAscent = cells.map { row -> row.maxOf { it.ascent } }
        val rowDescent = cells.map { row -> row.maxOf { it.descent } }
        val padding = size * 0.32f
        val contentHeight = rowAscent.sum() + rowDescent.sum() + (cells.size - 1) * padding
        val boxHeight = contentHeight + padding
        val boxWidth = columns.sum() + (columns.size - 1) * padding + padding * 2f
        val top = -boxHeight / 2f - size * 0.22f
        val box = MathBox(boxWidth, -top, boxHeight + top) { canvas, x, y ->
          paint.strokeWidth = max(1f, size * 0.045f)
          if (node.kind == "matrix") {
            // Only a matrix kind gets vertical edge lines, with short serifs turned inward by 0.12
            // × size. This is separate from the pmatrix parentheses added later.
            for (edge in listOf(0f, boxWidth)) {
              val bend = if (edge == 0f) size * 0.12f else -size * 0.12f
              canvas.drawLine(x + edge, y + top, x + edge, y + top + boxHeight, paint)
              canvas.drawLine(x + edge, y + top, x + edge + bend, y + top, paint)
              canvas.drawLine(x + edge, y + top + boxHeight, x + edge + bend, y + top + boxHeight, paint)
            }
          }
          var rowTop = y + top + padding / 2f
          cells.forEachIndexed { rowIndex, row ->
            var cellX = x + padding
            val baseline = rowTop + rowAscent[rowIndex]
            // The aligned style right-aligns even columns and left-aligns odd ones, so pairs meet
            // at the column gap. Cases left-aligns every cell, and anything else is centered.
            row.forEachIndexed { columnIndex, cell ->
              val localX =
                when (node.style) {
                  "aligned" -> if (columnIndex % 2 == 0) columns[columnIndex] - cell.width else 0f
                  "cases" -> 0f
                  else -> (columns[columnIndex] - cell.width) / 2f
                }
              cell.draw(canvas, cellX + localX, baseline)
              cellX += columns[columnIndex] + padding
            }
            // The next row starts one padding below this row's descent. The first row starts half
            // a padding below the box top.
            rowTop = baseline + rowDescent[rowIndex] + padding
          }
        }
        // Cases gets only a left brace, since "." suppresses the right delimiter.
        when (node.style) {
          "pmatrix" -> layoutDelimit(size, paint, box, "(", ")")
          "cases" -> layoutDelimit(size, paint, box, "{", ".")
          else -> box
        }
      }
      else -> error("Unvalidated math node")
    }
  }

  private fun layoutGlyph(
    paint: Paint,
    size: Float,
    text: String,
    factor: Float = 1f,
  ): MathBox {
    // The copy keeps the color and typeface but takes its own text size, so the scale never
    // touches the caller's paint.
    val scaled = Paint(paint).apply { textSize = size * factor }
    val metrics = scaled.fontMetrics
    // Height comes from the font-wide metrics, not the glyph's own bounds, so every glyph at a
    // given size has the same ascent and descent. Android reports ascent as negative, so it is
    // negated here.
    return MathBox(scaled.measureText(text), -metrics.ascent, metrics.descent) { canvas, x, y ->
      canvas.drawText(text, x, y, scaled)
    }
  }

  /**
   * The factor multiplies the size at each level. A superscript of a superscript ends up at 0.68 ×
   * 0.68 ≈ 0.46 of the outer size.
   */
  private fun layoutPart(
    size: Float,
    color: Int,
    node: MathNode,
    factor: Float = 1f,
  ) = layout(node, size * factor, color)

  private fun layoutDelimit(
    size: Float,
    paint: Paint,
    item: MathBox,
    start: String,
    end: String,
  ): MathBox {
    // Each real delimiter reserves 0.45 × size of width, and both delimiters extend 0.12 × size
    // beyond the item vertically.
    val left = if (start == ".") 0f else size * 0.45f
    val right = if (end == ".") 0f else size * 0.45f
    val top = -item.ascent - size * 0.12f
    val bottom = item.descent + size * 0.12f
    return MathBox(item.width + left + right, -top, bottom) { canvas, x, y ->
      // "." means no delimiter on that side
      fun stroke(
        delimiter: String,
        startX: Float,
      ) {
        if (delimiter == ".") return
        val mid = (top + bottom) / 2f
        // The delimiter shape takes 0.36 × size of its 0.45 slot. A string not listed below leaves
        // the path empty, so only blank space appears.
        val bend = size * 0.36f
        val path = Path()
        when (delimiter) {
          "(", ")" -> {
            // Both control points sit on the outer edge while the ends sit at the tip, which bows
            // the curve outward.
            val upperX = if (delimiter == "(") startX else startX + bend
            val lowerX = if (delimiter == "(") startX else startX + bend
            val tipX = if (delimiter == "(") startX + bend else startX
            path.moveTo(tipX, y + top)
            path.cubicTo(upperX, y + top, lowerX, y + bottom, tipX, y + bottom)
          }
          "[", "]" -> {
            val lip = if (delimiter == "[") startX else startX + bend
            val tipX = if (delimiter == "[") startX + bend else startX
            path.moveTo(tipX, y + top)
            path.lineTo(lip, y + top)
            path.lineTo(lip, y + bottom)
            path.lineTo(tipX, y + bottom)
          }
          "{", "}" -> {
            val upperX = if (delimiter == "{") startX else startX + bend
            val lowerX = if (delimiter == "{") startX else startX + bend
            val tipX = if (delimiter == "{") startX + bend else startX
            path.moveTo(tipX, y + top)
            // The two halves meet at the middle at lowerX, which forms the brace's point.
            path.cubicTo(upperX, y + top, tipX, y + mid, lowerX, y + mid)
            path.cubicTo(tipX, y + mid, lowerX, y + bottom, tipX, y + bottom)
          }
          "|" -> {
            val lineX = startX + bend / 2f
            path.moveTo(lineX, y + top)
            path.lineTo(lineX, y + bottom)
          }
        }
        paint.strokeWidth = max(1f, size * 0.045f)
        paint.style = Paint.Style.STROKE
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.FILL
      }

      stroke(start, x)
      item.draw(canvas, x + left, y)
      stroke(end, x + left + item.width)
    }
  }
}
