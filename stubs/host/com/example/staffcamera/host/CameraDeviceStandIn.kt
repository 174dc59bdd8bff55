// STAND-IN for the phone's camera hardware under Robolectric (the host). It registers three
// cameras with Robolectric's camera service so that CameraX lists and opens them: a back camera with
// a flash and 8x digital zoom, a front camera, and a second back camera whose 2.2 mm lens is the
// ultra-wide one CameraManager looks for. Asked to, it also registers the phone's video and audio
// encoders, without which VideoCapture cannot bind; a front-camera video pipeline then needs OpenGL,
// which Robolectric lacks, so runs that flip the camera go without them. No frame ever comes out of
// the cameras; a photo's frame comes from ImageCaptureStandIn.
package com.example.staffcamera.host

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.StreamConfigurationMapBuilder

object CameraDeviceStandIn {
    // The internal format codes that the stream configuration map holds (BLOB, PRIVATE, YUV).
    private val formats = listOf(0x21, 0x22, 0x23)

    fun install(context: Context, withVideoEncoders: Boolean) {
        val cameras = shadowOf(context.getSystemService(CameraManager::class.java))
        cameras.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, flash = true, maxZoom = 8f, focalLength = 4.4f))
        cameras.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, flash = false, maxZoom = 4f, focalLength = 3.3f))
        cameras.addCamera("2", characteristics(CameraMetadata.LENS_FACING_BACK, flash = false, maxZoom = 4f, focalLength = 2.2f))
        if (!withVideoEncoders) return
        ShadowMediaCodecList.addCodec(encoder("c2.standin.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC))
        ShadowMediaCodecList.addCodec(encoder("c2.standin.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC))
    }

    private fun encoder(name: String, mime: String): MediaCodecInfo {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(true)
            .apply { if (mime.startsWith("video/")) setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)) }
            .build()
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setCapabilities(capabilities).build()
    }

    private fun characteristics(facing: Int, flash: Boolean, maxZoom: Float, focalLength: Float): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, if (facing == CameraMetadata.LENS_FACING_BACK) 90 else 270)
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        shadow.set(
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
        )
        val map = StreamConfigurationMapBuilder.newBuilder()
        // Only the back cameras offer the HD size that video is recorded in.
        val sizes = listOf(Size(320, 240), Size(640, 480)) + if (facing == CameraMetadata.LENS_FACING_BACK) listOf(Size(1280, 720)) else emptyList()
        formats.forEach { format -> sizes.forEach { map.addOutputSize(format, it) } }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom)
        shadow.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focalLength))
        return characteristics
    }
}
