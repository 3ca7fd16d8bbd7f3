/*
 * The thread pools of the evaluation system: each kind of background work runs on its own pool,
 * of the given name and size. The task service's pool has one thread, so the role assignments of
 * started tasks run one after another in start order.
 */
package kd.hrmp.bes.business.thread;

public enum BESUnifiedTaskTypeEnum {
    BES_EVALTASKDOMAINSERVICEIMPL_POOL("bes-evaltaskdomainservice", 1);

    private final String poolName;
    private final int poolSize;

    BESUnifiedTaskTypeEnum(String poolName, int poolSize) {
        this.poolName = poolName;
        this.poolSize = poolSize;
    }

    public String getPoolName() {
        return poolName;
    }

    public int getPoolSize() {
        return poolSize;
    }
}
