// Stand-in for the Crashlytics kit, which isn't served: a kit that Fabric.with keeps.
package com.crashlytics.android;

public class Crashlytics {
}
