/*
 * Supplies fixed settings to the reporting library: names for its format file, control file, cache
 * directory and preferences, a maximum cache size of 2000, a trim count and batch size of 500
 * each, and minimum and maximum intervals of 300000 and 1800000 ms.
 */
package com.cmcm.common.statistics;

import com.cmcm.support.ReportConfigs;

class ConfigProvider implements ReportConfigs.Config {

    @Override
    public String getFormatFileName() {
        return "cm_agent_kfmt.dat";
    }

    @Override
    public String getControlFileName() {
        return "cm_agent_kctrl.dat";
    }

    @Override
    public String getCacheDir() {
        return "cm_agent_cache";
    }

    @Override
    public String getPrefName() {
        return "cm_agent_pref";
    }

    @Override
    public int getMaxCacheSize() {
        return 2000;
    }

    @Override
    public int getTrimCount() {
        return 500;
    }

    @Override
    public int getBatchSize() {
        return 500;
    }

    @Override
    public int getMinIntervalMs() {
        return 5 * 60 * 1000;
    }

    @Override
    public int getMaxIntervalMs() {
        return 30 * 60 * 1000;
    }
}
