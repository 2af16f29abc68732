// Stand-in for the Kingdee Cosmic platform: base of convert (BOTP) plug-ins; the host's convert calls its events.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import com.alibaba.fastjson.JSONObject;
import host.Convert;

public abstract class AbstractConvertPlugIn {
    private BillEntityType srcMainType;
    private BillEntityType tgtMainType;

    public void initialize(BillEntityType srcMainType, BillEntityType tgtMainType) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }

    /** The conversion rule the host runs (botp/SOURCE-TARGET.json). */
    public JSONObject getRule() {
        return Convert.rule(srcMainType.getName(), tgtMainType.getName());
    }

    /** The kind of conversion: the host's conversions are pushes. */
    public String getOpType() {
        return "Push";
    }
}
