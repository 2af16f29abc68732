// Stand-in for the Kingdee Cosmic platform: base of list plug-ins; the list's toolbar clicks and operations reach them.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
}
