package com.callerix.gravitywell

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File

/** Draws the activity's window into a bitmap (captureToImage times out under Robolectric). */
fun windowBitmap(activity: Activity): Bitmap {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return bitmap
}

/** Writes the window as a PNG to [file] and returns it. */
fun writeWindowPng(activity: Activity, file: File): File {
    file.parentFile?.mkdirs()
    file.outputStream().use { windowBitmap(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
