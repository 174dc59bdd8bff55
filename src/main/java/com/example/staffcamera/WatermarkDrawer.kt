/*
 * Draws a timestamp watermark onto an Android Canvas in one of three text templates, with an
 * optional logo. Every size, margin and text size is a fraction of the canvas's shorter side, so
 * the layout looks the same at any resolution. draw either calls drawContent directly or wraps it
 * in a translucent layer; drawContent places the logo, then hands off to one template drawer. Each
 * template drawer finishes with the vertical banner, and the full template also adds the brand
 * lines. The object holds two bitmap caches, for the text badge and for the scaled logo, which
 * clearLogoCache recycles and resets.
 */
package com.example.staffcamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object WatermarkDrawer {

    // ── Brand colors ──
    private val COLOR_ACCENT = 0xFF2F80FF.toInt()
    /**
     * Colors are packed ARGB ints; toInt is needed because hex literals above Int.MAX_VALUE are
     * Long in Kotlin.
     */
    private val COLOR_BRAND = 0xFFFFC338.toInt()
    private val COLOR_CYAN = 0xFF00E5FF.toInt()
    private val COLOR_CONSTRUCT_ACCENT = 0xFFFF9800.toInt()
    private val COLOR_TEXT_SUBTLE = 0xFFE8EAED.toInt()
    private val COLOR_WHITE = 0xFFFFFFFF.toInt()
    private val COLOR_SHADOW = 0xB0000000.toInt()
    private val COLOR_BG_DARK = 0xAA12171E.toInt()
    private val COLOR_BOX_BORDER = 0x55FFFFFF.toInt()

    /**
     * Input for one render. logoSize and logoAlpha are fractions: logoSize is the logo width over
     * the reference dimension and logoAlpha runs from 0 to 1. A logo is drawn only when useLogo is
     * true and logoBitmap is non-null.
     */
    data class OverlayData(
        val timeText: String,
        val dateText: String,
        val address: String,
        val extraLine: String = "",
        val coordinates: String = "",
        val useLogo: Boolean = false,
        val logoBitmap: Bitmap? = null,
        val logoSize: Float = 0.18f,
        val logoAlpha: Float = 0.85f,
        val template: WatermarkTemplate = WatermarkTemplate.STAFF_FULL,
        val position: WatermarkPosition = WatermarkPosition.BOTTOM_LEFT
    )

    /**
     * Vẽ watermark lên canvas với kích thước động.
     *
     * @param canvas Canvas cần vẽ
     * @param width Chiều rộng canvas (có thể bằng ảnh gốc, không hạn chế kích thước)
     * @param height Chiều cao canvas
     * @param data Dữ liệu hiển thị (thời gian, địa chỉ...)
     * @param globalAlpha Độ trong suốt toàn bộ khung (0f = vô hình, 1f = không trong suốt)
     */
    // Classic draw — canvas sized to image; all text scales proportionally with canvas.
    fun draw(canvas: Canvas, width: Int, height: Int, data: OverlayData, globalAlpha: Float = 1.0f) {
        // Converts the size to floats and delegates to the Float overload.
        draw(canvas, width.toFloat(), height.toFloat(), data, globalAlpha)
    }

    /**
     * At full opacity the content is drawn straight onto the canvas. Below that, it is drawn into
     * one offscreen layer, which is then composited with a single alpha. Overlapping parts such as
     * text and its shadow therefore fade as one image instead of each blending separately.
     */
    fun draw(canvas: Canvas, width: Float, height: Float, data: OverlayData, globalAlpha: Float = 1.0f) {
        // Nếu alpha >= 1f, vẽ bình thường không cần saveLayer
        if (globalAlpha >= 0.999f) {
            drawContent(canvas, width, height, data)
            return
        }

        // Nếu alpha < 1f, dùng saveLayer để áp dụng alpha cho toàn bộ khối vẽ này
        val alphaByte = (globalAlpha * 255f).toInt().coerceIn(0, 255)
        // For globalAlpha 0.5 the layer alpha is 127, because 127.5 is truncated. The value is
        // clamped to 0..255.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            alpha = alphaByte
        }
        // The layer covers the whole canvas, so anything drawn outside 0..width and 0..height is
        // clipped.
        val saveCount = canvas.saveLayer(0f, 0f, width, height, paint)
        
        drawContent(canvas, width, height, data)
        
        // Restoring to the saved count composites the layer back with the paint's alpha and drops
        // any canvas state pushed inside.
        canvas.restoreToCount(saveCount)
    }

    /**
     * Owned by this object: renderBadgeBitmap hands it to callers but recycles it when the key
     * changes or when clearLogoCache runs.
     */
    private var cachedBadgeBitmap: Bitmap? = null
    private var cachedBadgeKey: String? = null
    /**
     * Shared by drawLogo and renderLogoBitmap. When the two ask for different widths, each call
     * replaces what the other cached.
     */
    private var cachedScaledLogo: Bitmap? = null
    /**
     * The value 0 marks "nothing cached"; the lookups also check cachedScaledLogo for null, so a
     * rebuild happens either way.
     */
    private var cachedLogoKey: Long = 0L

    /**
     * After this call, any bitmap earlier returned by renderBadgeBitmap is recycled and must no
     * longer be drawn.
     */
    fun clearLogoCache() {
        cachedScaledLogo?.recycle()
        cachedScaledLogo = null
        cachedLogoKey = 0L
        cachedBadgeBitmap?.recycle()
        cachedBadgeBitmap = null
        cachedBadgeKey = null
    }

    // Render tem text (Staff Full / Compact / Construction) as ARGB_8888, cached by content key.
    fun renderBadgeBitmap(refPx: Int, data: OverlayData, globalAlpha: Float): Bitmap {
        // References below 480 are raised to 480. Examples: ref 1080 gives a 993 by 216 badge, and
        // refPx 300 gives 441 by 96.
        val ref = refPx.coerceAtLeast(480).toFloat()
        val w = (ref * 0.92f).toInt().coerceAtLeast(1)
        val h = (ref * 0.20f).toInt().coerceAtLeast(1)
        // The key holds every field the badge draws, plus the size and alpha. The logo fields are
        // left out because the badge is rendered with useLogo = false.
        val key = buildString {
            append(w).append('x').append(h).append('|')
            append(data.template.storageValue).append('|')
            append(data.position.storageValue).append('|')
            append(data.timeText).append('|')
            append(data.dateText).append('|')
            append(data.address).append('|')
            append(data.coordinates).append('|')
            append(data.extraLine).append('|')
            append(globalAlpha)
        }
        val cached = cachedBadgeBitmap
        // A hit returns the same instance, so callers share one bitmap and must not recycle or
        // mutate it.
        if (cached != null && !cached.isRecycled && cachedBadgeKey == key) return cached

        // The old badge is recycled before the new one is made, so only one cached badge is kept
        // alive at a time.
        cached?.recycle()
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The logo is left out here; renderLogoBitmap renders it as a separate bitmap.
        draw(canvas, w.toFloat(), h.toFloat(), data.copy(useLogo = false), globalAlpha)
        cachedBadgeBitmap = bitmap
        cachedBadgeKey = key
        return bitmap
    }

    // Render logo thuần trên canvas trong suốt, có padding xung quanh
    fun renderLogoBitmap(refPx: Int, logo: Bitmap, logoSize: Float, logoAlpha: Float): Bitmap {
        val ref = refPx.coerceAtLeast(480).toFloat()
        // The scaled logo's width is capped at 20% of ref. For ref 1080 and logoSize 0.18 it is
        // 194 (cap 216), and the padding is 43 on each side.
        val logoWidth = (ref * logoSize).toInt()
            .coerceIn(1, (ref * 0.20f).toInt().coerceAtLeast(1))
        // Keeps the logo's aspect ratio: a 400 by 200 logo scaled to width 194 becomes 97 tall.
        val targetH = (logo.height * (logoWidth.toFloat() / logo.width)).toInt().coerceAtLeast(1)
        // The padding is at least 4 px, giving a transparent margin on every side of the logo.
        val padding = (ref * 0.04f).toInt().coerceAtLeast(4)
        val w = logoWidth + padding * 2
        val h = targetH + padding * 2

        // A fresh bitmap is returned on every call and is not cached, so the caller owns it.
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

        // Reuse scaled logo if size unchanged
        val logoKey = (System.identityHashCode(logo).toLong() shl 32) or logoWidth.toLong()
        // The key packs the logo's identity hash into the high 32 bits and the target width into
        // the low 32 bits. A different bitmap object or a different width forces a rescale.
        val scaled = if (logoKey != cachedLogoKey || cachedScaledLogo == null) {
            cachedScaledLogo?.recycle()
            // At the logo's own size createScaledBitmap may return the logo itself, which the
            // cache must not recycle, so a copy is cached instead.
            Bitmap.createScaledBitmap(logo, logoWidth, targetH, true)
                .let { if (it === logo) it.copy(Bitmap.Config.ARGB_8888, false) else it }
                .also {
                    cachedScaledLogo = it
                    cachedLogoKey = logoKey
                }
        } else {
            // Non-null here, because the branch above runs whenever the cache is null.
            cachedScaledLogo!!
        }

        val canvas = Canvas(bitmap)
        val logoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // logoAlpha 0.85 gives paint alpha 216, truncated from 216.75.
            alpha = (logoAlpha * 255f).toInt().coerceIn(0, 255)
        }
        // The logo is drawn at the padding offset, which centres it in the padded bitmap.
        canvas.drawBitmap(scaled, padding.toFloat(), padding.toFloat(), logoPaint)
        return bitmap
    }

    /**
     * The logo is drawn first, so the template's text and boxes paint over it wherever they
     * overlap.
     */
    private fun drawContent(canvas: Canvas, w: Float, h: Float, data: OverlayData) {
        // 1. Vẽ Logo (Nếu có)
        if (data.useLogo && data.logoBitmap != null) {
            // The logo sits at the top-right only for TOP_LEFT; for every other position it sits
            // at the top-left.
            val atRight = data.position == WatermarkPosition.TOP_LEFT
            drawLogo(canvas, w, h, data.logoBitmap, data.logoSize, data.logoAlpha, atRight)
        }

        // 2. Vẽ Template tương ứng
        when (data.template) {
            // The when lists every template value, so adding one to WatermarkTemplate requires a
            // branch here.
            WatermarkTemplate.MINIMAL_COMPACT -> drawMinimalCompact(canvas, w, h, data)
            WatermarkTemplate.CONSTRUCTION -> drawConstruction(canvas, w, h, data)
            WatermarkTemplate.STAFF_FULL -> drawStaffFull(canvas, w, h, data)
        }
    }

    private fun drawLogo(canvas: Canvas, w: Float, h: Float, logo: Bitmap, logoSize: Float, logoAlpha: Float, atRight: Boolean = false) {
        val minDim = minOf(w, h)
        // The cap here is 18% of the shorter side, while renderLogoBitmap caps at 20%. For minDim
        // 1080, logoSize 0.25 gives 270, which is clamped to 194.
        val logoWidth = (minDim * logoSize).toInt()
            .coerceIn(1, (minDim * 0.18f).toInt().coerceAtLeast(1))
        val targetH = (logo.height * (logoWidth.toFloat() / logo.width)).toInt().coerceAtLeast(1)

        // Reuse scaled bitmap if size unchanged (avoid realloc every frame)
        val logoKey = (System.identityHashCode(logo).toLong() shl 32) or logoWidth.toLong()
        // Avoids rescaling on every preview frame: the cached bitmap is reused while the same logo
        // object and width are requested.
        val scaled = if (logoKey != cachedLogoKey || cachedScaledLogo == null) {
            cachedScaledLogo?.recycle()
            // As in renderLogoBitmap, the cache keeps a copy rather than the caller's logo.
            Bitmap.createScaledBitmap(logo, logoWidth, targetH, true)
                .let { if (it === logo) it.copy(Bitmap.Config.ARGB_8888, false) else it }
                .also {
                    cachedScaledLogo = it
                    cachedLogoKey = logoKey
                }
        } else {
            cachedScaledLogo!!
        }

        // For minDim 1080 the margin is 37.8, the same inset the templates use. The logo's top
        // edge sits at that margin.
        val margin = minDim * 0.035f
        val x = if (atRight) w - margin - logoWidth else margin
        val logoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            alpha = (logoAlpha * 255f).toInt().coerceIn(0, 255)
        }
        canvas.drawBitmap(scaled, x, margin, logoPaint)
    }

    /**
     * Lays out a large clock, an accent bar, and a date and weekday column to its right. The
     * address and extra line go below the clock for top positions and above it for bottom
     * positions. The brand lines go on the side opposite the block and the banner on the opposite
     * edge.
     */
    private fun drawStaffFull(canvas: Canvas, w: Float, h: Float, data: OverlayData) {
        val minDim = minOf(w, h)
        val margin = minDim * 0.035f
        val isTop = data.position == WatermarkPosition.TOP_LEFT || data.position == WatermarkPosition.TOP_RIGHT
        val atRight = data.position == WatermarkPosition.BOTTOM_RIGHT || data.position == WatermarkPosition.TOP_RIGHT

        val timePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_WHITE
            textSize = minDim * 0.082f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(minDim * 0.008f, minDim * 0.003f, minDim * 0.003f, COLOR_SHADOW)
        }
        val datePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_WHITE
            textSize = minDim * 0.030f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(minDim * 0.006f, minDim * 0.002f, minDim * 0.002f, COLOR_SHADOW)
        }
        val dayPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_SUBTLE
            textSize = minDim * 0.032f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            setShadowLayer(minDim * 0.006f, minDim * 0.002f, minDim * 0.002f, COLOR_SHADOW)
        }
        val addrPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_SUBTLE
            textSize = minDim * 0.018f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(minDim * 0.006f, minDim * 0.002f, minDim * 0.002f, COLOR_SHADOW)
        }
        val extraPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_SUBTLE
            textSize = minDim * 0.020f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(minDim * 0.006f, minDim * 0.002f, minDim * 0.002f, COLOR_SHADOW)
        }
        val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = COLOR_ACCENT }

        // Both helpers fall back when dateText does not parse as dd/MM/yyyy: the label shows the
        // raw text and the weekday becomes empty.
        val dateLabel = formatVietnameseDate(data.dateText)
        val dayText = formatVietnameseWeekday(data.dateText)

        // A blank time shows a placeholder, so the block still has width for the bar and column
        // layout.
        val time = data.timeText.ifBlank { "--:--" }
        val timeWidth = timePaint.measureText(time)

        // The bar is at least 3 px wide, so it stays visible on small canvases.
        val barW = (minDim * 0.0055f).coerceAtLeast(3f)
        // At the bottom, the clock's top edge is one clock line height above the bottom margin.
        val timeTop = if (isTop) {
            margin + minDim * 0.05f
        } else {
            h - margin - lineHeight(timePaint)
        }
        // ascent is negative, so this places the baseline one ascent below the line's top edge.
        // The time text then hangs down from timeTop.
        val timeBaseline = timeTop - timePaint.fontMetrics.ascent
        val stackGap = minDim * 0.024f

        // This width reserves room for the bar and the date column, so a right-aligned block ends
        // inside the margin. For minDim 1080 that reserve is 302.4 px plus the bar.
        val timeStripWidth = timeWidth + barW + minDim * 0.28f
        val blockX = if (atRight) {
            w - margin - timeStripWidth
        } else {
            margin
        }
        canvas.drawText(time, blockX, timeBaseline, timePaint)

        // The bar sits one stackGap after the measured time width; the date column starts a
        // further 0.02 minDim to its right.
        val barX = blockX + timeWidth + stackGap
        val barY = timeTop + minDim * 0.01f
        // The bar is 0.01 minDim lower than the clock's top edge and 0.02 minDim shorter than its
        // line height, so it is inset at both ends.
        val barH = lineHeight(timePaint) - minDim * 0.02f
        canvas.drawRoundRect(
            RectF(barX, barY, barX + barW, barY + barH),
            barW, barW, accentPaint
        )

        val infoX = blockX + timeWidth + stackGap + minDim * 0.02f
        // Date and weekday baselines come from their own line heights measured from the clock top,
        // so the two lines line up with the clock's upper part.
        val dateBaseline = timeTop + lineHeight(datePaint) * 0.92f
        val dayBaseline = dateBaseline + lineHeight(dayPaint) * 1.12f
        canvas.drawText(dateLabel, infoX, dateBaseline, datePaint)
        canvas.drawText(dayText, infoX, dayBaseline, dayPaint)

        // A right-aligned block starts near the middle, so its lines are also kept inside the canvas.
        val infoWidth = minOf(w * 0.58f, w - margin - blockX)
        if (isTop) {
            // For top positions the lines stack downward from just below the clock, and the extra
            // line moves down only when an address was drawn.
            var y = timeTop + lineHeight(timePaint) // Below clock area
            y += minDim * 0.03f // Padding
            
            val address = watermarkAddressText(data.address)
            if (address != null) {
                val addrText = ellipsize(address, addrPaint, infoWidth)
                canvas.drawText(addrText, blockX, y, addrPaint)
                y += minDim * 0.026f
            }
            if (data.extraLine.isNotBlank()) {
                canvas.drawText(ellipsize(data.extraLine, extraPaint, infoWidth), blockX, y, extraPaint)
            }
        } else {
            val address = watermarkAddressText(data.address)
            // For bottom positions both lines go above the clock: the extra line at 0.06 minDim
            // above the clock top and the address at 0.02 minDim above it, so the extra line sits
            // above the address.
            if (data.extraLine.isNotBlank()) {
                val extraY = timeTop - minDim * 0.06f
                canvas.drawText(ellipsize(data.extraLine, extraPaint, infoWidth), blockX, extraY, extraPaint)
            }
            if (address != null) {
                val addrText = ellipsize(address, addrPaint, infoWidth)
                val addressY = timeTop - minDim * 0.02f
                canvas.drawText(addrText, blockX, addressY, addrPaint)
            }
        }

        // The brand position is flipped relative to the block, so the brand lands on the opposite
        // side.
        drawBrand(canvas, w, h, isTop, !atRight)
        // Passing atRight as atLeft puts the vertical banner on the edge opposite the text block.
        drawVerticalVerified(canvas, w, h, atRight)
    }

    /**
     * Draws one line made of time, date, a bullet and the brand text, with an optional smaller
     * line under it. Both lines are left- or right-aligned together inside a block as wide as the
     * longer of the two.
     */
    private fun drawMinimalCompact(canvas: Canvas, w: Float, h: Float, data: OverlayData) {
        val minDim = minOf(w, h)
        val margin = minDim * 0.035f
        val isTop = data.position == WatermarkPosition.TOP_LEFT || data.position == WatermarkPosition.TOP_RIGHT
        val atRight = data.position == WatermarkPosition.BOTTOM_RIGHT || data.position == WatermarkPosition.TOP_RIGHT

        val textSize = minDim * 0.028f

        val timePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_WHITE
            this.textSize = textSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(minDim * 0.007f, minDim * 0.002f, minDim * 0.002f, COLOR_SHADOW)
        }
        val detailPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_SUBTLE
            this.textSize = minDim * 0.026f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            setShadowLayer(minDim * 0.005f, minDim * 0.002f, minDim * 0.002f, COLOR_SHADOW)
        }
        val brandPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_BRAND
            this.textSize = textSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(minDim * 0.007f, minDim * 0.002f, minDim * 0.002f, COLOR_SHADOW)
        }
        val addrPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_SUBTLE
            this.textSize = minDim * 0.020f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            setShadowLayer(minDim * 0.005f, minDim * 0.002f, minDim * 0.002f, COLOR_SHADOW)
        }

        // Two spaces separate time and date, and a trailing space keeps the bullet off the date.
        val timeLine = "${data.timeText}  ${data.dateText} "
        val timeWidth = timePaint.measureText(timeLine)
        val separator = "• "
        val separatorWidth = detailPaint.measureText(separator)
        val brand = "BY PHOTOLAB.EXAMPLE"
        val brandWidth = brandPaint.measureText(brand)
        val totalWidth = timeWidth + separatorWidth + brandWidth

        // When the address helper returns null, a non-blank coordinates string is shown in its
        // place.
        val subAddress = watermarkAddressText(data.address) ?: data.coordinates.takeIf { it.isNotBlank() }
        val subLine = buildString {
            if (!subAddress.isNullOrBlank()) append(subAddress)
            if (data.extraLine.isNotBlank()) {
                if (isNotEmpty()) append(" | ")
                append(data.extraLine)
            }
        }
        // The sub line is cut to 75% of the canvas width; a blank line yields null and nothing is
        // drawn.
        val subTruncated = if (subLine.isBlank()) null else ellipsize(subLine, addrPaint, w * 0.75f)
        val subWidth = subTruncated?.let { addrPaint.measureText(it) } ?: 0f

        val blockWidth = kotlin.math.max(totalWidth, subWidth)
        val leftX = if (atRight) w - margin - blockWidth else margin

        // At the bottom with a sub line, y1 is raised by 0.03 minDim. The sub line's baseline, y1
        // plus textSize (0.028 minDim), then lands 0.002 minDim above the bottom margin.
        val y1 = if (isTop) margin + minDim * 0.04f else (if (subTruncated != null) h - margin - minDim * 0.03f else h - margin)
        val y2 = y1 + textSize

        // When right-aligned, each line is pushed right by the difference between the block width
        // and its own width, so both lines end at the same edge.
        val timeX = if (atRight) leftX + (blockWidth - totalWidth) else leftX
        canvas.drawText(timeLine, timeX, y1, timePaint)
        val sepX = timeX + timeWidth
        canvas.drawText(separator, sepX, y1, detailPaint)
        canvas.drawText(brand, sepX + separatorWidth, y1, brandPaint)

        subTruncated?.let {
            val subX = if (atRight) leftX + (blockWidth - subWidth) else leftX
            canvas.drawText(it, subX, y2, addrPaint)
        }

        drawVerticalVerified(canvas, w, h, atRight)
    }

    // ── Construction checkup template ─────────────────────────────────────
    private fun drawConstruction(canvas: Canvas, w: Float, h: Float, data: OverlayData) {
        // Draws a dark rounded box with a border and a left accent bar. It holds a header, then
        // labelled rows for coordinates, an optional location, the time and an optional note.
        val minDim = minOf(w, h)
        val margin = minDim * 0.035f
        val isTop = data.position == WatermarkPosition.TOP_LEFT || data.position == WatermarkPosition.TOP_RIGHT
        val atRight = data.position == WatermarkPosition.BOTTOM_RIGHT || data.position == WatermarkPosition.TOP_RIGHT

        val headerPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_BRAND
            textSize = minDim * 0.024f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_CYAN
            textSize = minDim * 0.019f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val valuePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_WHITE
            textSize = minDim * 0.020f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_BG_DARK
            style = Paint.Style.FILL
        }
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_BOX_BORDER
            style = Paint.Style.STROKE
            strokeWidth = (minDim * 0.003f).coerceAtLeast(2f)
        }
        val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_CONSTRUCT_ACCENT
            style = Paint.Style.FILL
        }

        // Value lines
        val coordsText = data.coordinates.ifBlank {
            // When coordinates are blank, the address text fills the coordinates row, and a fixed
            // no-signal text is used when that is null too.
            watermarkAddressText(data.address) ?: "GPS: Không có tín hiệu"
        }
        val timeLine = "${data.timeText} - ${data.dateText} (${formatVietnameseWeekday(data.dateText)})"
        val addressLine = watermarkAddressText(data.address)

        // Box geometry
        // Fixed-ish box sized for landscape; shrinks proportionally for portrait
        val boxW = (w * 0.70f).coerceAtLeast(minDim * 0.75f).coerceAtMost(w - margin * 2f)
        // The box width examples: for 1920 by 1080, 1344 is used; for 1080 by 1920, 756 rises to
        // the 810 floor. In every case it stays within the two margins.
        val innerPad = valuePaint.textSize * 2f
        // innerPad is 0.04 minDim, because the value text size is 0.02 minDim. Values start 0.11
        // minDim right of the labels, so the text is cut to leave room for both.
        val maxTextW = boxW - innerPad - minDim * 0.12f
        val coordTrunc = ellipsize(coordsText, valuePaint, maxTextW)
        val addrTrunc = addressLine?.let { ellipsize(it, valuePaint, maxTextW) }
        val extraTrunc = data.extraLine.takeIf { it.isNotBlank() }?.let { ellipsize(it, valuePaint, maxTextW) }
        // The location row is skipped when its truncated text equals the coordinates row, which
        // happens when the address was used as the coordinates.
        val lineCount = when {
            addrTrunc != null && addrTrunc != coordTrunc -> 3 // coords + địa chỉ + thời gian
            else -> 2 // coords + thời gian
        }
        val lineSp = minDim * 0.030f
        val displayLineCount = if (extraTrunc != null) lineCount + 1 else lineCount
        // For minDim 1080 with location and note rows, boxH is 43.2 + 4 × 32.4 + 10.8 = 183.6.
        val boxH = innerPad + displayLineCount * lineSp + minDim * 0.01f
        val boxX = if (atRight) w - margin - boxW else margin
        // The box hugs the top margin or, for bottom positions, ends at the bottom margin.
        val boxY = if (isTop) margin else (h - margin - boxH)

        // Background rounded rect
        val boxRect = RectF(boxX, boxY, boxX + boxW, boxY + boxH)
        val r = minDim * 0.015f
        canvas.drawRoundRect(boxRect, r, r, bgPaint)
        canvas.drawRoundRect(boxRect, r, r, borderPaint)

        // Orange left accent bar
        val accentW = minDim * 0.008f
        // The accent bar is drawn after the fill and border, using the same corner radius, so it
        // covers the box's left edge.
        canvas.drawRoundRect(
            RectF(boxX, boxY, boxX + accentW, boxY + boxH), r, r, accentPaint
        )

        // Content
        val padX = valuePaint.textSize
        // The header baseline sits one padding plus three quarters of the header line height below
        // the box top; each later row adds lineSp.
        var ty = boxY + padX + lineHeight(headerPaint) * 0.75f
        val contentX = boxX + padX + accentW

        canvas.drawText("KIỂM TRA CÔNG TRÌNH / PHOTOLAB.EXAMPLE", contentX, ty, headerPaint)
        ty += lineSp

        canvas.drawText("TỌA ĐỘ:", contentX, ty, labelPaint)
        // Each value column starts at a fixed offset from its label, so label and value lines stay
        // aligned whatever the label lengths.
        val valX = contentX + minDim * 0.110f
        canvas.drawText(coordTrunc, valX, ty, valuePaint)
        ty += lineSp

        if (addrTrunc != null && addrTrunc != coordTrunc) {
            canvas.drawText("VỊ TRÍ:", contentX, ty, labelPaint)
            canvas.drawText(addrTrunc, valX, ty, valuePaint)
            ty += lineSp
        }

        canvas.drawText("THỜI GIAN:", contentX, ty, labelPaint)
        canvas.drawText(timeLine, valX, ty, valuePaint)
        ty += lineSp

        if (extraTrunc != null) {
            canvas.drawText("GHI CHÚ:", contentX, ty, labelPaint)
            canvas.drawText(extraTrunc, valX, ty, valuePaint)
        }

        drawVerticalVerified(canvas, w, h, atRight)
    }

    /**
     * Draws two brand lines as a block. When atRight is true, each line is right-aligned to the
     * block's right edge.
     */
    private fun drawBrand(canvas: Canvas, w: Float, h: Float, isTop: Boolean = false, atRight: Boolean = true) {
        val minDim = minOf(w, h)
        val margin = minDim * 0.035f
        
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_BRAND
            textSize = minDim * 0.032f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(minDim * 0.006f, minDim * 0.002f, minDim * 0.002f, COLOR_SHADOW)
        }
        val subPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_SUBTLE
            textSize = minDim * 0.019f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(minDim * 0.006f, minDim * 0.002f, minDim * 0.002f, COLOR_SHADOW)
        }
        val line1 = "Staff Camera"
        val line2 = "BY PHOTOLAB.EXAMPLE"
        val line1W = paint.measureText(line1)
        val line2W = subPaint.measureText(line2)
        val blockW = maxOf(line1W, line2W)
        val x = if (atRight) w - margin - blockW else margin

        // At the bottom, the second line's baseline is the bottom margin and the first sits about
        // one sub-line height above it. At the top, the first baseline is one line height below
        // the margin.
        val y1 = if (isTop) margin + lineHeight(paint) else h - margin - lineHeight(subPaint) * 0.95f
        val y2 = if (isTop) y1 + lineHeight(subPaint) * 1.05f else h - margin
        
        val line1X = x + if (atRight) blockW - line1W else 0f
        val line2X = x + if (atRight) blockW - line2W else 0f
        canvas.drawText(line1, line1X, y1, paint)
        canvas.drawText(line2, line2X, y2, subPaint)
    }

    // Vertical "Staff Camera Verified" banner along the left or right edge, centred vertically.
    private fun drawVerticalVerified(canvas: Canvas, w: Float, h: Float, atLeft: Boolean = false) {
        // The text is rotated about the point (x, half the height) and shifted left by half its
        // width before drawing. Its centre therefore lies on that pivot, halfway down the edge.
        val minDim = minOf(w, h)
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT_SUBTLE
            // Set after color, because assigning color also replaces the alpha channel.
            alpha = 210
            textSize = minDim * 0.017f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(minDim * 0.005f, minDim * 0.002f, minDim * 0.002f, COLOR_SHADOW)
        }
        val x = if (atLeft) (minDim * 0.022f) else w - (minDim * 0.022f)
        val y = h * 0.50f

        canvas.save()
        if (atLeft) {
            // A 90° turn makes the text run top to bottom along the left edge; -90° makes it run
            // bottom to top along the right edge.
            canvas.rotate(90f, x, y)
        } else {
            canvas.rotate(-90f, x, y)
        }
        val text = "Staff Camera Verified"
        val textWidth = textPaint.measureText(text)
        canvas.drawText(text, x - textWidth / 2f, y, textPaint)
        // Restores the unrotated matrix so later draws on the same canvas are not turned.
        canvas.restore()
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it drops one character at a time from the
     * end until the prefix plus "..." fits, trims trailing spaces and appends "...". If not even
     * "..." fits, the result is just "...".
     */
    private fun ellipsize(text: String, paint: Paint, maxW: Float): String {
        if (paint.measureText(text) <= maxW) return text
        val ellipsis = "..."
        val ellipsisW = paint.measureText(ellipsis)
        var end = text.length
        while (end > 0 && paint.measureText(text, 0, end) + ellipsisW > maxW) {
            end--
        }
        return text.take(end).trimEnd() + ellipsis
    }

    /**
     * ascent is negative, so this is the full height from the top of the tallest glyph to the
     * bottom of the lowest.
     */
    private fun lineHeight(paint: TextPaint): Float =
        (paint.fontMetrics.descent - paint.fontMetrics.ascent)

    private fun formatVietnameseDate(raw: String): String {
        val cal = parseDate(raw) ?: return raw
        val day = cal.get(Calendar.DAY_OF_MONTH)
        val month = cal.get(Calendar.MONTH) + 1
        val year = cal.get(Calendar.YEAR)
        // Pads the day to two digits, leaves the month unpadded and writes the year as four digits
        // right after the comma. Locale.US keeps the digits Western.
        return String.format(Locale.US, "%02d Tháng %d,%04d", day, month, year)
    }

    private fun formatVietnameseWeekday(raw: String): String {
        val cal = parseDate(raw) ?: return ""
        // An unparsable date returns an empty string, and the callers then draw an empty weekday.
        return when (cal.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> "Thứ Hai"
            Calendar.TUESDAY -> "Thứ Ba"
            Calendar.WEDNESDAY -> "Thứ Tư"
            Calendar.THURSDAY -> "Thứ Năm"
            Calendar.FRIDAY -> "Thứ Sáu"
            Calendar.SATURDAY -> "Thứ Bảy"
            Calendar.SUNDAY -> "Chủ Nhật"
            else -> ""
        }
    }

    /**
     * Returns null when parsing fails, and the callers then fall back. SimpleDateFormat.parse
     * reads from the start of the string and ignores any text after the date, and in its default
     * lenient mode out-of-range fields roll over.
     */
    private fun parseDate(raw: String): Calendar? {
        return try {
            // A new formatter is made on each call, which avoids sharing a SimpleDateFormat
            // instance across calls.
            val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            val date = sdf.parse(raw) ?: return null
            Calendar.getInstance().apply { time = date }
        } catch (e: Exception) {
            null
        }
    }
}
