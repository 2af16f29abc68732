// Stand-in for the Kingdee Cosmic platform: pushes source bills to target bills by the conversion rule (botp/SOURCE-TARGET.json).
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;

import host.Convert;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        return Convert.push(args, false);
    }

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        return Convert.push(args, true);
    }
}
