// Stand-in for the Kingdee Cosmic platform: marker interface of the SDK's plug-ins.
package kd.sdk.plugin;

public interface Plugin {
}
