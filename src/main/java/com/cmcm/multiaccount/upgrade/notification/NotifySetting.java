/*
 * Holds the notification configuration that NotifySettingReader parses from JSON. It has four
 * groups: scalar timing limits, per-kind recommendation thresholds, per-language title and tip
 * text, and local-backup notices. For a recommendation kind, the threshold and interval live in a
 * New*Bean here, while its text lives in the NewMsg*Bean of the language bean that
 * MultilingualProcessor picks for the locale, so the two come from different objects. The two
 * nested interval getters return milliseconds computed from a stored hour count, while the
 * top-level scalars are returned unchanged.
 */
package com.cmcm.multiaccount.upgrade.notification;

public class NotifySetting {


    /**
     * Milliseconds in one hour (60 × 60 × 1000); NewBaseBean and BackupBaseBean multiply their
     * stored intervals by it.
     */
    private static final long ONE_HOUR_IN_MILLIS = 3600000L;
    /**
     * 上次打开KC后经过多久才能再显示全屏Notify
     */
    private long openKcInterval;
    /**
     * 每天每种类型的Notify最多显示次数
     */
    private int notifyTypeLimitPerDay;
    /**
     * 每种Notify的展现间隔
     */
    private long notifyTypeInterval;
    /**
     * 安装app多久后才显示五星弹窗
     */
    private long show5StarNotify;

    /**
     * Returned exactly as stored, with no hour-to-millisecond conversion, so its unit is whatever
     * the JSON supplies.
     */
    public long getOpenKcInterval() {
        return openKcInterval;
    }

    public void setOpenKcInterval(long openKcInterval) {
        this.openKcInterval = openKcInterval;
    }

    public int getNotifyTypeLimitPerDay() {
        return notifyTypeLimitPerDay;
    }

    public void setNotifyTypeLimitPerDay(int notifyTypeLimitPerDay) {
        this.notifyTypeLimitPerDay = notifyTypeLimitPerDay;
    }

    /**
     * Also returned raw, so it need not share a unit with the millisecond values from
     * NewBaseBean.getNotifyInterval().
     */
    public long getNotifyTypeInterval() {
        return notifyTypeInterval;
    }

    public void setNotifyTypeInterval(long notifyTypeInterval) {
        this.notifyTypeInterval = notifyTypeInterval;
    }

    public long getShow5StarNotify() {
        return show5StarNotify;
    }

    public void setShow5StarNotify(long show5StarNotify) {
        this.show5StarNotify = show5StarNotify;
    }


    /**
     * 新增加推荐配置
     */
    private NewImageBean newImage;
    /**
     * Each of these stays null until its setter runs, so the matching getter can return null when
     * the JSON lacks that kind.
     */
    private NewCameraVideoBean newCameraVideo;
    private NewLocalMusicBean newLocalMusic;
    private NewAppBean newApp;

    public NewImageBean getNewImage() {
        return newImage;
    }

    public void setNewImage(NewImageBean newImage) {
        this.newImage = newImage;
    }

    public NewCameraVideoBean getNewCameraVideo() {
        return newCameraVideo;
    }

    public void setNewCameraVideo(NewCameraVideoBean newCameraVideo) {
        this.newCameraVideo = newCameraVideo;
    }


    public NewLocalMusicBean getNewLocalMusic() {
        return newLocalMusic;
    }

    public void setNewLocalMusic(NewLocalMusicBean newLocalMusic) {
        this.newLocalMusic = newLocalMusic;
    }

    public NewAppBean getNewApp() {
        return newApp;
    }

    public void setNewApp(NewAppBean newApp) {
        this.newApp = newApp;
    }

    /**
     * 新增加推荐子类
     */
    public static class NewBaseBean {
        private int lowerLimit;
        /**
         * Stored in hours as given; only the getter converts.
         */
        private long notifyInterval;

        public int getLowerLimit() {
            return lowerLimit;
        }

        public void setLowerLimit(int lowerLimit) {
            this.lowerLimit = lowerLimit;
        }

        public long getNotifyInterval() {
            // Converts the stored hour count to milliseconds: a stored 24 gives 24 × 3,600,000 =
            // 86,400,000. Because the setter takes hours, copying a getter result back through the
            // setter multiplies it a second time. A stored value above Long.MAX_VALUE / 3,600,000
            // (about 2.56 × 10^12 hours) overflows.
            return notifyInterval * ONE_HOUR_IN_MILLIS;
        }

        public void setNotifyInterval(long notifyInterval) {
            this.notifyInterval = notifyInterval;
        }
    }

    /**
     * 新增加图片
     */
    public static class NewImageBean extends NewBaseBean {

    }


    /**
     * 新增加视频
     */
    public static class NewCameraVideoBean extends NewBaseBean {

    }


    /**
     * 到达最小值时，显示添加本地音乐的提示
     */
    public static class NewLocalMusicBean extends NewBaseBean {

    }


    /**
     * 新增加APP推荐
     */
    public static class NewAppBean extends NewBaseBean {

    }

    /**
     * 各种语言文案配置。
     */
    private EnglishMsgBean english;
    /**
     * NotifySetting has thirteen language fields and no Hindi one, so a Hindi locale gets the
     * English bean from the notification lookup.
     */
    private FrenchMsgBean french;
    private KoreanMsgBean korean;
    private JapaneseMsgBean japanese;
    private RussianMsgBean russian;
    private SpanishMsgBean spanish;
    private CroatianMsgBean croatian;
    private DanishMsgBean danish;
    private SlovakiaMsgBean slovakia;
    private TurkeyMsgBean turkey;
    private VietnamMsgBean vietnam;
    /**
     * traChinese is chosen for zh_TW and zh_HK, and chinese for zh_CN.
     */
    private TraChineseMsgBean traChinese;
    private ChineseMsgBean chinese;

    public EnglishMsgBean getEnglish() {
        return english;
    }

    public void setEnglish(EnglishMsgBean english) {
        this.english = english;
    }

    public FrenchMsgBean getFrench() {
        return french;
    }

    public void setFrench(FrenchMsgBean french) {
        this.french = french;
    }

    public KoreanMsgBean getKorean() {
        return korean;
    }

    public void setKorean(KoreanMsgBean korean) {
        this.korean = korean;
    }

    public JapaneseMsgBean getJapanese() {
        return japanese;
    }

    public void setJapanese(JapaneseMsgBean japanese) {
        this.japanese = japanese;
    }

    public RussianMsgBean getRussian() {
        return russian;
    }

    public void setRussian(RussianMsgBean russian) {
        this.russian = russian;
    }

    public SpanishMsgBean getSpanish() {
        return spanish;
    }

    public void setSpanish(SpanishMsgBean spanish) {
        this.spanish = spanish;
    }

    public CroatianMsgBean getCroatian() {
        return croatian;
    }

    public void setCroatian(CroatianMsgBean croatian) {
        this.croatian = croatian;
    }

    public DanishMsgBean getDanish() {
        return danish;
    }

    public void setDanish(DanishMsgBean danish) {
        this.danish = danish;
    }

    public SlovakiaMsgBean getSlovakia() {
        return slovakia;
    }

    public void setSlovakia(SlovakiaMsgBean slovakia) {
        this.slovakia = slovakia;
    }

    public TurkeyMsgBean getTurkey() {
        return turkey;
    }

    public void setTurkey(TurkeyMsgBean turkey) {
        this.turkey = turkey;
    }

    public VietnamMsgBean getVietnam() {
        return vietnam;
    }

    public void setVietnam(VietnamMsgBean vietnam) {
        this.vietnam = vietnam;
    }

    public TraChineseMsgBean getTraChinese() {
        return traChinese;
    }

    public void setTraChinese(TraChineseMsgBean traChinese) {
        this.traChinese = traChinese;
    }

    public ChineseMsgBean getChinese() {
        return chinese;
    }

    public void setChinese(ChineseMsgBean chinese) {
        this.chinese = chinese;
    }


    /**
     * 各种语言文案配置类
     */
    public static class EnglishMsgBean extends LanguageBaseBean {
    }

    /**
     * The language subclasses add no members; they only give each language field its own declared
     * type, and the locale lookup returns them all as LanguageBaseBean.
     */
    public static class FrenchMsgBean extends LanguageBaseBean {
    }

    public static class KoreanMsgBean extends LanguageBaseBean {

    }

    public static class JapaneseMsgBean extends LanguageBaseBean {


    }

    public static class RussianMsgBean extends LanguageBaseBean {

    }

    public static class SpanishMsgBean extends LanguageBaseBean {

    }

    public static class CroatianMsgBean extends LanguageBaseBean {

    }

    public static class DanishMsgBean extends LanguageBaseBean {


    }

    public static class SlovakiaMsgBean extends LanguageBaseBean {

    }

    public static class TurkeyMsgBean extends LanguageBaseBean {

    }

    public static class VietnamMsgBean extends LanguageBaseBean {

    }

    public static class TraChineseMsgBean extends LanguageBaseBean {

    }

    public static class ChineseMsgBean extends LanguageBaseBean {

    }

    /**
     * 本地备份部分的通知配置
     */
    private BackupImageBean backupImage;
    /**
     * Each backup kind keeps its title, tip and interval in one object, so it has a single text
     * rather than one per language.
     */
    private BackupVideoBean backupVideo;
    private BackupMusicBean backupMusic;

    public BackupImageBean getBackupImage() {
        return backupImage;
    }

    public void setBackupImage(BackupImageBean backupImage) {
        this.backupImage = backupImage;
    }

    public BackupVideoBean getBackupVideo() {
        return backupVideo;
    }

    public void setBackupVideo(BackupVideoBean backupVideo) {
        this.backupVideo = backupVideo;
    }

    public BackupMusicBean getBackupMusic() {
        return backupMusic;
    }

    public void setBackupMusic(BackupMusicBean backupMusic) {
        this.backupMusic = backupMusic;
    }


    /**
     *  没有备份图片展示
     */
    public static class BackupImageBean extends BackupBaseBean {

    }

    /**
     * Like the other Backup*Bean classes, it only adds a distinct type over BackupBaseBean.
     */
    public static class BackupVideoBean extends BackupBaseBean {


    }

    public static class BackupMusicBean extends BackupBaseBean {

    }

    /**
     * Unlike NewBaseBean, this has no count threshold, only the text and the interval.
     */
    public static class BackupBaseBean {

        private String title;//显示标题
        private String tip;//显示的tip
        private long notifyInterval;//通知展示间隔

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTip() {
            return tip;
        }

        public void setTip(String tip) {
            this.tip = tip;
        }


        public long getNotifyInterval() {
            // Uses the same hour-to-millisecond conversion as NewBaseBean: a stored 6 returns
            // 21,600,000.
            return notifyInterval * ONE_HOUR_IN_MILLIS;
        }

        public void setNotifyInterval(long notifyInterval) {
            this.notifyInterval = notifyInterval;
        }
    }

    /**
     * 各语言公用的字段lowerLimit，notifyInterval放在*NewBaseBean中，
     * 各个语言私有的字段title和tip放在LanguageBaseBean的NewMsg*Bean中
     */
    public static class LanguageBaseBean {


        /**
         * These field names repeat those of the enclosing class's threshold fields, so a key such
         * as newImage holds thresholds at the top level and title and tip text inside a language
         * block.
         */
        public NewMsgImageBean newImage;
        public NewMsgCameraVideoBean newCameraVideo;
        public NewMsgLocalMusicBean newLocalMusic;
        public NewMsgAppBean newApp;

        public NewMsgImageBean getNewMsgImage() {
            return newImage;
        }

        public void setNewMsgImage(NewMsgImageBean newImage) {
            this.newImage = newImage;
        }

        public NewMsgCameraVideoBean getNewMsgCameraVideo() {
            return newCameraVideo;
        }

        public void setNewMsgCameraVideo(NewMsgCameraVideoBean newCameraVideo) {
            this.newCameraVideo = newCameraVideo;
        }

        public NewMsgLocalMusicBean getNewMsgLocalMusic() {
            return newLocalMusic;
        }

        public void setNewMsgLocalMusic(NewMsgLocalMusicBean newLocalMusic) {
            this.newLocalMusic = newLocalMusic;
        }

        public NewMsgAppBean getNewMsgApp() {
            return newApp;
        }

        public void setNewMsgApp(NewMsgAppBean newApp) {
            this.newApp = newApp;
        }

        /**
         * Private base for the four public NewMsg*Bean types; each one holds only a title and tip
         * for one recommendation kind.
         */
        private static class NewMsgBaseBean {
            private String title;//显示标题
            private String tip;//显示的tip

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getTip() {
                return tip;
            }

            public void setTip(String tip) {
                this.tip = tip;
            }
        }

        /**
         * The four NewMsg*Bean subclasses add nothing and only give each recommendation kind's
         * text its own type.
         */
        public static class NewMsgImageBean extends NewMsgBaseBean {

        }

        public static class NewMsgCameraVideoBean extends NewMsgBaseBean {

        }

        public static class NewMsgLocalMusicBean extends NewMsgBaseBean {

        }

        public static class NewMsgAppBean extends NewMsgBaseBean {

        }


    }
}
