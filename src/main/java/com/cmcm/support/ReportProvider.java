package com.cmcm.support;

import android.content.Context;

/**
 * Supplies the enabled flag, app id, context and config a report session is built from.
 */
public interface ReportProvider {
    Boolean isEnabled();

    String getAppId();

    Context getContext();

    ReportConfigs.Config getConfig();

}
