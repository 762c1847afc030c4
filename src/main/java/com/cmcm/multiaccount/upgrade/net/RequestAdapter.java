package com.cmcm.multiaccount.upgrade.net;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 接口请求的基本参数
 *
 */
public interface RequestAdapter {
    /**
     * 获取请求的URL，子类必须实现，一般都是需要传参的，所有这里需要自己手动拼接字符串，
     * 建议使用StringBuilder来进行拼接
     */
    String getUrl();

    /**
     * 获取请求方法是POST还是GET
     *
     * @return RequestMethod.POST or RequestMethod.GET
     */
    int getRequestMethod();

    /**
     * 合并数据内容的方法
     *
     * @return 0~2
     */
    int getContentType();

    /**
     * 请求的HTTP头属性
     */
    List<NameValuePair> getRequestProperties();

    /**
     * 返回到服务器的内容时候是通过byte还是string的方法
     */
    boolean isNeedByte();

    /**
     * 请求体容,非GET的时候需要
     */
    String getBody();

    /**
     * 获取该请求的超时时间
     */
    int getConnectTimeoutTime();

    /**
     * 获取该请求的读数据的超时时间
     */
    int getReadDataTimeoutTime();

    /**
     * 获取是否使用缓存
     */
    boolean getIsUseCache();

    /**
     * 判断是否汇报日志
     */
    boolean getIsReportData();


}
