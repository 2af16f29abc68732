// Stand-in for the Kingdee Cosmic platform: a filter on the extension plug-ins of an extension point.
package kd.bos.extplugin;

public interface PluginFilter {
}
