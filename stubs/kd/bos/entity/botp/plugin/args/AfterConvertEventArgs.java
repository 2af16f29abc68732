// Stand-in for the Kingdee Cosmic platform: the target bills a conversion built.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AfterConvertEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public AfterConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    private final Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();

    /** The properties of the source fields the conversion read (with those plug-ins added), to read a source row. */
    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
