/*
 * Loads administrative organizations and queues one realtime background job for each. Each job
 * carries the organization number, the period id and the match-rule JSON as parameters for the
 * task class. accountpush picks the organizations and loops over them, while accountpushwork
 * builds and dispatches a single job.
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

public class AccountPushPlugin{


    public static void accountpush(Date startdate,Date enddate,DynamicObject period, Set<Long> orgIds,String matchruleJson) {
        // By default, organizations are selected by a prefix match on the structure long number.
        QFilter q = new QFilter("structure.longnumber","like","YRPG!CUORG%");
        // A non-empty orgIds set replaces the prefix filter rather than narrowing it, so only the
        // listed ids are loaded.
        if(orgIds!= null && !orgIds.isEmpty() ){
            q =  new QFilter("id","in",orgIds);
        }

        DynamicObject[] orginfos = BusinessDataServiceHelper.load("bos_adminorg",
                "number,structure.longnumber",
                new QFilter[] { q });
        // 获取当前时间
        Date now = TimeServiceHelper.now();
        String divideDay = System.getProperty("yrpg.exp.businesslistdivideday", "10");
        int divide = Integer.parseInt(divideDay);


        // The period is read once per organization, so it must not be null when any organization
        // is found.
        for(DynamicObject orginfo : orginfos) {
            String orgnumber = orginfo.getString("number");

                accountpushwork(orgnumber, period.getLong("id"), now, matchruleJson);

        }
    }

    /**
     * Builds one immediate job for a single organization and hands it to the scheduler.
     */
    private static void accountpushwork(String orgnumber, long periodid, Date now,String matchruleJson) {
        //立即启动任务
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("yrpg_exp");
        jobInfo.setJobType(JobType.REALTIME);

        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        jobInfo.setName("费用核算单推送费用结算单_"+orgnumber);
        // The number comes from the shared "now" value, so all jobs queued by one accountpush call
        // get the same number; only the name and id differ between them.
        jobInfo.setNumber("slm_ebgt_accountpush_job"+sf.format(now));
        jobInfo.setTaskDefineId("141ea749069c");
        // Each job gets its own random UUID as its id.
        String id = UUID.randomUUID().toString();
        jobInfo.setId(id);
        jobInfo.setTaskClassname("yrpg.slm.ebgt.task.BudgetAccountPushTask");
        Map<String, Object> params = new HashMap<>();
        params.put("org", orgnumber);
        params.put("period", String.valueOf(periodid));
        params.put("matchruleJson",matchruleJson);
        jobInfo.setParams(params);

        JobClient.dispatch(jobInfo);

    }


}
