/*
 * Turns small character grids into bitmaps, one square cell per character, coloured from a caller
 * palette with sharedPalette as the fallback. The grid lists hold the art. animalGrids and
 * backgroundColors are parallel lists, and slotFor maps a name to an index valid for both,
 * preferring the name's position in iconNames over its hash. renderPanel puts headGrid above three
 * animal tiles on rounded backgrounds, all in one bitmap sized from the display density.
 */
package app.call

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

/**
 * 문자 격자로 된 픽셀아트 아이콘을 비트맵으로 그린다.
 */
object IconRenderer {

    /** 그리드 셀 문자 → 기본 색 */
    val sharedPalette: Map<Char, Int> = mapOf(
        'k' to 0xFF4A3F55.toInt(), 'b' to 0xFFC9976B.toInt(), 'B' to 0xFFF3D9BD.toInt(),
        's' to 0xFFF4F1F8.toInt(), 'g' to 0xFFB9BDC9.toInt(), 'y' to 0xFFFFE07A.toInt(),
        'o' to 0xFFFFA94D.toInt(), 'p' to 0xFFFFB3C7.toInt(), 'r' to 0xFFFF9FB1.toInt(),
        'f' to 0xFF9BD98A.toInt(), 'q' to 0xFFFFC2D1.toInt(), 'Q' to 0xFFFF9FB8.toInt(),
        'w' to 0xFFFFFFFF.toInt(), 'h' to 0xFFFF7D9C.toInt(), 'v' to 0xFF8F7FE8.toInt(),
        'm' to 0xFF4FBF90.toInt(),
    )

    /** 각 셀을 palette, 없으면 sharedPalette 의 색으로 칠한다. 둘 다 없는 기호(.)는 투명으로 둔다. */
    fun renderGrid(grid: List<String>, px: Int, palette: Map<Char, Int>): Bitmap {
        // Cell size is px divided by the larger grid side, so the art fits inside a px square; for
        // example, px 44 on the 10×11 headGrid gives cell 4. The width comes from the first row,
        // so an empty grid throws.
        val cell = (px / maxOf(grid[0].length, grid.size)).coerceAtLeast(1)
        // Integer division can leave the bitmap smaller than px: the example above gives 40×44.
        val bitmap = Bitmap.createBitmap(cell * grid[0].length, cell * grid.size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        grid.forEachIndexed { y, row ->
            row.forEachIndexed { x, ch ->
                val color = palette[ch] ?: sharedPalette[ch] ?: return@forEachIndexed
                paint.color = color
                canvas.drawRect(
                    x * cell.toFloat(), y * cell.toFloat(),
                    (x + 1) * cell.toFloat(), (y + 1) * cell.toFloat(), paint,
                )
            }
        }
        return bitmap
    }

    val chickGrid = listOf(
        "...yyyy...", "..yyyyyy..", ".yyyyyyyy.", ".ykyyyyky.", ".yyyooyyy.",
        "ryyyooyyyr", ".yyyyyyyy.", ".yyyyyyyy.", "..yyyyyy..", "...o..o...",
    )
    val bearGrid = listOf(
        ".bb....bb.", "bbbb..bbbb", "bbbbbbbbbb", "bbbbbbbbbb", "bbkbbbbkbb",
        "bbbBBBBbbb", "brBBkkBBrb", "bbBBBBBBbb", ".bbbbbbbb.", "..bbbbbb..",
    )
    /**
     * One row literal has 11 characters, and take(10) trims it to the 10-column width the other
     * rows share.
     */
    val bunnyGrid = listOf(
        ".ss....ss.", ".sp....ps.", ".sp....ps.", ".ssssssss.", "ssssssssss",
        "sskssssksss".take(10), "ssssppssss", "srssssssrs", ".ssssssss.", "..ssssss..",
    )
    val catGrid = listOf(
        "g........g", "gg......gg", "gpg....gpg", "gggggggggg", "gggggggggg",
        "ggkggggkgg", "ggggppgggg", "grggggggrg", ".gggggggg.", "..gggggg..",
    )
    val frogGrid = listOf(
        ".ff....ff.", "fwkf..fwkf", "ffffffffff", "ffffffffff", "ffffffffff",
        "frffffffrf", "ffkkkkkkff", "ffffffffff", ".ffffffff.", "..ffffff..",
    )
    val pigGrid = listOf(
        "qq......qq", "qQq....qQq", "qqqqqqqqqq", "qqqqqqqqqq", "qqkqqqqkqq",
        "qqqQQQQqqq", "qrQkQQkQrq", "qqqQQQQqqq", ".qqqqqqqq.", "..qqqqqq..",
    )

    /** 하트가 든 말풍선 모양 격자. */
    val headGrid = listOf(
        ".wwwwwwww.", "wwwwwwwwww", "wwhhwwhhww", "whhhhhhhhw", "whhhhhhhhw",
        "wwhhhhhhww", "wwwhhhhwww", "wwwwhhwwww", ".wwwwwwww.", "..ww......", ".ww.......",
    )

    /** headGrid 의 'h'를 'm'으로 바꾼 변형. */
    val headGridVariants = headGrid.map { it.replace('h', 'm') }

    val owlGrid = listOf(
        ".wwwwwwww.", "wwwwwwwwww", "wwwwwwwwww", "wvvwvvwvvw", "wwwwwwwwww",
        "wwwwwwwwww", ".wwwwwwww.", "..ww......", ".ww.......",
    )

    // ── 하트/음표/별 ──
    val heartGrid = listOf(".hh.hh.", "hhhhhhh", "hhhhhhh", ".hhhhh.", "..hhh..", "...h...")
    val noteGrid = listOf("...vvvv", "...v..v", "...v..v", "...v..v", ".vvv.vv", "vvvvvvv", ".vv..v.")
    val starGrid = listOf("...y...", "...y...", "yyyyyyy", ".yyyyy.", ".yyyyy.", ".yy.yy.", "y.....y")

    val sheepGrid = listOf(
        "..wwwww..", ".wwwwwww.", "wwwwvwwww", "wwwwvwwww", "wwwwvvvww",
        "wwwwwwwww", "wwwwwwwww", ".wwwwwww.", "..wwwww..",
    )
    val bowGrid = listOf(
        "ww...ww", "www.www", ".wwwww.", "..www..", ".wwwww.", "www.www", "ww...ww",
    )

    // slotFor 가 고르는 동물 격자 — backgroundColors 와 인덱스가 맞는다.
    val animalGrids: List<List<String>> =
        listOf(bearGrid, bunnyGrid, catGrid, chickGrid, frogGrid, pigGrid)

    /** 동물 타일 뒤에 까는 파스텔 배경색. */
    val backgroundColors =
        intArrayOf(0xFFFFDCC2.toInt(), 0xFFDCD2FF.toInt(), 0xFFBFEBD6.toInt(), 0xFFFFE9A8.toInt(), 0xFFFFD6E2.toInt(), 0xFFCFE8FF.toInt())

    /** slotFor 가 먼저 찾아보는 이름 순서. 이름이 없으면 해시로 슬롯을 정한다. */
    @Volatile
    var iconNames: List<String> = emptyList()

    /** 이름 → 아이콘 격자 */
    val iconsByName: Map<String, List<String>> = mapOf(
        "heart" to heartGrid, "chick" to chickGrid, "bear" to bearGrid,
        "bunny" to bunnyGrid, "cat" to catGrid, "frog" to frogGrid,
        "pig" to pigGrid, "star" to starGrid, "note" to noteGrid,
    )

    /** renderPanel 의 말풍선에 쓰는 색 교체 — 'w'와 'v'의 색을 바꾼다. */
    val highlightPalette: Map<Char, Int> = mapOf(
        'w' to 0xFFB3A2F5.toInt(), 'v' to 0xFFFFFFFF.toInt(),
    )

    /**
     * Returns an index valid for both animalGrids and backgroundColors. A listed name uses its
     * position modulo 6, so position 7 gives 1. Otherwise floorMod keeps negative hash codes in
     * range, so hash −7 gives 5.
     */
    fun slotFor(name: String): Int {
        val index = iconNames.indexOf(name)
        return if (index >= 0) index % animalGrids.size
        else Math.floorMod(name.hashCode(), animalGrids.size)
    }

    /**
     * 위에 말풍선(headGrid), 아래에 곰·토끼·병아리 타일 세 장을 둥근 배경과 함께
     * 한 비트맵에 그린다.
     */
    fun renderPanel(activity: Activity): Bitmap {
        val dp = activity.resources.displayMetrics.density
        // Sizes are dp scaled by density: at density 2 the tile is 128 px, the gap 20 px and the
        // hat target 88 px.
        val panelPx = (64 * dp).toInt()
        val gapPx = (10 * dp).toInt()
        val hatSize = (44 * dp).toInt()
        // The second value is a backgroundColors index. 0, 1 and 3 are these grids' positions in
        // animalGrids, so each tile gets the colour slotFor would pick.
        val animals = listOf(bearGrid to 0, bunnyGrid to 1, chickGrid to 3)
        // highlightPalette recolours 'w' and 'v', while 'h' falls back to sharedPalette. At 88 px
        // the 10×11 grid gets cell 8, giving an 80×88 bitmap.
        val hat = renderGrid(headGrid, hatSize, highlightPalette)
        // Three tiles plus two gaps: 3×128 + 2×20 = 424 at density 2.
        val width = panelPx * animals.size + gapPx * (animals.size - 1)
        // The hat's actual height is used rather than hatSize, so the tiles start right under it:
        // 88 + 20 + 128 = 236.
        val height = hat.height + gapPx + panelPx
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawBitmap(hat, (width - hat.width) / 2f, 0f, null)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        animals.forEachIndexed { i, (grid, bg) ->
            val left = (panelPx + gapPx) * i.toFloat()
            val top = (hat.height + gapPx).toFloat()
            paint.color = backgroundColors[bg]
            canvas.drawRoundRect(left, top, left + panelPx, top + panelPx, panelPx * 0.3f, panelPx * 0.3f, paint)
            // The art targets 72% of the tile: 92 px gives cell 9 and a 90×90 bitmap. With the
            // empty palette, only sharedPalette colours are used.
            val art = renderGrid(grid, (panelPx * 0.72f).toInt(), emptyMap())
            // The centring offset inside the tile is (128 − 90) / 2 = 19 on each axis.
            canvas.drawBitmap(art, left + (panelPx - art.width) / 2f, top + (panelPx - art.height) / 2f, null)
        }
        return bitmap
    }
}
