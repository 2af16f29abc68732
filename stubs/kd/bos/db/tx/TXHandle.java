// Stand-in for the Kingdee Cosmic platform: an open transaction; it commits on close, unless marked to roll back.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private final String name;
    private final boolean outer;
    private boolean rollback;

    TXHandle(String name) {
        this.name = name;
        try {
            Connection c = DB.connection();
            outer = c.getAutoCommit();
            c.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getName() {
        return name;
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        // Nested handles share the outer transaction and close doing nothing, so their
        // markRollback is lost; the platform's requiresNew opens a transaction of its own.
        if (!outer) {
            return;
        }
        try {
            Connection c = DB.connection();
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
            c.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
