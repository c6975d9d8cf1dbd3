// Stand-in for Apache Cordova's plugin registration: a service name and its plugin.
package org.apache.cordova;

public class PluginEntry {
    public final String service;
    public final CordovaPlugin plugin;

    public PluginEntry(String service, CordovaPlugin plugin) {
        this.service = service;
        this.plugin = plugin;
    }
}
