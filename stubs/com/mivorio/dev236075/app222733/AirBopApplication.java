/*
 * Stand-in for the push-message service's Application base class. The real service is not
 * part of this build; this class only lets MivorioApplication extend it and start.
 */
package com.mivorio.dev236075.app222733;

import android.app.Application;

public class AirBopApplication extends Application {
}
