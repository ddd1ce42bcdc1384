// Stand-in for the camera library's quirk of devices whose codec info reports sizes wrongly. No
// registry here serves that library; a caller adds an instance to QuirkManager.quirks.
package androidx.camera.video.internal.compat.quirk

/**
 * Empty, unlike the library's quirk, which checks device models before it loads.
 */
class MediaCodecInfoReportIncorrectInfoQuirk
