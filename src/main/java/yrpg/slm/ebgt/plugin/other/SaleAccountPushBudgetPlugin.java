/*
 * Dispatches one realtime scheduled job for each pair of administrative organization and sales
 * team in a given period. Each job runs the BudgetAccountPushTask class, receiving the
 * organization number, period id, sales team id and match-rule JSON as string parameters.
 * Organizations come from orgIds when that set is non-empty; otherwise every bos_adminorg whose
 * structure long number starts with the fixed prefix is used. Jobs are only handed to the
 * scheduler, and their outcome is neither awaited nor checked.
 */
package yrpg.slm.ebgt.plugin.other;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class SaleAccountPushBudgetPlugin {


    public static void saleaccountpush(DynamicObject period, Set<Long> orgIds, Set<Long> saleteamlist, String matchruleJson) {
        QFilter q = new QFilter("structure.longnumber", "like", "YRPG!CUORG%");
        // A non-empty orgIds replaces the prefix filter entirely instead of narrowing it. Null or
        // empty orgIds keep the prefix match.
        if (orgIds != null && !orgIds.isEmpty()) {
            q = new QFilter("id", "in", orgIds);
        }
        DynamicObject[] orginfos = BusinessDataServiceHelper.load("bos_adminorg", "number,structure.longnumber", new QFilter[]{q});
        // The time is read once, so every job dispatched by one call gets the same timestamp in
        // its number.
        Date now = TimeServiceHelper.now();
        String divideDay = System.getProperty("yrpg.exp.businesslistdivideday", "10");
        int divisor = Integer.parseInt(divideDay);
        for (DynamicObject orginfo : orginfos) {
            String orgnumber = orginfo.getString("number");
            // Jobs are dispatched per organization per team, so 2 organizations and 3 teams give 6
            // jobs. An empty team set dispatches none.
            for (Long saleteamid : saleteamlist) {
                saleaccountpushwork(orgnumber, period.getLong("id"), saleteamid, now, matchruleJson);
            }
        }
    }


    private static void saleaccountpushwork(String orgnumber, long periodid, long saleteamid, Date now, String matchruleJson) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("yrpg_ebgt");
        jobInfo.setJobType(JobType.REALTIME);
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        jobInfo.setName("费用汇总单推送预算指标汇总单_" + orgnumber);
        // The number ends in yyyyMMdd-HHmmss in the JVM's default time zone. Uniqueness of each
        // job comes from the random UUID id set below.
        jobInfo.setNumber("slm_ebgt_saleaccountpushwork_job" + sf.format(now));
        jobInfo.setTaskDefineId("141ea749459c");
        String id = UUID.randomUUID().toString();
        jobInfo.setId(id);
        jobInfo.setTaskClassname("yrpg.slm.ebgt.task.tasks.BudgetAccountPushTask");
        Map<String, Object> params = new HashMap<>();
        params.put("org", orgnumber);
        // The period and team ids are passed as strings, so the task receives text values rather
        // than longs.
        params.put("period", String.valueOf(periodid));
        params.put("saleteamid", String.valueOf(saleteamid));
        params.put("matchruleJson", matchruleJson);
        jobInfo.setParams(params);
        JobClient.dispatch(jobInfo);
    }

}
