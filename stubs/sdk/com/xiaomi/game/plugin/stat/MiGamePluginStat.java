/* Stand-in for the Xiaomi game SDK's statistics plug-in: only the init-environment check switch. */
package com.xiaomi.game.plugin.stat;

public class MiGamePluginStat {
    private static boolean checkInitEnv = true;

    public static void setCheckInitEnv(boolean check) {
        checkInitEnv = check;
    }
}
