package uk.telvovio

import android.app.Activity

/** The starting screen. */
class MainActivity : Activity()
