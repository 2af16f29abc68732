// Stand-in for the Kingdee Cosmic platform: the client's side of a view, on which plug-ins call control methods.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
