// Stand-in for the Kingdee Cosmic platform: the settings of a local memory cache.
package kd.bos.cache;

public class CacheConfigInfo {
    private int maxItemSize;
    private int timeout;
    private boolean timeToLive;

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setTimeToLive(boolean timeToLive) {
        this.timeToLive = timeToLive;
    }
}
