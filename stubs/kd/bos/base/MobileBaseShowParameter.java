// Stand-in for the Kingdee Cosmic platform: opening a basedata record on mobile.
package kd.bos.base;

public class MobileBaseShowParameter extends BaseShowParameter {
}
