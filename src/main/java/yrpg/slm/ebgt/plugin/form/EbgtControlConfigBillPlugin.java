/*
 * Hosts a match-rule configuration form by forwarding its lifecycle events to a
 * MatchRuleConfigEventHandler. The handler is created once on first use and shared by initialize,
 * click, closedCallBack and propertyChanged. Two write-back extension-control domains receive
 * getRuleIsv as a callback; it reports the isv of the write-back rule named by the form's "ruleid"
 * custom parameter. click passes each event first to the handler and then hands the clicked
 * control's key to the edit domain.
 */
package yrpg.slm.ebgt.plugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.extcontrol.domain.WBExtControlEditDomain;
import kd.bos.designer.botp.extcontrol.domain.WBExtControlLockDomain;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.botp.WriteBackRuleMetadata;
import kd.bos.metadata.botp.WriteBackRuleReader;
import kd.sdk.plugin.Plugin;

public class EbgtControlConfigBillPlugin extends AbstractBillPlugIn implements Plugin {

    /**
     * Built lazily by getEventHandler; read it through that method so it exists before use.
     */
    private MatchRuleConfigEventHandler eventHandler;
    private WriteBackRuleMetadata ruleMetadata;

    /**
     * The method reference binds this plugin, so the domain obtains the isv from getRuleIsv
     * instead of a fixed value.
     */
    private WBExtControlEditDomain extControlEditDomain = new WBExtControlEditDomain(this::getRuleIsv);
    private WBExtControlLockDomain extControlLockDomain = new WBExtControlLockDomain(this::getRuleIsv);

    @Override
    public void initialize() {
        super.initialize();
        MatchRuleConfigEventHandler eventHandler = getEventHandler();
        eventHandler.initialize();
    }

    private MatchRuleConfigEventHandler getEventHandler() {
        if (eventHandler == null) {
            eventHandler = new MatchRuleConfigEventHandler(getView(), this, extControlLockDomain);
        }
        return eventHandler;
    }


    /**
     * Returns the isv of ruleMetadata when that field is set. Otherwise it reads the rule named by
     * "ruleid" anew on each call and returns its isv, or an empty string when the parameter is
     * blank or no rule is loaded.
     */
    private String getRuleIsv(){
        if(ruleMetadata!=null){
            return ruleMetadata.getIsv();
        }
        String ruleId = (String)this.getView().getFormShowParameter().getCustomParam("ruleid") ;
        if(StringUtils.isNotBlank(ruleId)){
            WriteBackRuleReader reader = new WriteBackRuleReader();
            WriteBackRuleMetadata ruleMetadataTmp = reader.loadMeta(ruleId,false);
            if(ruleMetadataTmp!=null){
                return ruleMetadataTmp.getIsv();
            }

        }
        return "";
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        MatchRuleConfigEventHandler eventHandler = getEventHandler();
        eventHandler.click(evt);
        // The event source is cast to Control to read the key of the button that was clicked.
        Control source = (Control) evt.getSource();
        extControlEditDomain.clickExtControlButton(this,source.getKey());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        MatchRuleConfigEventHandler eventHandler = getEventHandler();
        eventHandler.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        MatchRuleConfigEventHandler eventHandler = getEventHandler();
        eventHandler.propertyChanged(e);
    }
}
