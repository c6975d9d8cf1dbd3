// Stand-in for Apache Cordova's preferences (the app sets none).
package org.apache.cordova;

public class CordovaPreferences {
}
