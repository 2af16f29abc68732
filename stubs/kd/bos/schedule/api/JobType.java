// Stand-in for the Kingdee Cosmic platform: when a dispatched job runs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
