/* Stand-in for the Xiaomi game SDK's statistics plug-in: the init-environment check switch, which changes nothing here. */
package com.xiaomi.game.plugin.stat;

public class MiGamePluginStat {
    public static void setCheckInitEnv(boolean check) {
    }
}
