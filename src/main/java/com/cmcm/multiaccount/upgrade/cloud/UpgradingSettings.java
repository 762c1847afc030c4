/*
 * Holds upgrade settings read from JSON: version codes and thresholds, update and notification
 * codes, an APK URL and one text bean per language. Each language has its own empty subclass of
 * UpgradeLanguageBaseBean, so all carry the same six strings, and each language field stays null
 * until set. Numeric fields start at -1 and the URL at an empty string, which the getters return
 * until a setter is called.
 */
package com.cmcm.multiaccount.upgrade.cloud;

/**
 * 升级版本使用的云控文件
 */

public class UpgradingSettings {
    /**
     * One field per language, each null until set, so callers must check for null before reading
     * that language's texts.
     */
    private EnglishUpgradeMsgBean english;
    private FrenchUpgradeMsgBean french;
    private KoreanUpgradeMsgBean korean;
    private SpanishUpgradeMsgBean spanish;
    private HindiUpgradeMsgBean hindi;
    private JapanUpgradeMsgBean japanese;
    private RussiaUpgradeMsgBean russian;
    private DanishUpgradeMsgBean danish;
    private CroatianUpgradeMsgBean croatian;
    private TraChineseUpgradeMsgBean traChinese;
    private ChineseUpgradeMsgBean chinese;
    private VietnamUpgradeMsgBean vietnam;
    private TurkeyUpgradeMsgBean turkey;
    private SlovakiaUpgradeMsgBean slovakia;

    public SlovakiaUpgradeMsgBean getSlovakia() {
        return slovakia;
    }

    public void setSlovakia(SlovakiaUpgradeMsgBean slovakia) {
        this.slovakia = slovakia;
    }

    public TurkeyUpgradeMsgBean getTurkey() {
        return turkey;
    }

    public void setTurkey(TurkeyUpgradeMsgBean turkey) {
        this.turkey = turkey;
    }

    public VietnamUpgradeMsgBean getVietnam() {
        return vietnam;
    }

    public void setVietnam(VietnamUpgradeMsgBean vietnam) {
        this.vietnam = vietnam;
    }

    public ChineseUpgradeMsgBean getChinese() {
        return chinese;
    }

    public void setChinese(ChineseUpgradeMsgBean chinese) {
        this.chinese = chinese;
    }

    public TraChineseUpgradeMsgBean getTraChinese() {
        return traChinese;
    }

    public void setTraChinese(TraChineseUpgradeMsgBean traChinese) {
        this.traChinese = traChinese;
    }

    public CroatianUpgradeMsgBean getCroatian() {
        return croatian;
    }

    public void setCroatian(CroatianUpgradeMsgBean croatian) {
        this.croatian = croatian;
    }

    public DanishUpgradeMsgBean getDanish() {
        return danish;
    }

    public void setDanish(DanishUpgradeMsgBean danish) {
        this.danish = danish;
    }

    public RussiaUpgradeMsgBean getRussian() {
        return russian;
    }

    public void setRussian(RussiaUpgradeMsgBean russian) {
        this.russian = russian;
    }

    public JapanUpgradeMsgBean getJapanese() {
        return japanese;
    }

    public void setJapanese(JapanUpgradeMsgBean japanese) {
        this.japanese = japanese;
    }

    public EnglishUpgradeMsgBean getEnglish() {
        return english;
    }

    public void setEnglish(EnglishUpgradeMsgBean english) {
        this.english = english;
    }


    public FrenchUpgradeMsgBean getFrench() {
        return french;
    }

    public void setFrench(FrenchUpgradeMsgBean french) {
        this.french = french;
    }


    public KoreanUpgradeMsgBean getKorean() {
        return korean;
    }

    public void setKorean(KoreanUpgradeMsgBean korean) {
        this.korean = korean;
    }


    public SpanishUpgradeMsgBean getSpanish() {
        return spanish;
    }

    public void setSpanish(SpanishUpgradeMsgBean spanish) {
        this.spanish = spanish;
    }


    public HindiUpgradeMsgBean getHindi() {
        return hindi;
    }

    public void setHindi(HindiUpgradeMsgBean hindi) {
        this.hindi = hindi;
    }

    /**
     * -1 in every numeric field means no value was set; a caller comparing a version code with
     * versionNewEnough or versionTooOld sees -1 when no setter was called.
     */
    private long verCode = -1;
    private long versionNewEnough = -1;
    private long versionTooOld = -1;
    private int autoUpdate = -1;
    /**
     * Kept as int codes rather than booleans, so -1 can mark an unset value.
     */
    private int notifyInterval = -1;
    private int isBnotifyWifiNeed = -1;
    /**
     * Empty rather than null by default, so an emptiness check covers the unset case unless
     * setApkUrl was given null.
     */
    private String apkUrl = "";

    /**
     * Adds nothing to the base bean; the distinct type only gives each language field its own
     * class.
     */
    public static class EnglishUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class FrenchUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class KoreanUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class SpanishUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class JapanUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class RussiaUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class DanishUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class CroatianUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class TraChineseUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class ChineseUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class VietnamUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class TurkeyUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class SlovakiaUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    public static class HindiUpgradeMsgBean extends UpgradeLanguageBaseBean {
    }

    /**
     * Texts for one language in two variants, A and B, of title, tip and button; each starts as an
     * empty string.
     */
    public static class UpgradeLanguageBaseBean {
        private String titleA = "";
        private String titleB = "";
        private String tipA = "";
        private String tipB = "";
        private String buttonA = "";
        private String buttonB = "";

        public String getTitleA() {
            return titleA;
        }

        public void setTitleA(String titleA) {
            this.titleA = titleA;
        }

        public String getTitleB() {
            return titleB;
        }

        public void setTitleB(String titleB) {
            this.titleB = titleB;
        }


        public String getTipA() {
            return tipA;
        }

        public void setTipA(String tipA) {
            this.tipA = tipA;
        }

        public String getTipB() {
            return tipB;
        }

        public void setTipB(String tipB) {
            this.tipB = tipB;
        }

        public String getButtonA() {
            return buttonA;
        }

        public void setButtonA(String buttonA) {
            this.buttonA = buttonA;
        }

        public String getButtonB() {
            return buttonB;
        }

        public void setButtonB(String buttonB) {
            this.buttonB = buttonB;
        }
    }


    /**
     * autoUpdate is returned as the stored int code; -1 when unset.
     */
    public int getAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(int autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    /**
     * Returns -1 if never set, so comparisons with a real version code must handle -1 on its own.
     */
    public long getVersionNewEnough() {
        return versionNewEnough;
    }

    public void setVersionNewEnough(long versionNewEnough) {
        this.versionNewEnough = versionNewEnough;
    }

    public long getVersionTooOld() {
        return versionTooOld;
    }

    public void setVersionTooOld(long versionTooOld) {
        this.versionTooOld = versionTooOld;
    }

    /**
     * Returned as stored, with no unit conversion; -1 when unset.
     */
    public int getNotifyInterval() {
        return notifyInterval;
    }

    public void setNotifyInterval(int notifyInterval) {
        this.notifyInterval = notifyInterval;
    }

    /**
     * isBnotifyWifiNeed is returned as the stored int code; -1 when unset.
     */
    public int getIsBnotifyWifiNeed() {
        return isBnotifyWifiNeed;
    }

    public void setIsBnotifyWifiNeed(int isBnotifyWifiNeed) {
        this.isBnotifyWifiNeed = isBnotifyWifiNeed;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    /**
     * Accepts null, which replaces the empty default.
     */
    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    /**
     * verCode is a long like the two version thresholds; -1 until setVerCode is called.
     */
    public long getVerCode() {
        return verCode;
    }

    public void setVerCode(long verCode) {
        this.verCode = verCode;
    }

}
