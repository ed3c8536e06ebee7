// Stand-in for the device camera and its code/text reader, which cannot exist here: a capture holds the
// text the settings name (the QR payload or a page's recognised text), or null when nothing is in view.
package com.example.camera

import java.io.File

object CameraCapture {
    fun capture(): String? {
        System.getProperty("estate.camera.capture")?.let { return it }
        val path = System.getProperty("estate.camera.file") ?: System.getenv("ESTATE_CAMERA_FILE") ?: return null
        return File(path).takeIf { it.isFile }?.readText()
    }
}
