package uk.telvovio

import android.content.Context

/** Tells the About page whether a newer version has been released. */
object UpdateCheck {
    fun available(context: Context): String? = null

    fun url(context: Context): String = ""
}
