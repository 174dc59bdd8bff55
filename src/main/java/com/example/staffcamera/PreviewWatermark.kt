/*
 * Draws the on-preview watermark overlay in one of three layouts and formats the date text those
 * layouts show. WatermarkTag applies a shared transparency and dispatches on the template to
 * StaffFullPreview, MinimalCompactPreview or ConstructionPreview. Each layout turns the position
 * into two flags: isTop for the top corners and isEnd for the right-hand corners. It anchors its
 * block to the matching corner. The string helpers sit in front of the layouts:
 * watermarkAddressText flattens an address to one line or null, and formatTagDate and
 * formatTagWeekday re-render a "dd/MM/yyyy" string through parseTagDate.
 */
package com.example.staffcamera

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Replaces only '\n' with a space, so "12 Main\nSt " becomes "12 Main St". Returns null for an
 * empty or all-whitespace address so callers can use ?: fallbacks and null checks to decide
 * whether to draw a line.
 */
fun watermarkAddressText(address: String): String? =
    address
        .replace('\n', ' ')
        .trim()
        .takeIf { it.isNotBlank() }

fun formatTagDate(raw: String): String {
    // On a parse failure the raw input is returned unchanged, so the tag still shows whatever text
    // it was given.
    val cal = parseTagDate(raw) ?: return raw
    val day = cal.get(Calendar.DAY_OF_MONTH)
    // Calendar.MONTH is zero-based, so a stored 2 prints as 3.
    val month = cal.get(Calendar.MONTH) + 1
    val year = cal.get(Calendar.YEAR)
    // Locale.US keeps the digits ASCII. The day is zero-padded to two digits, the month is
    // unpadded, and the year is padded to four digits, all spliced into a fixed pattern.
    return String.format(Locale.US, "%02d Tháng %d,%04d", day, month, year)
}

fun formatTagWeekday(raw: String): String {
    // Returns an empty string when the date can't be parsed, which leaves the weekday line blank
    // rather than failing.
    val cal = parseTagDate(raw) ?: return ""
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
 * Shared by both formatters. A null return means the input did not match "dd/MM/yyyy".
 */
private fun parseTagDate(raw: String): Calendar? {
    return try {
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state and is
        // not safe to share across threads. Its default lenient mode rolls an out-of-range day or
        // month into the next one instead of rejecting it.
        val format = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val date = format.parse(raw) ?: return null
        // Converts the parsed Date to a Calendar in the default time zone, so the day, month and
        // weekday fields come out in local time.
        Calendar.getInstance().apply { time = date }
    } catch (e: Exception) {
        // Any exception from parsing, including ParseException, becomes null, and the callers then
        // fall back.
        null
    }
}

@Composable
fun WatermarkTag(
    timeText: String,
    dateText: String,
    address: String,
    extraLine: String = "",
    coordinates: String = "",
    compact: Boolean,
    template: WatermarkTemplate = WatermarkTemplate.STAFF_FULL,
    position: WatermarkPosition = WatermarkPosition.BOTTOM_LEFT,
    modifier: Modifier = Modifier
) {
    // The 0.8 alpha applies to the whole tag, on top of the per-text alphas set inside each
    // layout.
    Box(modifier = modifier.fillMaxWidth().alpha(0.8f), contentAlignment = Alignment.TopStart) {
        when (template) {
            WatermarkTemplate.STAFF_FULL -> StaffFullPreview(timeText, dateText, address, extraLine, compact, position)
            WatermarkTemplate.MINIMAL_COMPACT -> MinimalCompactPreview(timeText, dateText, address, coordinates, extraLine, compact, position)
            WatermarkTemplate.CONSTRUCTION -> ConstructionPreview(timeText, dateText, address, coordinates, extraLine, compact, position)
        }
    }
}

@Composable
private fun StaffFullPreview(
    timeText: String,
    dateText: String,
    address: String,
    extraLine: String,
    compact: Boolean,
    position: WatermarkPosition
) {
    // In compact mode every text and spacing value is smaller, but the address stays at a fixed
    // 10.sp in both modes.
    val timeFontSize = if (compact) 30.sp else 38.sp
    val dateFontSize = if (compact) 13.sp else 16.sp
    val weekdayFontSize = if (compact) 14.sp else 17.sp
    val staffFontSize = if (compact) 14.sp else 18.sp
    val addressFontSize = 10.sp

    val lineHeight = if (compact) 36.dp else 44.dp
    val horizontalPadding = if (compact) 8.dp else 12.dp

    val addressText = watermarkAddressText(address)
    // BOTTOM_LEFT leaves both flags false and takes the else branches below, i.e. bottom-start.
    val isTop = position == WatermarkPosition.TOP_LEFT || position == WatermarkPosition.TOP_RIGHT
    val isEnd = position == WatermarkPosition.BOTTOM_RIGHT || position == WatermarkPosition.TOP_RIGHT

    val boxAlignment = when {
        isTop && isEnd -> Alignment.TopEnd
        isTop -> Alignment.TopStart
        isEnd -> Alignment.BottomEnd
        else -> Alignment.BottomStart
    }
    // Mirrors boxAlignment horizontally. The branding column goes to the opposite side on the same
    // top or bottom edge as the main block; for example, TOP_RIGHT puts the main block at TopEnd
    // and the branding at TopStart.
    val staffAlignment = when {
        isTop && isEnd -> Alignment.TopStart
        isTop -> Alignment.TopEnd
        isEnd -> Alignment.BottomStart
        else -> Alignment.BottomEnd
    }

    Box(modifier = Modifier.fillMaxWidth()) {
        // Caps the main block at 60% or 64% of the width, which leaves the other side of the row
        // for the branding column.
        val contentWidth = if (compact) 0.60f else 0.64f

        Column(
            modifier = Modifier
                .align(boxAlignment)
                .fillMaxWidth(contentWidth),
            horizontalAlignment = if (isEnd) Alignment.End else Alignment.Start
        ) {
            // In bottom positions the extra line and the address are stacked above the time row,
            // and in top positions they follow it (see below). Either way the time row stays
            // closest to the frame edge.
            if (!isTop && extraLine.isNotBlank()) {
                Text(
                    text = extraLine,
                    color = Color.White.copy(alpha = 0.95f),
                    fontSize = if (compact) 10.sp else 11.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(modifier = Modifier.height(2.dp))
            }
            // Skipped when watermarkAddressText returned null, so a blank address takes no space.
            if (!isTop && addressText != null) {
                Text(
                    text = addressText,
                    color = Color.White.copy(alpha = 0.88f),
                    fontSize = addressFontSize,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(modifier = Modifier.height(3.dp))
            }

            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = timeText,
                    color = Color.White,
                    fontSize = timeFontSize,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // A thin vertical divider between the time and the date column. Its height tracks
                // the time font size in both modes.
                Box(
                    modifier = Modifier
                        .padding(horizontal = horizontalPadding)
                        .width(3.dp)
                        .height(lineHeight)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color(0xFF2F80FF))
                )
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Shows the raw dateText when it doesn't parse as "dd/MM/yyyy".
                    Text(
                        text = formatTagDate(dateText),
                        color = Color.White,
                        fontSize = dateFontSize,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // Empty when the date can't be parsed, leaving only the spacer and an empty
                    // line.
                    Text(
                        text = formatTagWeekday(dateText),
                        color = Color.White.copy(alpha = 0.90f),
                        fontSize = weekdayFontSize,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
            // In top positions the spacer comes before the text, the reverse of the bottom branch,
            // so the gap always sits between the time row and the address.
            if (isTop && addressText != null) {
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    text = addressText,
                    color = Color.White.copy(alpha = 0.88f),
                    fontSize = addressFontSize,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            if (isTop && extraLine.isNotBlank()) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = extraLine,
                    color = Color.White.copy(alpha = 0.95f),
                    fontSize = if (compact) 10.sp else 11.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }

        // Its horizontal alignment is the opposite of the main column's, so the branding lines hug
        // the edge they are anchored to.
        Column(
            modifier = Modifier.align(staffAlignment),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (isEnd) Alignment.Start else Alignment.End
        ) {
            // The fixed width gives textAlign room to act. Without it the text would wrap its own
            // width and the Start/End choice would have no visible effect.
            Text(
                text = "Staff Camera",
                modifier = Modifier.width(if (compact) 112.dp else 156.dp),
                color = Color(0xFFFFC338),
                fontSize = staffFontSize,
                fontWeight = FontWeight.Bold,
                textAlign = if (isEnd) TextAlign.Start else TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = "BY SAMPLEDEV.EXAMPLE",
                modifier = Modifier.width(if (compact) 112.dp else 156.dp),
                color = Color.White.copy(alpha = 0.86f),
                fontSize = if (compact) 9.sp else 11.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = if (isEnd) TextAlign.Start else TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

@Composable
private fun MinimalCompactPreview(
    timeText: String,
    dateText: String,
    address: String,
    coordinates: String,
    extraLine: String,
    compact: Boolean,
    position: WatermarkPosition
) {
    // Same corner mapping as StaffFullPreview, but this layout has no separate branding column.
    val isTop = position == WatermarkPosition.TOP_LEFT || position == WatermarkPosition.TOP_RIGHT
    val isEnd = position == WatermarkPosition.BOTTOM_RIGHT || position == WatermarkPosition.TOP_RIGHT
    val boxAlignment = when {
        isTop && isEnd -> Alignment.TopEnd
        isTop -> Alignment.TopStart
        isEnd -> Alignment.BottomEnd
        else -> Alignment.BottomStart
    }
    // The address wins, and coordinates are used only when the address is blank. Blank coordinates
    // also leave this null.
    val addressText = watermarkAddressText(address) ?: coordinates.takeIf { it.isNotBlank() }
    // Joins the location and the extra line with " | ". With a blank address, coordinates "10.1,
    // 20.2" and extra "Note", it builds "10.1, 20.2 | Note". With only the extra line there is no
    // separator.
    val infoLine = buildString {
        if (!addressText.isNullOrBlank()) append(addressText)
        if (extraLine.isNotBlank()) {
            if (isNotEmpty()) append(" | ")
            append(extraLine)
        }
    }

    Box(modifier = Modifier.fillMaxWidth()) {
        // Uses up to 85% of the width, wider than the full layout, since this block holds only two
        // short lines.
        Column(
            modifier = Modifier.align(boxAlignment).fillMaxWidth(0.85f),
            horizontalAlignment = if (isEnd) Alignment.End else Alignment.Start
        ) {
            Row(
                horizontalArrangement = if (isEnd) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Time and date are printed as given, separated by two spaces, without going
                // through formatTagDate.
                Text(
                    text = "$timeText  $dateText",
                    color = Color.White,
                    fontSize = if (compact) 12.sp else 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "•",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 11.sp
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "BY SAMPLEDEV.EXAMPLE",
                    color = Color(0xFFFFC338),
                    fontSize = if (compact) 11.sp else 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Omitted, together with its spacer, when there is neither a location nor an extra
            // line.
            if (infoLine.isNotBlank()) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = infoLine,
                    color = Color(0xFFE8EAED),
                    fontSize = if (compact) 10.sp else 11.sp,
                    textAlign = if (isEnd) TextAlign.End else TextAlign.Start,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
private fun ConstructionPreview(
    timeText: String,
    dateText: String,
    address: String,
    coordinates: String,
    extraLine: String,
    compact: Boolean,
    position: WatermarkPosition
) {
    val isTop = position == WatermarkPosition.TOP_LEFT || position == WatermarkPosition.TOP_RIGHT
    val isEnd = position == WatermarkPosition.BOTTOM_RIGHT || position == WatermarkPosition.TOP_RIGHT
    val boxAlignment = when {
        isTop && isEnd -> Alignment.TopEnd
        isTop -> Alignment.TopStart
        isEnd -> Alignment.BottomEnd
        else -> Alignment.BottomStart
    }
    // The coordinate row prefers coordinates, then the flattened address, then a fixed GPS text,
    // so it never shows empty.
    val gpsCoord = coordinates.takeIf { it.isNotBlank() } ?: (watermarkAddressText(address) ?: "GPS: Đang lấy tín hiệu...")
    // Kept apart from gpsCoord so it can be compared with it. When the address has already moved
    // into the coordinate row, it is not repeated.
    val addressLine = watermarkAddressText(address)

    Box(modifier = Modifier.fillMaxWidth()) {
        // Unlike the other layouts, this one sits on a bordered, rounded background panel.
        // Clipping before background keeps the fill inside the rounded corners.
        Box(
            modifier = Modifier
                .align(boxAlignment)
                .fillMaxWidth(if (compact) 0.88f else 0.75f)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xBB12171E))
                .border(1.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(8.dp))
                .padding(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The bar is taller only under the same condition that adds the address row below,
                // so its height follows the number of rows shown for that case.
                Box(
                    modifier = Modifier
                        .width(3.5.dp)
                        .height(if (addressLine != null && addressLine != gpsCoord) 76.dp else 58.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color(0xFFFF9800))
                )
                Spacer(modifier = Modifier.width(8.dp))
                // weight(1f) gives the column whatever width is left after the bar and the spacer,
                // which bounds the rows so ellipsis can apply.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "KIỂM TRA CÔNG TRÌNH / SAMPLEDEV.EXAMPLE",
                        color = Color(0xFFFFC338),
                        fontSize = if (compact) 11.sp else 12.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.height(3.dp))
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "TỌA ĐỘ:",
                            color = Color(0xFF00E5FF),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = gpsCoord,
                            color = Color.White,
                            fontSize = 10.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    // The same condition as the bar height above. If one changes, the other should
                    // change with it.
                    if (addressLine != null && addressLine != gpsCoord) {
                        Spacer(modifier = Modifier.height(2.dp))
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "VỊ TRÍ:",
                                color = Color(0xFF00E5FF),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = addressLine,
                                color = Color.White,
                                fontSize = 10.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(2.dp))
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "THỜI GIAN:",
                            color = Color(0xFF00E5FF),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // Combines time, raw date and the weekday from formatTagWeekday. For an
                        // unparseable date the weekday part is empty.
                        Text(
                            text = "$timeText - $dateText (${formatTagWeekday(dateText)})",
                            color = Color.White,
                            fontSize = 10.sp,
                            maxLines = 1
                        )
                    }
                    // The note row is added only for a non-blank extra line, and it does not
                    // affect the bar height.
                    if (extraLine.isNotBlank()) {
                        Spacer(modifier = Modifier.height(2.dp))
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "GHI CHÚ:",
                                color = Color(0xFF00E5FF),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = extraLine,
                                color = Color.White,
                                fontSize = 10.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun VerticalVerifiedTag(modifier: Modifier = Modifier) {
    // A narrow 24dp by 172dp slot for text that runs along a side edge.
    Box(
        modifier = modifier.width(24.dp).height(172.dp),
        contentAlignment = Alignment.Center
    ) {
        // requiredWidth lets the text lay out at 172dp even though its parent is only 24dp wide,
        // so it stays on one line. rotate(-90f) affects only drawing, turning the centred line to
        // read bottom-to-top inside the slot's 172dp height.
        Text(
            text = "Staff Camera Verified",
            modifier = Modifier
                .requiredWidth(172.dp)
                .rotate(-90f),
            color = Color.White.copy(alpha = 0.82f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Visible,
            maxLines = 1
        )
    }
}
