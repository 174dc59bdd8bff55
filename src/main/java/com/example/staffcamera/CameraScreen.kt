/*
 * Builds the camera screen and keeps its state in step with the singletons it drives. Settings
 * start from built-in defaults and are then replaced by SettingsStore's saved values. Each edit
 * from SettingsPanel goes through change, which updates the state at once and saves in the
 * background. A one-second loop refreshes the clock texts and the recording state, and location
 * fixes fill the place texts. Every change to these texts or settings is pushed to CameraManager
 * as overlay state. The camera is rebound when the preview size, flash mode, save quality or
 * facing changes, and the on-screen shutter and the activity's shutter trigger both run the same
 * up-to-date capture lambda.
 */
package com.example.staffcamera

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.ImageCapture
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashAuto
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Tint of the secondary camera-screen icons, a grey that reads on the black bars. */
val iconMuted = Color(0xFFB8BEC6)

/**
 * Shown as the address until a fix has been geocoded, and again whenever the geocoder returns no
 * address for a fix.
 */
private const val PLACE_PENDING = "Đang lấy vị trí..."

/**
 * The camera screen: the live preview with the watermark preview over it, the photo, video, flash,
 * flip, zoom and focus controls, the place stamp, the settings panel, the gallery and About.
 */
@Composable
fun CameraScreen(hasLocation: Boolean, requestPermissions: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // These defaults only cover the first frames, because the LaunchedEffect below replaces them
    // with the saved values.
    var settings by remember {
        mutableStateOf(SettingsData(true, 0.18f, 0.85f, null, CaptureAspectRatio.default, ImageSaveQuality.default))
    }
    // Each change shows at once and is saved through its own SettingsStore setter.
    fun change(new: SettingsData, save: suspend () -> Unit) {
        settings = new
        scope.launch { save() }
    }
    // Runs once per entry into the composition. The saved ratio is applied to CameraManager here
    // because captureAspectRatio is not a key of the binding effect below, so nothing else would
    // carry it to the camera.
    LaunchedEffect(Unit) {
        val loaded = SettingsStore.loadSettings(context)
        settings = loaded
        CameraManager.setAspectRatio(loaded.captureAspectRatio, context, lifecycleOwner)
    }
    // A null uri means the picker was dismissed, and the current logo stays.
    val logoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // The persistable grant keeps the picked image readable after the app restarts. If the
            // call throws, the failure is dropped and the URI is saved anyway.
            runCatching {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            change(settings.copy(customLogoUriString = uri.toString())) {
                SettingsStore.setCustomLogoUriString(context, uri.toString())
            }
        }
    }
    // The clock texts start filled so the first frame already shows them, while the place texts
    // start at the pending text and an empty coordinates string.
    var timeText by remember { mutableStateOf(LocationHelper.getCurrentTime()) }
    var dateText by remember { mutableStateOf(LocationHelper.getCurrentDate()) }
    var address by remember { mutableStateOf(PLACE_PENDING) }
    var coordinates by remember { mutableStateOf("") }
    var recordingState by remember { mutableStateOf(CameraManager.getVideoRecordingState()) }
    var showGallery by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    // Assigning an equal string does not invalidate the state, so the overlay effect below reruns
    // about once a minute for the clock, not every second. The loop ends when the screen leaves
    // the composition.
    LaunchedEffect(Unit) {
        while (true) {
            timeText = LocationHelper.getCurrentTime()
            dateText = LocationHelper.getCurrentDate()
            // A recording can also end on its own (Finalize), so the controls follow the manager.
            recordingState = CameraManager.getVideoRecordingState()
            delay(1000)
        }
    }
    // Each fix overwrites both texts, so a fix without an address brings back PLACE_PENDING while
    // its coordinates are still shown.
    val startTracking = {
        LocationHelper.startTracking(context) { place, coords ->
            address = place ?: PLACE_PENDING
            coordinates = coords
        }
    }
    // Returning here skips everything below, so the camera state and effects leave the
    // composition. CameraManager.release runs through the DisposableEffect below, and the location
    // and shutter disposables run. Flash, zoom, focus and preview size start fresh when the
    // gallery closes.
    if (showGallery) {
        GalleryScreen(onBack = { showGallery = false })
        return
    }

    // Flash is not among the saved settings, so it starts at OFF each time this part enters the
    // composition.
    var flashMode by remember { mutableStateOf(FlashMode.OFF) }
    var isFront by remember { mutableStateOf(CameraManager.isFrontCamera) }
    var previewSize by remember { mutableStateOf(IntSize.Zero) }
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    // Until the first binding reports the camera's presets, only the 1x chip is shown.
    var zoomPresets by remember { mutableStateOf(listOf(1f)) }
    var zoomRatio by remember { mutableFloatStateOf(1f) }
    val focusPoint = remember { mutableStateOf<Offset?>(null) }
    val customLogoUri = settings.customLogoUriString?.let(Uri::parse)
    // The bitmap is reloaded only when the stored URI string changes, while customLogoUri itself
    // is parsed again on every recomposition.
    val logoBitmap = remember(settings.customLogoUriString) { CameraManager.loadLogoBitmap(context, customLogoUri) }

    // A change in any key cancels the running effect and starts delayedBindCamera again with the
    // new values.
    LaunchedEffect(previewSize, flashMode, settings.imageSaveQuality, isFront) {
        delayedBindCamera(
            context, lifecycleOwner, previewSize.width, previewSize.height,
            flashMode, settings.imageSaveQuality, isFront
        ) {
            imageCapture = it
            // After binding, the facing, zoom presets and zoom ratio are read back from
            // CameraManager, so the controls show what the camera actually got. Writing an isFront
            // equal to the current key does not restart this effect.
            isFront = CameraManager.isFrontCamera
            zoomPresets = CameraManager.getZoomPresets()
            zoomRatio = CameraManager.getCurrentZoomRatio()
        }
    }
    // Keyed on Unit, so this runs release only when this part leaves the composition, not on
    // recomposition.
    DisposableEffect(Unit) { onDispose { CameraManager.release() } }
    // Keyed on hasLocation, so tracking starts once permission is granted. The returned disposable
    // runs when hasLocation changes or this part leaves the composition. Without location, an
    // empty onDispose supplies the effect's required result.
    DisposableEffect(hasLocation) {
        if (!hasLocation) return@DisposableEffect onDispose { }
        startTracking()
        LocationTrackingDisposable(context)
    }
    // Keeps CameraManager's copy of the watermark inputs equal to what the preview shows. It is
    // keyed on the whole settings object, so any settings change repeats the push, including
    // changes the overlay does not use.
    LaunchedEffect(timeText, dateText, address, coordinates, settings, logoBitmap) {
        CameraManager.updateOverlayState(
            timeText, dateText, address, settings.extraLine, coordinates, settings.watermarkTemplate,
            settings.watermarkPosition, settings.useLogo, logoBitmap, settings.logoSize, settings.logoAlpha
        )
    }
    // rememberUpdatedState keeps one holder whose value is replaced on every recomposition.
    // Callers that captured shoot once therefore still capture with the current imageCapture,
    // texts and settings.
    val shoot = rememberUpdatedState {
        CameraManager.captureAndDraw(
            context, imageCapture, settings.useLogo, settings.logoSize, settings.logoAlpha, customLogoUri,
            address, timeText, dateText, settings.extraLine, coordinates, settings.watermarkTemplate,
            settings.watermarkPosition, settings.imageSaveQuality
        )
    }
    // Only a MainActivity context gets the trigger. Because it calls through shoot.value, it is
    // registered again only when the context changes, not when settings or texts do.
    DisposableEffect(context) {
        (context as? MainActivity)?.setShutterTrigger { shoot.value() }
        ShutterTriggerDisposable(context)
    }
    // A new tap changes the key and cancels the old timer, so the ring stays for 1.5 s after the
    // last tap.
    LaunchedEffect(focusPoint.value) {
        if (focusPoint.value != null) {
            delay(1500)
            focusPoint.value = null
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The new mode is applied to the current binding right away. As a key of the binding
            // effect, it also starts a rebind.
            IconButton(onClick = {
                flashMode = flashMode.next()
                CameraManager.applyFlashMode(flashMode)
            }) {
                val icon = when (flashMode) {
                    FlashMode.OFF -> Icons.Default.FlashOff
                    FlashMode.AUTO -> Icons.Default.FlashAuto
                    FlashMode.ON -> Icons.Default.FlashOn
                }
                Icon(icon, "Đèn flash", Modifier.size(20.dp), iconMuted)
            }
            // With permission, the button restarts tracking, which delivers the last known fix
            // again. Without permission, the caller's permission request runs.
            IconButton(
                onClick = { if (hasLocation) startTracking() else requestPermissions() },
                content = ComposableSingletons.locationIcon
            )
            IconButton(onClick = { showAbout = true }, content = ComposableSingletons.aboutIcon)
            IconButton(onClick = { showSettings = !showSettings }) {
                Icon(Icons.Default.Settings, "Cài đặt", Modifier.size(20.dp), iconMuted)
            }
        }
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // matchHeightConstraintsFirst fits the box to the available height first. For example,
            // in a 400 × 600 area at 16:9, previewRatio 9/16 gives a 337.5 × 600 box, which the
            // outer Box centres.
            Box(Modifier.fillMaxWidth().aspectRatio(settings.captureAspectRatio.previewRatio, matchHeightConstraintsFirst = true)) {
                AndroidView(
                    factory = { PreviewView(it).also(CameraManager::attachPreviewView) },
                    modifier = Modifier.fillMaxSize().onSizeChanged { previewSize = it }
                )
                // A transparent layer above the preview takes the gestures. The two pointerInput
                // blocks are keyed on Unit, so they are installed once and keep running.
                Box(
                    Modifier.fillMaxSize()
                        .pointerInput(Unit) {
                            // The manager applies the pinch change and returns the ratio it set,
                            // so the chip selection follows pinches.
                            detectZoomGestures {
                                zoomRatio = CameraManager.setZoomDelta(it)
                            }
                        }
                        .pointerInput(Unit) { detectFocusTap(focusPoint) }
                )
                // The ring is 64 dp, so offsetting it by half, 32 dp in pixels, centres it on the
                // tap point.
                focusPoint.value?.let { point ->
                    val half = with(LocalDensity.current) { 32.dp.toPx() }
                    Box(
                        Modifier.offset { IntOffset((point.x - half).toInt(), (point.y - half).toInt()) }
                            .size(64.dp).border(2.dp, Color(0xFFFFC338), CircleShape)
                            .semantics { contentDescription = "Điểm lấy nét" }
                    )
                }
                val position = settings.watermarkPosition
                // Top positions put the watermark at the top. Right positions move the vertical
                // tag to the start side, and left positions move it to the end side.
                val isTop = position == WatermarkPosition.TOP_LEFT || position == WatermarkPosition.TOP_RIGHT
                val isEnd = position == WatermarkPosition.TOP_RIGHT || position == WatermarkPosition.BOTTOM_RIGHT
                // The logo shows only when it is enabled and its image has loaded. It sits in a
                // top corner away from the watermark: TopEnd for TOP_LEFT and TopStart otherwise.
                if (settings.useLogo && logoBitmap != null) {
                    // The width is the shorter preview side times logoSize, capped at 0.18. For
                    // example, a 1080 × 1920 px preview with logoSize 0.12 gives 129.6 px, which
                    // is then converted to dp.
                    val logoWidth = with(LocalDensity.current) {
                        (minOf(previewSize.width, previewSize.height) * settings.logoSize.coerceAtMost(0.18f)).toDp()
                    }
                    Image(
                        logoBitmap.asImageBitmap(), "Logo",
                        Modifier.align(if (position == WatermarkPosition.TOP_LEFT) Alignment.TopEnd else Alignment.TopStart)
                            .padding(12.dp).width(logoWidth).alpha(settings.logoAlpha),
                        contentScale = ContentScale.FillWidth
                    )
                }
                // The watermark uses its compact form when the preview is narrower than 360 dp.
                WatermarkTag(
                    timeText, dateText, address, settings.extraLine, coordinates,
                    compact = previewSize.width < with(LocalDensity.current) { 360.dp.toPx() },
                    template = settings.watermarkTemplate,
                    position = position,
                    modifier = Modifier.align(if (isTop) Alignment.TopCenter else Alignment.BottomCenter).padding(12.dp)
                )
                VerticalVerifiedTag(Modifier.align(if (isEnd) Alignment.CenterStart else Alignment.CenterEnd))
            }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.Center) {
            // Whole ratios are labelled as "1x" or "2x", and others keep their decimals, as "0.5x"
            // or "2.5x". A chip counts as selected within 0.05 of the current ratio, so 1.03 after
            // a pinch still highlights 1x.
            zoomPresets.forEach { preset ->
                val label = if (preset % 1f == 0f) "${preset.toInt()}x" else "${preset}x"
                FilterChip(
                    selected = abs(preset - zoomRatio) < 0.05f,
                    onClick = {
                        CameraManager.setZoomRatio(preset, context, lifecycleOwner)
                        zoomRatio = preset
                    },
                    label = { Text(label) },
                    modifier = Modifier.padding(horizontal = 4.dp)
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = { showGallery = true }, content = ComposableSingletons.galleryIcon)
            // Exactly one of record, pause or resume shows, chosen by the state. After each action
            // the state is read back from CameraManager rather than assumed, and the one-second
            // loop also picks up changes made elsewhere.
            when (recordingState) {
                CameraManager.VideoRecordingState.IDLE -> IconButton(
                    onClick = {
                        CameraManager.startVideoRecording(context)
                        recordingState = CameraManager.getVideoRecordingState()
                    },
                    content = ComposableSingletons.recordIcon
                )
                CameraManager.VideoRecordingState.RECORDING -> IconButton(
                    onClick = {
                        CameraManager.pauseVideoRecording()
                        recordingState = CameraManager.getVideoRecordingState()
                    },
                    content = ComposableSingletons.pauseIcon
                )
                CameraManager.VideoRecordingState.PAUSED -> IconButton(
                    onClick = {
                        CameraManager.resumeVideoRecording()
                        recordingState = CameraManager.getVideoRecordingState()
                    },
                    content = ComposableSingletons.resumeIcon
                )
            }
            // The shutter button and the activity trigger call the same holder, so both capture
            // with identical inputs.
            Box(
                Modifier.size(72.dp).clip(CircleShape).background(Color.White)
                    .clickable(onClickLabel = "Chụp ảnh") { shoot.value() }
                    .semantics { contentDescription = "Chụp ảnh" }
            )
            // Stop appears only while a recording is running or paused, with a different icon for
            // each case.
            if (recordingState != CameraManager.VideoRecordingState.IDLE) {
                IconButton(
                    onClick = {
                        CameraManager.stopVideoRecording()
                        recordingState = CameraManager.getVideoRecordingState()
                    },
                    content = if (recordingState == CameraManager.VideoRecordingState.RECORDING) {
                        ComposableSingletons.stopRecordingIcon
                    } else {
                        ComposableSingletons.stopPausedRecordingIcon
                    }
                )
            }
            // toggleCameraFacing returns the new facing. The change in isFront keys the binding
            // effect, and the callback refreshes the zoom presets for the other lens.
            IconButton(
                onClick = {
                    isFront = CameraManager.toggleCameraFacing(context, lifecycleOwner) {
                        zoomPresets = CameraManager.getZoomPresets()
                    }
                },
                content = ComposableSingletons.flipCameraIcon
            )
        }
    }
    // The panel is emitted after the camera column and receives change itself, so its edits take
    // the same update-then-save path.
    if (showSettings) {
        SettingsPanel(
            settings,
            onChange = ::change,
            onAspectRatio = { CameraManager.setAspectRatio(it, context, lifecycleOwner) },
            onPickLogo = {
                logoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            onClose = { showSettings = false }
        )
    }
    // Tapping the dimmed backdrop closes About.
    if (showAbout) {
        Box(
            Modifier.fillMaxSize().background(Color(0x99000000)).clickable { showAbout = false },
            contentAlignment = Alignment.Center
        ) {
            Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFF12171E)) {
                Text(
                    stringResource(R.string.app_name),
                    Modifier.padding(horizontal = 32.dp, vertical = 24.dp),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Every control builds a copy of the current settings with one field changed and passes it to
 * onChange with the matching SettingsStore setter. The shown value and the stored one therefore
 * change together. Sliders and the text field call it on each step or keystroke, so each step
 * starts its own save.
 */
@Composable
private fun SettingsPanel(
    settings: SettingsData,
    onChange: (SettingsData, suspend () -> Unit) -> Unit,
    onAspectRatio: (CaptureAspectRatio) -> Unit,
    onPickLogo: () -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.7f).background(Color(0xF012171E))
                .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Cài đặt", Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold)
                TextButton(onClick = onClose) { Text("Xong") }
            }
            // Template chips read as the template's title and subtitle.
            Choices("Mẫu tem", WatermarkTemplate.entries, settings.watermarkTemplate, { "${it.title} · ${it.subtitle}" }) {
                onChange(settings.copy(watermarkTemplate = it)) { SettingsStore.setWatermarkTemplate(context, it) }
            }
            Choices("Vị trí tem", WatermarkPosition.entries, settings.watermarkPosition, { it.label }) {
                onChange(settings.copy(watermarkPosition = it)) { SettingsStore.setWatermarkPosition(context, it) }
            }
            // The clear icon sets an empty extra line through the same path as typing.
            OutlinedTextField(
                value = settings.extraLine,
                onValueChange = { line ->
                    onChange(settings.copy(extraLine = line)) { SettingsStore.setExtraLine(context, line) }
                },
                modifier = Modifier.fillMaxWidth(),
                label = ComposableSingletons.customLineLabel,
                trailingIcon = {
                    IconButton(
                        onClick = { onChange(settings.copy(extraLine = "")) { SettingsStore.setExtraLine(context, "") } },
                        content = ComposableSingletons.clearCustomLineIcon
                    )
                },
                singleLine = true
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Logo", Modifier.weight(1f), color = Color.White)
                Switch(
                    checked = settings.useLogo,
                    onCheckedChange = { on -> onChange(settings.copy(useLogo = on)) { SettingsStore.setUseLogo(context, on) } }
                )
            }
            Text("Kích thước logo", color = iconMuted)
            // This range tops out at 0.18, the same cap the preview applies to the logo width.
            Slider(
                value = settings.logoSize,
                onValueChange = { size -> onChange(settings.copy(logoSize = size)) { SettingsStore.setLogoSize(context, size) } },
                valueRange = 0.06f..0.18f
            )
            Text("Độ đậm logo", color = iconMuted)
            Slider(
                value = settings.logoAlpha,
                onValueChange = { alpha -> onChange(settings.copy(logoAlpha = alpha)) { SettingsStore.setLogoAlpha(context, alpha) } },
                valueRange = 0.2f..1f
            )
            TextButton(onClick = onPickLogo) { Text("Chọn logo riêng") }
            // The camera is rebound with the new ratio first, because the ratio is not a key of
            // the binding effect. The setting is then shown and saved.
            Choices("Tỉ lệ khung hình", CaptureAspectRatio.entries, settings.captureAspectRatio, { it.label }) {
                onAspectRatio(it)
                onChange(settings.copy(captureAspectRatio = it)) { SettingsStore.setCaptureAspectRatio(context, it) }
            }
            Choices("Chất lượng ảnh", ImageSaveQuality.entries, settings.imageSaveQuality, { "${it.label} · ${it.description}" }) {
                onChange(settings.copy(imageSaveQuality = it)) { SettingsStore.setImageSaveQuality(context, it) }
            }
        }
    }
}

/**
 * Marks the option equal to selected, and marks no chip if none is equal. FlowRow wraps the chips
 * onto more lines when they do not fit.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choices(title: String, options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    Text(title, color = iconMuted)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(label(option)) })
        }
    }
}
