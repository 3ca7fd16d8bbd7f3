/*
 * Stand-in for the platform's transaction handle: marks a rollback and closes the scope it opened.
 * The in-memory store has no transactions, so a rollback is only recorded (isRollback), and the
 * exception that caused it still reaches the caller.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final String name;
    private final boolean requiresNew;
    private boolean rollback;

    TXHandle(String name, boolean requiresNew) {
        this.name = name;
        this.requiresNew = requiresNew;
    }

    public String getName() {
        return name;
    }

    public boolean isRequiresNew() {
        return requiresNew;
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        TX.leave(this);
    }
}
