/*
 * Creates one AppContainer per process, lazily on first access to container.
 */
package com.callerix.gravitywell

import android.app.Application
import com.callerix.gravitywell.core.di.AppContainer

// Application-wide wiring.
class GravityWellApp : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
