/*
 * Mutable holder for a request's outcome: the HTTP-level code, the body as text and as bytes, the
 * server's result code and description, and a parsed object. The code starts as Failed, so a
 * response nobody marks stays a failure.
 */
package com.cmcm.multiaccount.upgrade.net;

/**
 * 网络请求的回包：HTTP结果、回包数据、业务result字段和解析后的对象
 */
public class Response {

    /**
     * Outcome kinds with no values of their own; Succeed is the only success.
     */
    public enum ResponseCode {
        Succeed,
        BadRequest,
        UnAuthorized,
        Forbidden,
        NotFound,
        Conflict,
        InternalError,
        Failed,
        Timeout,
        NetworkError,
        ParamError,
        ParseError,
        GZipError,
        NeedReRequst,
        Canced,
    }

    /**
     * Failed until a setter says otherwise.
     */
    private ResponseCode responseCode = ResponseCode.Failed;
    private String data;
    private byte[] byteData;
    /**
     * 0 until setResultCode runs; the server's own result field, apart from responseCode.
     */
    private int resultCode;
    private String resultDesc;
    private Object obj;

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(ResponseCode responseCode) {
        this.responseCode = responseCode;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setByteData(byte[] byteData) {
        this.byteData = byteData;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }
}
