// Stand-in for the Kingdee Cosmic platform: the scheduler's client. A dispatched job is kept in DISPATCHED and its task
// runs at once (a realtime job) in the current context; a task that fails or is not found is recorded, not thrown.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;

import host.Runner;

public class JobClient {
    /** The jobs dispatched in this run, each with how its task ended ("done" or the failure). */
    public static final List<Object[]> DISPATCHED = new ArrayList<>();

    public static String dispatch(JobInfo jobInfo) {
        String outcome = "done";
        try {
            ((AbstractTask) Runner.instantiate(jobInfo.getTaskClassname())).execute(RequestContext.get(), jobInfo.getParams());
        } catch (RuntimeException e) {
            outcome = "failed: " + e;
            System.err.println("job " + jobInfo.getName() + " " + outcome);
        }
        DISPATCHED.add(new Object[]{jobInfo, outcome});
        return jobInfo.getId();
    }
}
