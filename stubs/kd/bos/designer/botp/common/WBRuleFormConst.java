// Stand-in for the Kingdee Cosmic platform: the constants of the BOTP rule designer forms (none read by the project).
package kd.bos.designer.botp.common;

public interface WBRuleFormConst {
}
