/*
 * Makes a new square bitmap and paints a circle onto it from the centred crop of the source; key()
 * names the result for Picasso's cache.
 */
package me.surrogate.app.helpers

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

import com.squareup.picasso.Transformation

/**
 * Picasso transformation cropping the image to a circle of its shorter side.
 */
class CircleTransform : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        // A 300×200 source gives size 200 and x offset 50, so the middle 200×200 is kept.
        val squared = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        // Picasso needs its input recycled when a different bitmap is returned; createBitmap may
        // hand back the source itself, so recycling is skipped then.
        if (squared != source) source.recycle()
        val bitmap = Bitmap.createBitmap(size, size, source.config ?: Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true
        val radius = size / 2f
        Canvas(bitmap).drawCircle(radius, radius, radius, paint)
        squared.recycle()
        return bitmap
    }

    override fun key(): String = "circle"
}
