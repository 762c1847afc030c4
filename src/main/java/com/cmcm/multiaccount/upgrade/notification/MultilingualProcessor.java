/*
 * Picks the localized text bean for the device's current locale from three configuration sources:
 * notification settings from NotifySettingReader, upgrade settings from UpgradeJsonParser and
 * popup settings from UpgradePopupJsonParser. One shared instance holds the application context
 * and these sources. The notification settings are captured once at construction, while the two
 * upgrade lookups fetch their source again on every call. Each lookup reads the language and
 * country of the current configuration locale. For Chinese, the country decides between
 * traditional text (TW, HK) and simplified text, and English is the usual fallback.
 */
package com.cmcm.multiaccount.upgrade.notification;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.cloud.NewVersionExplainBean;
import com.cmcm.multiaccount.upgrade.cloud.PopupUpgradeSettings;
import com.cmcm.multiaccount.upgrade.cloud.UpgradeJsonParser;
import com.cmcm.multiaccount.upgrade.cloud.UpgradePopupJsonParser;
import com.cmcm.multiaccount.upgrade.cloud.UpgradingSettings;
import com.cmcm.multiaccount.utils.SystemUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MultilingualProcessor {
    /**
     * The instance is created when the class is initialized, so the constructor's reads of the
     * three setting sources happen at that moment.
     */
    private static MultilingualProcessor multilingualProcessor = new MultilingualProcessor();
    private Context mContext;
    private NotifySetting mNotifySetting;
    private UpgradingSettings mUpgradingSetting;
    private PopupUpgradeSettings mPopupUpgradeSetting;

    public static MultilingualProcessor getInstance() {
        if (multilingualProcessor == null) {
            multilingualProcessor = new MultilingualProcessor();
        }
        return multilingualProcessor;
    }

    /**
     * The notification settings stored here are kept for the life of the instance, and
     * getMsgBeanBySystemLanguage keeps using them even if NotifySettingReader later loads its
     * cloud copy; the two upgrade fields are overwritten by their lookup methods on each call.
     */
    private MultilingualProcessor() {
        mContext = SystemUtils.getAppContext();
        mNotifySetting = NotifySettingReader.getInstance().getNotifySetting();
        mUpgradingSetting = UpgradeJsonParser.getInstance().getUpgradingSettings();
        mPopupUpgradeSetting = UpgradePopupJsonParser.getInstance().getUpgradPopupSettings();

    }

    /**
     * 根据配置文件里面的language配置与系统当前的语言配置情况拿到相应的语言的文案
     *
     * @return NotifySetting.LanguageBaseBean 文案对象
     */
    public NotifySetting.LanguageBaseBean getMsgBeanBySystemLanguage() {
        // Matches the language code against the eleven languages NotifySetting has fields for,
        // plus Chinese; there is no Hindi branch, so "hi" falls into the final English branch.
        // Example: ja_JP returns getJapanese(), de_DE returns getEnglish().
        Locale locale = mContext.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();

        // Returns null when there are no notification settings; a matched language whose bean is
        // absent also yields null, because this method has no English fallback for a null bean.
        if ((language != null) && (mNotifySetting != null) && (country != null)) {
            if (language.equals("en")) {
                return mNotifySetting.getEnglish();
            } else if (language.equals("es")) {
                return mNotifySetting.getSpanish();
            } else if (language.equals("ko")) {
                return mNotifySetting.getKorean();
            } else if (language.equals("fr")) {
                return mNotifySetting.getFrench();
            } else if (language.equals("ru")) {
                return mNotifySetting.getRussian();
            } else if (language.equals("ja")) {
                return mNotifySetting.getJapanese();
            } else if (language.equals("da")) {
                return mNotifySetting.getDanish();
            } else if (language.equals("hr")) {
                return mNotifySetting.getCroatian();
            } else if (language.equals("sk")) {
                return mNotifySetting.getSlovakia();
            } else if (language.equals("tr")) {
                return mNotifySetting.getTurkey();
            } else if (language.equals("vi")) {
                return mNotifySetting.getVietnam();
            } else if (language.equals("zh")) {
                // zh_TW and zh_HK get traditional text and zh_CN gets simplified text, while any
                // other Chinese locale, for example zh_SG, gets English.
                if ("TW".equals(country) || "HK".equals(country)) {//台湾/香港都是繁体
                    return mNotifySetting.getTraChinese();
                } else if ("CN".equals(country)) {
                    return mNotifySetting.getChinese();
                }
                return mNotifySetting.getEnglish();
            } else {
                return mNotifySetting.getEnglish();
            }
        }

        return null;
    }

    /**
     * 根据配置文件里面的language配置与系统当前的语言配置情况拿到相应的语言的文案 就是升级文案对象
     *
     * @return UpgradeLanguageBaseBean 文案对象
     */

    public UpgradingSettings.UpgradeLanguageBaseBean getUpgradeLanguageBeanBySystemLocale() {
        // Fetches the upgrade settings again on each call and replaces the field, instead of using
        // the copy taken in the constructor.
        mUpgradingSetting = UpgradeJsonParser.getInstance().getUpgradingSettings();
        Locale locale = mContext.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        UpgradingSettings.UpgradeLanguageBaseBean bean = null;

        if ((language != null) && (mUpgradingSetting != null) && (country != null)) {
            if (language.equals("en")) {
                bean = mUpgradingSetting.getEnglish();
            } else if (language.equals("es")) {
                bean = mUpgradingSetting.getSpanish();
            } else if (language.equals("ko")) {
                bean = mUpgradingSetting.getKorean();
            } else if (language.equals("fr")) {
                bean = mUpgradingSetting.getFrench();
            } else if (language.equals("ru")) {
                bean = mUpgradingSetting.getRussian();
            } else if (language.equals("ja")) {
                bean = mUpgradingSetting.getJapanese();
            } else if (language.equals("da")) {
                bean = mUpgradingSetting.getDanish();
            } else if (language.equals("hr")) {
                bean = mUpgradingSetting.getCroatian();
            } else if (language.equals("sk")) {
                bean = mUpgradingSetting.getSlovakia();
            } else if (language.equals("tr")) {
                bean = mUpgradingSetting.getTurkey();
            } else if (language.equals("vi")) {
                bean = mUpgradingSetting.getVietnam();
            } else if (language.equals("hi")) {
                bean = mUpgradingSetting.getHindi();
            } else if (language.equals("zh")) {
                if ("TW".equals(country) || "HK".equals(country)) {//台湾/香港都是繁体
                    bean = mUpgradingSetting.getTraChinese();
                } else if ("CN".equals(country)) {
                    bean = mUpgradingSetting.getChinese();
                }
            } else {
                bean = mUpgradingSetting.getEnglish();
            }
            // 如果没有对应的语言，则使用英文的
            if (bean == null) {
                // Example: zh_SG leaves bean null after the branches, so it gets English here; the
                // method returns null only when the settings are missing or have no English entry.
                bean = mUpgradingSetting.getEnglish();

            }
        }

        return bean;
    }


    /**
     * Unlike the two lookups above, this one searches a list whose entries carry their own
     * language tag, so the set of languages comes from the list contents.
     */
    public NewVersionExplainBean getNewVersionExplainBeanBySystemLocale() {
        mPopupUpgradeSetting = UpgradePopupJsonParser.getInstance().getUpgradPopupSettings();
        Locale locale = mContext.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // Chinese locales become the tags "tw" (TW, HK) or "cn" (any other country), so zh_SG
        // looks for the "cn" entry rather than going straight to English.
        if (language.equals("zh")) {
            if ("TW".equals(country) || "HK".equals(country)) {//台湾/香港都是繁体
                language = "tw";
            } else {
                language = "cn";
            }
        }
        NewVersionExplainBean bean = null;
        if ((language != null) && (mPopupUpgradeSetting != null) && (country != null)) {
            List<NewVersionExplainBean> newVersionExplainBeen = mPopupUpgradeSetting.getNewVersionExplain();
            if (newVersionExplainBeen != null) {
                // The loop remembers an "en" entry as the fallback but keeps going; the first
                // exact match replaces it and stops the loop. Example: for a de locale and entries
                // [fr, en, de] the result is the de entry, for ja it is the en entry, and with no
                // match and no en entry it is null.
                for (NewVersionExplainBean b : newVersionExplainBeen) {
                    // 如果没有对应的语言，则使用英文的
                    if (b.getLanguage().equals("en")) {
                        bean = b;
                    }
                    if (language.equals(b.getLanguage())) {
                        bean = b;
                        break;
                    }
                }
            }
        }
        return bean;

    }

}
