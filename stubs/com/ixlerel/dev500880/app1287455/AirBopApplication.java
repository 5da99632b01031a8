// Stand-in for the push-service SDK's Application base class: an Application and nothing more.
package com.ixlerel.dev500880.app1287455;

import android.app.Application;

public class AirBopApplication extends Application {
}
