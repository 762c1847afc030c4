/*
 * Base class for one-shot HTTP requests. A subclass supplies the URL, body, headers and other
 * settings through the RequestAdapter methods and turns each reply into an object in handleData.
 * send() runs the work on a ThreadManager pool through MoreAsyncTask, while sendSyn() runs
 * doInBackground directly on the calling thread. doInBackground builds a Request, sends it with
 * HttpConnectorForApache, reads the JSON "result" field for the listed HTTP codes and stores
 * handleData's return value in the Response. In async mode, onPostExecute or onCancelled then
 * report the finish state and the result to the listener, and the mSent flag refuses a second send
 * on the same instance.
 */
package com.cmcm.multiaccount.upgrade.net;

import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.support.util.HashUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有网络请求的基类
 *
 */
public abstract class HttpManager extends MoreAsyncTask<Void, Void, Response> implements RequestAdapter {
    /**
     * 30 * 1000 ms is 30 seconds; subclasses can return these from getConnectTimeoutTime and
     * getReadDataTimeoutTime, which this abstract class leaves to them.
     */
    protected static final int ConntectTimeOut = 30 * 1000; //默认的连接超时时长
    protected static final int ReadDataTimeOut = 30 * 1000; //默认的读取超时时长


    protected static final String TAG = "HttpManager";
    /**
     * 是否提交过，如果已经提交过则不允许再次提交
     */
    protected boolean                 mSent;
    /**
     * 用来表识一个请求的，不管是同步还是异步,用户传过来
     */
    protected int                     mSequenceId;
    /**
     * 请求附带的数据，用户传过来，可以通过在这里塞对象区分请求
     */
    protected Map<String, Object> mSendData;
    /**
     * Stays null after sendSyn, so every callback helper below checks it before use.
     */
    private HttpNetListener    mDataListener;
    /**
     * Gates the start, progress and finish callbacks, and is also copied into the Request by
     * buildRequest.
     */
    private boolean            mIsStartStateChange = false;

    /**
     * 是否为同步的方式发送
     */
    private boolean mSynSend = false;

    public HttpManager() {
    }

    /**
     * The sequence id set here is overwritten by whichever of send or sendSyn runs.
     */
    public HttpManager(int squenceId) {
        mSequenceId = squenceId;
        mSynSend = false;
    }


    /**
     * 异步发送数据请求
     */
    public void send(
            HttpNetListener listener, boolean startStateChange,
            int sequenceId, HashMap<String, Object> sendData) {
        // The mode flag is set before the one-shot check because cancel() and onCancelled() read
        // it to tell async from sync.
        mSynSend = false;
        if (mSent) {
            throw new IllegalStateException("Cannot be sent: the send() method has already been executed (send() method can be executed only once)");
        }
        mDataListener = listener;
        mIsStartStateChange = startStateChange;
        mSequenceId = sequenceId;
        mSendData = sendData;
        mSent = true;
        // Exceptions from execute are only logged, for example the RejectedExecutionException the
        // bounded business pool throws when full, and in that case the listener receives no
        // callback.
        try {
            // contentType为2时走picture线程池，其余走业务线程池
            if(ContentType.STREAM != getContentType()) {
                // The default getContentType() returns ContentType.JSON (1), so unless a
                // subclass returns 2 the business pool is used.
                this.execute(0);
            }
            else {
                // Index 1 selects ThreadManager.executePicture, the pool with an unbounded queue.
                this.execute(1);
            }


        } catch (Exception e) {
            LogUtils.LOGD(TAG, "httpmanager execute()" + e.getMessage());
        }

    }

    /**
     * 同步发送请求
     *
     * @param startStateChange 是否发送start和finish这2个回调
     */
    public Response sendSyn(boolean startStateChange, int sequenceId, HashMap<String, Object> sendData) {
        // The listener is forced to null, so startStateChange only reaches the Request through
        // buildRequest and no listener callback fires.
        mSynSend = true;
        if (mSent) {
            throw new IllegalStateException("Cannot be sent: the send() method has already been executed (send() method can be executed only once)");
        }
        mDataListener = null;
        mIsStartStateChange = startStateChange;
        mSequenceId = sequenceId;
        mSendData = sendData;
        mSent = true;
        // Calls doInBackground on the caller's thread and skips MoreAsyncTask's executor, so
        // onPostExecute never runs; the caller gets the Response with handleData's object already
        // set.
        return doInBackground(new Void[0]);
    }




    /**
     * A sync request has no future to cancel, so this just returns true. An async request uses
     * cancel(false), which does not interrupt a running thread: doInBackground completes, then
     * MoreAsyncTask.finish sees isCancelled and calls onCancelled instead of onPostExecute.
     */
    public boolean cancel() {
        if (mSynSend) {
            return true;
        }
        else {
            return super.cancel(false);
        }
    }

    @Override
    public String getUrl() {
        // Empty by default; subclasses override this with the real endpoint.
        return "";
    }

    @Override
    public int getRequestMethod() {
        return RequestMethod.POST;
    }

    @Override
    public int getContentType() {
        // Returns ContentType.JSON (1), which parserResult requires before it reads the
        // "result" field.
        return ContentType.JSON;
    }

    /**
     * Builds a new list on each call with the two default headers; subclasses can override this to
     * add or replace headers.
     */
    @Override
    public List<NameValuePair> getRequestProperties() {
        List<NameValuePair> mNameValuePairList = new ArrayList<NameValuePair>();
        mNameValuePairList.add(new BasicNameValuePair("Accept-Character", "utf-8"));
        mNameValuePairList.add(new BasicNameValuePair("Accept", "*/*"));
        return mNameValuePairList;
    }

    @Override
    public boolean isNeedByte() {
        // While this is false, parserResult may read the JSON "result" field.
        return false;
    }

    /**
     * 结果回调处理
     *
     * @param response
     */
    protected void callback(Response response) {
        // A null response or a missing listener, as in sync mode, means nothing is delivered.
        if (mDataListener != null
                && response != null) {
            mDataListener.onResult(mSequenceId, response);
        }
    }

    /**
     * Sends STATE_START with both counts at 0, only when a listener is set and start/finish
     * reporting was requested.
     */
    private void requestSart() {
        if (mDataListener != null && mIsStartStateChange) {
            mDataListener.onStateChange(HttpNetListener.STATE_START, mSequenceId, 0, 0);
        }
    }

    /**
     * 上传/下载进度回调
     *
     * @param state
     */
    public void requestDataStateChange(int state, long currentCount, long totalCount) {
        if (mDataListener != null && mIsStartStateChange) {
            if (state == 0) {
                mDataListener.onStateChange(HttpNetListener.STATE_SEND_IN_PROGRESS, mSequenceId, currentCount, totalCount);
            }
            else {
                mDataListener.onStateChange(HttpNetListener.STATE_RECV_IN_PROGRESS, mSequenceId, currentCount, totalCount);
            }
        }
    }

    private void requestFinish() {
        if (mDataListener != null && mIsStartStateChange) {
            mDataListener.onStateChange(HttpNetListener.STATE_FINISH, mSequenceId, 0, 0);
        }
    }

    /**
     * The start callback fires first. For the listed HTTP codes the JSON result is parsed before
     * handleData runs; for any other code, such as a timeout or a code not in the list, handleData
     * runs with false and no parsing.
     */
    @Override
    protected Response doInBackground(Void... voids) {
        requestSart();
        Response response = null;
        Request request = buildRequest();
        LogUtils.LOGD(TAG, "[HttpManager] doInBackground >>>>> request=" + request.getUrl());
        response = HttpConnectorForApache.sendHttpRequest(request, this);
        LogUtils.LOGD(TAG, "[HttpManager] doInBackground >>>>> response=" + response.getData());
        if (response.getResponseCode() == Response.ResponseCode.Succeed
                || response.getResponseCode() == Response.ResponseCode.BadRequest
                || response.getResponseCode() == Response.ResponseCode.UnAuthorized
                || response.getResponseCode() == Response.ResponseCode.Forbidden
                || response.getResponseCode() == Response.ResponseCode.NotFound
                || response.getResponseCode() == Response.ResponseCode.Conflict
                || response.getResponseCode() == Response.ResponseCode.InternalError) {
            parserResult(response);  //解析回包之后的值
            LogUtils.LOGD(TAG, "[HttpManager] doInBackground => " + "response.result code["
                    + response.getResultCode() + "]"
                    + " result desc[" + response.getResultDesc() + "]");
            // This is checked after parserResult, which can turn Succeed into ParseError. So a 200
            // reply whose result.code is nonzero reaches handleData with responseOK false.
            if (response.getResponseCode() == Response.ResponseCode.Succeed) {
                LogUtils.LOGE(TAG, "doInBackground start handledata!");
                Object obj = handleData(response, true);
                response.setObj(obj);
            }
            else {
                LogUtils.LOGE(TAG, "reponse code is not 200!");
                Object obj = handleData(response, false);
                response.setObj(obj);
            }
        }
        else {
            LogUtils.LOGE(TAG, "reponse code is not 200!");
            Object obj = handleData(response, false);
            response.setObj(obj);
        }
        if (getIsReportData()) {

        }
        return response;
    }

    /**
     * Runs after {@link #doInBackground}.
     *
     * @param response
     */
    @Override
    protected void onPostExecute(Response response) {
        // MoreAsyncTask.finish calls this on the worker thread, so the finish state and then the
        // result reach the listener from that pool thread.
        super.onPostExecute(response);
        requestFinish();
        callback(response);
    }

    @Override
    protected void onCancelled() {
        // If the task is cancelled before it starts, MoreAsyncTask's FutureTask.done can reach
        // this on the thread that called cancel.
        super.onCancelled();

        if (!mSynSend) {
            requestFinish();
            // A new Response with only the Canced code is delivered, so any result doInBackground
            // produced is not passed on.
            Response response = new Response();
            response.setResponseCode(Response.ResponseCode.Canced);
            callback(response);
        }
    }

    protected int getSequenceId() {
        return mSequenceId;
    }

    protected Map<String, Object> getSendData() {
        return mSendData;
    }

    /**
     * 获取监听
     *
     * @return
     */
    protected HttpNetListener getHttpDataListener() {
        return mDataListener;
    }

    /**
     * Each setting comes from an overridable RequestAdapter method. Request silently ignores an
     * out-of-range method or content type and normalizes the URL, and getBody and getIsUseCache
     * must come from the subclass.
     */
    private Request buildRequest() {
        Request request = new Request();
        request.setUrl(getUrl());
        LogUtils.LOGD(TAG, "buildRequest geturl:" + request.getUrl());
        request.setBody(getBody());
        request.setRequestMethod(getRequestMethod());
        request.setContentType(getContentType());
        request.setRequestProperties(getRequestProperties());
        request.setNeedByte(isNeedByte());
        request.setIsStartStateChange(mIsStartStateChange);
        request.setIsUseCache(getIsUseCache());


        return request;
    }

    /**
     * 解析回包中的result字段
     *
     * @param response
     */
    private void parserResult(Response response) {
        String jsonStr = response.getData();
        if (!HashUtils.isEmpty(jsonStr) && getContentType() == ContentType.JSON && !isNeedByte()) {
            try {
                JSONObject mJsonObject = new JSONObject(jsonStr);
                if (mJsonObject.has("result")) {
                    JSONObject resultJsonObject = mJsonObject.getJSONObject("result");
                    int resultCode = resultJsonObject.getInt("code");
                    String resultDesc = resultJsonObject.getString("msg");
                    response.setResultCode(resultCode);
                    response.setResultDesc(resultDesc);
                    if(0!=resultCode){
                        response.setResponseCode(Response.ResponseCode.ParseError);
                    }
                }
            } catch (JSONException e) {
                LogUtils.LOGE(TAG, e.getMessage() + "json is:" + response.getData());
                response.setResponseCode(Response.ResponseCode.ParseError);
            }catch (java.lang.Error error){
                response.setResponseCode(Response.ResponseCode.ParseError);
            }
        }
    }


    /**
     * 子类必须实现，用来解析返回的数据，然后做相应的处理
     *
     * @param response
     * @param responseOK
     */
    public abstract Object handleData(Response response, boolean responseOK);


}
