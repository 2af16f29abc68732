// Stand-in for the Kingdee Cosmic platform: the conversion (BOTP) engine. A rule botp/SOURCE-TARGET.json, designed in the
// platform, maps target fields to source fields ("fields"), target entries to source entries ("entries": {"to": {"from": .., "fields": ..}})
// and names the convert plug-ins registered on it ("plugins"). One target bill is built per source bill, or per row of the
// source entry "splitBy" (then "fields" may read that row as "entry.field"). "values" sets fixed target values (e.g. the bill type).
package host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;

public final class Convert {
    private Convert() {
    }

    public static JSONObject rule(String source, String target) {
        JSONObject rule = Designed.read("/botp/" + source + "-" + target + ".json");
        if (rule == null) {
            throw new IllegalStateException("no conversion rule from " + source + " to " + target);
        }
        return rule;
    }

    /** The rule the push names by its id (botp/SOURCE-TARGET-RULEID.json), when one is designed; else the pair's rule. */
    public static JSONObject rule(String source, String target, String ruleId) {
        JSONObject byId = ruleId == null || ruleId.isEmpty() ? null : Designed.read("/botp/" + source + "-" + target + "-" + ruleId + ".json");
        return byId != null ? byId : rule(source, target);
    }

    public static ConvertOperationResult push(PushArgs args, boolean save) {
        List<DynamicObject> sources = new ArrayList<>();
        Set<Object> entryIds = new HashSet<>();
        ConvertOperationResult result = new ConvertOperationResult();
        result.setTargetBillFormId(args.getTargetEntityNumber());
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject source = Store.find(args.getSourceEntityNumber(), row.getPrimaryKeyValue());
            if (source == null) {
                result.getBillReports().add(new SourceBillReport(String.valueOf(row.getPrimaryKeyValue()), "source bill not found"));
                result.setSuccess(false);
            } else if (sources.stream().noneMatch(s -> s.getPkValue().equals(source.getPkValue()))) {
                sources.add(source);
            }
            if (row.getEntryPrimaryKeyValue() != null) {
                entryIds.add(Long.parseLong(row.getEntryPrimaryKeyValue().toString()));
            }
        }
        List<DynamicObject> targets = convert(args.getSourceEntityNumber(), args.getTargetEntityNumber(), args.getRuleId(), sources, entryIds, null);
        for (DynamicObject source : sources) {
            result.getBillReports().add(new SourceBillReport(source.getString("billno"), null));
        }
        if (save && !targets.isEmpty()) {
            Store.save(targets.toArray(new DynamicObject[0]));
        }
        for (DynamicObject t : targets) {
            result.getTargetBillIds().add(t.getPkValue());
            result.targets().add(t);
        }
        result.setMessage(result.isSuccess() ? "" : "some source bills were not pushed");
        return result;
    }

    /** Builds the target bills from the source bills, then runs the rule's plug-ins (and the extra one, if given) on them. */
    @SuppressWarnings("unchecked")
    public static List<DynamicObject> convert(String source, String target, List<DynamicObject> sources, Set<Object> entryIds,
                                              AbstractConvertPlugIn extra) {
        return convert(source, target, null, sources, entryIds, extra);
    }

    @SuppressWarnings("unchecked")
    public static List<DynamicObject> convert(String source, String target, String ruleId, List<DynamicObject> sources, Set<Object> entryIds,
                                              AbstractConvertPlugIn extra) {
        JSONObject rule = rule(source, target, ruleId);
        BillEntityType srcType = (BillEntityType) Store.type(source);
        BillEntityType tgtType = (BillEntityType) Store.type(target);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (Object name : rule.getJSONArray("plugins") == null ? new ArrayList<>() : rule.getJSONArray("plugins")) {
            plugins.add((AbstractConvertPlugIn) Runner.instantiate(name.toString()));
        }
        if (extra != null && plugins.stream().noneMatch(p -> p.getClass() == extra.getClass())) {
            plugins.add(extra);
        }
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
        for (AbstractConvertPlugIn p : plugins) {
            p.initialize(srcType, tgtType);
            p.afterBuildQueryParemeter(query);
        }
        List<DynamicObject> targets = new ArrayList<>();
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        String splitBy = rule.getString("splitBy");
        List<Object[]> units = new ArrayList<>();
        for (DynamicObject src : sources) {
            if (splitBy == null) {
                units.add(new Object[]{src, null});
            } else {
                for (DynamicObject row : src.getDynamicObjectCollection(splitBy)) {
                    if (entryIds.isEmpty() || entryIds.contains(((Number) row.getPkValue()).longValue())) {
                        units.add(new Object[]{src, Map.of(splitBy, row)});
                    }
                }
            }
        }
        for (Object[] unit : units) {
            DynamicObject src = (DynamicObject) unit[0];
            DynamicObject tgt = new DynamicObject(tgtType, Store.newId());
            if (tgt.containsProperty("billstatus")) {
                tgt.set("billstatus", "A");
            }
            map(rule.getJSONObject("fields"), src, (Map<String, DynamicObject>) unit[1], tgt);
            if (rule.getJSONObject("values") != null) {
                rule.getJSONObject("values").forEach(tgt::set);
            }
            JSONObject entries = rule.getJSONObject("entries");
            if (entries != null) {
                for (Map.Entry<String, Object> e : entries.entrySet()) {
                    JSONObject entryRule = (JSONObject) e.getValue();
                    DynamicObjectCollection rows = tgt.getDynamicObjectCollection(e.getKey());
                    for (DynamicObject srcRow : src.getDynamicObjectCollection(entryRule.getString("from"))) {
                        if (entryIds.isEmpty() || entryIds.contains(((Number) srcRow.getPkValue()).longValue())) {
                            map(entryRule.getJSONObject("fields"), srcRow, null, rows.addNew());
                        }
                    }
                }
            }
            targets.add(tgt);
            ExtendedDataEntity ext = new ExtendedDataEntity(tgt, targets.size() - 1);
            ext.setValue("ConvertSource", sourceRows(srcType, query.getSrcFields(), src, (Map<String, DynamicObject>) unit[1], entryIds));
            set.add(target, ext);
        }
        AfterConvertEventArgs after = new AfterConvertEventArgs(set);
        for (String f : query.getSrcFields()) {
            after.getFldProperties().put(f, new DynamicProperty(f.toLowerCase(), "object"));
        }
        // Only initialize, afterBuildQueryParemeter and afterConvert reach the plug-ins in this
        // stub, whereas the platform's conversion engine also raises its other convert events,
        // such as afterCreateTarget and afterFieldMapping, so plug-in code that overrides those
        // events is never run here.
        for (AbstractConvertPlugIn p : plugins) {
            p.afterConvert(after);
        }
        return targets;
    }

    private static void map(JSONObject fields, DynamicObject src, Map<String, DynamicObject> rows, DynamicObject tgt) {
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                tgt.set(f.getKey(), Store.resolve(src, f.getValue().toString(), rows).get(0));
            }
        }
    }

    /**
     * The source rows a target bill was built from, holding the source fields the plug-ins asked for (basedata as id):
     * the rows of the source entry those fields are on (the split row, or the selected rows), else the source bill.
     */
    private static List<DynamicObject> sourceRows(BillEntityType srcType, List<String> fields, DynamicObject src,
                                                  Map<String, DynamicObject> split, Set<Object> entryIds) {
        String entry = null;
        for (Map.Entry<String, kd.bos.entity.EntityType> e : srcType.getAllEntities().entrySet()) {
            if (!e.getKey().equals(srcType.getName()) && !fields.isEmpty() && e.getValue().getProperties().get(fields.get(0).toLowerCase()) != null) {
                entry = e.getKey();
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        if (entry == null) {
            rows.add(src);
        } else if (split != null && split.containsKey(entry)) {
            rows.add(split.get(entry));
        } else {
            for (DynamicObject row : src.getDynamicObjectCollection(entry)) {
                if (entryIds.isEmpty() || entryIds.contains(((Number) row.getPkValue()).longValue())) {
                    rows.add(row);
                }
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(srcType.getName());
        fields.forEach(f -> rowType.addProperty(new DynamicProperty(f.toLowerCase(), "object")));
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject r = new DynamicObject(rowType);
            for (String f : fields) {
                Object v = row.getDataEntityType().getProperties().get(f.toLowerCase()) != null ? row.get(f) : Store.resolve(src, f, null).get(0);
                r.set(f, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            result.add(r);
        }
        return result;
    }
}
