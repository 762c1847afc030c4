package com.cmcm.support;

import android.content.Context;

/**
 * Supplies the debug flag, app id, context and config a report session is built from.
 */
public interface ReportProvider {
    Boolean isDebug();

    String getAppId();

    Context getContext();

    ReportConfigs.Config getConfig();

}
