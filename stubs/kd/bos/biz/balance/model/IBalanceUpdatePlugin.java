// Stand-in for the Kingdee Cosmic platform: a balance-update plug-in, called after a balance table was updated.
package kd.bos.biz.balance.model;

public interface IBalanceUpdatePlugin {
    default void afterUpdate(BalanceUpdateArgs args) {
    }
}
