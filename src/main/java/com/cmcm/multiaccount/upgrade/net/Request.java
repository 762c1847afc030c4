/*
 * Mutable settings holder that HttpManager.buildRequest fills and passes to
 * HttpConnectorForApache. Defaults are GET and XML, and the method and content-type setters ignore
 * out-of-range values, keeping the previous one.
 */
package com.cmcm.multiaccount.upgrade.net;

import com.cmcm.support.util.HashUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 请求属性
 *
 */
public class Request {
    /**
     * 请求的URL
     */
    private String                    url;
    /**
     * 发送请求body
     */
    private String                    body;
    /**
     * GET或者POST
     */
    private int                       requestMethod       = RequestMethod.GET;
    /**
     * 合并数据内容的方法，取值0~2
     */
    private int                       contentType         = ContentType.XML;
    /**
     * 请求的HTTP头属性
     */
    private List<NameValuePair>       requestProperties;
    /**
     * 返回到服务器的内容时候是通过byte还是string的方法
     */
    private boolean                   needByte;
    /**
     * 是否开始/结束回调
     */
    private boolean                   isStartStateChange  = false;
    /**
     * 是否使用缓存
     */
    private boolean                   isUseCache          = false;

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {

        // The URL is stored after HashUtils.normalize, so getUrl can differ from the value passed
        // in.
        url = HashUtils.normalize(value);
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(int requestMethod) {
        // Relies on GET and POST bounding the valid codes; for example setRequestMethod(5) leaves
        // the current method unchanged.
        if (requestMethod >= RequestMethod.GET && requestMethod <= RequestMethod.POST) {
            this.requestMethod = requestMethod;
        }
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        if (contentType >= ContentType.XML && contentType <= ContentType.STREAM) {
            this.contentType = contentType;
        }

    }

    public List<NameValuePair> getRequestProperties() {
        return requestProperties;
    }

    /**
     * The list is kept by reference, so later changes to the caller's list show up here.
     */
    public void setRequestProperties(List<NameValuePair> requestProperties) {
        this.requestProperties = requestProperties;
    }

    /**
     * The list is created on first use even when the pair is then skipped for a null key or value.
     */
    public void addRequestProperty(String key, String value) {
        if (requestProperties == null) {
            requestProperties = new ArrayList<NameValuePair>();
        }
        if (key != null && value != null) {
            requestProperties.add(new BasicNameValuePair(key, value));
        }
    }

    public boolean isNeedByte() {
        return needByte;
    }

    public void setNeedByte(boolean needByte) {
        this.needByte = needByte;
    }

    public boolean getIsStartStateChange() {
        return isStartStateChange;
    }

    public void setIsStartStateChange(boolean value) {
        isStartStateChange = value;
    }

    public void setIsUseCache(boolean value) {
        isUseCache = value;
    }

    public boolean getIsUseCache() {
        return isUseCache;
    }

}
