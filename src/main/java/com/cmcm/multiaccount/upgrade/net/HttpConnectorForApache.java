/*
 * Sends one HTTP GET or POST per call through a freshly built Apache HttpClient and turns the
 * outcome into a Response carrying a ResponseCode. sendHttpRequest drives the path: it builds
 * connection params and a single-connection manager with http and https schemes, then picks a
 * proxy from the network state. It adds headers, plus conditional headers taken from a cached
 * AppCacheModel, and writes any body through ChunkByteArrayEntity. It then reads the reply in
 * chunks, gunzips it when marked gzip, and stores it in the cache when an ETag is present.
 * Progress goes to HttpManager.requestDataStateChange with direction 0 for upload and 1 for
 * download; exceptions become ResponseCodes instead of being thrown.
 */
package com.cmcm.multiaccount.upgrade.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.cmcm.multiaccount.upgrade.common.ConnectionChangedReceiver;
import com.cmcm.multiaccount.upgrade.compression.CompressMgr;
import com.cmcm.multiaccount.upgrade.model.AppCacheModel;
import com.cmcm.multiaccount.upgrade.model.Db;
import com.cmcm.multiaccount.upgrade.model.DbPath;
import com.cmcm.multiaccount.upgrade.model.IDBModel.InputType;
import com.cmcm.multiaccount.upgrade.net.Response.ResponseCode;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.SystemUtils;
import com.cmcm.support.util.HashUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpConnectorForApache {
	private static final String TAG = "HttpConnectorForApache";
	private static final String CTWAP = "ctwap";
	private static final String CMWAP = "cmwap";
	private static final String THREEGWap = "3gwap";
	private static final String UNIWAP = "uniwap";
	/**
	 * Telephony provider row for the preferred APN; it is queried only on API levels below 17 to
	 * find a carrier proxy.
	 */
	private static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	/**
	 * 30000 ms wait for a connection from the manager, separate from the connect and read timeouts
	 * that come from HttpManager.
	 */
	private static final int ConntectTimeOut = 30000;
	/**
	 * One connection in total, which matches the SingleClientConnManager built in
	 * createClientConnectionManager.
	 */
	private static final int MAX_TOTAL_CONNECTIONS = 1;
	
	/**
	 * The same params object is handed to both the client and SingleClientConnManager, so it must
	 * be filled before createClientConnectionManager runs. Expect-continue is off, so POST bodies
	 * go out without waiting for a 100 reply, and stale checking tests a connection before reuse.
	 */
	private static void setHttpConnectionParams(HttpParams httpParameters, HttpManager httpManager) 
	{
		ConnManagerParams.setMaxTotalConnections(httpParameters, MAX_TOTAL_CONNECTIONS);
		ConnManagerParams.setTimeout(httpParameters, ConntectTimeOut);
		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUseExpectContinue(httpParameters, false);
		HttpConnectionParams.setStaleCheckingEnabled(httpParameters, true);
		HttpConnectionParams.setConnectionTimeout(httpParameters, httpManager.getConnectTimeoutTime());
		HttpConnectionParams.setSoTimeout(httpParameters, httpManager.getReadDataTimeoutTime());
		HttpConnectionParams.setSocketBufferSize(httpParameters, 4096);
	}

	/**
	 * Copies every column of the first preferred-APN row into ContentValues as strings. A null
	 * cursor, an empty result or any exception all yield an empty ContentValues rather than null,
	 * so callers only see missing keys. The cursor is closed in finally whatever happens.
	 */
	private static synchronized ContentValues getContentValue()
	{
		ContentValues contentValue = new ContentValues();

		Cursor cr = null;
		try {
			cr = SystemUtils.getAppContext().getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
			if (cr != null) {
				int columnCount = cr.getColumnCount();

				if (cr.moveToFirst()) {
					for (int i = 0; i < columnCount; i++) {
						String columnName = cr.getColumnName(i);
						contentValue.put(columnName, cr.getString(i));
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (cr != null && !cr.isClosed())
				cr.close();
		}

		return contentValue;
	}

	/**
	 * With on false (wifi) it drops the system proxy properties, the stored credentials and the
	 * route proxy. Otherwise, below API 17 it reads the proxy and credentials from the APN row;
	 * from API 17 on it matches the active network's extra info against the WAP names.
	 */
	private static void setHttpProxy(boolean on, HttpClient httpClient){
		if(on){
			if (Build.VERSION.SDK_INT < 17) {
				ContentValues contentValue = getContentValue();
				String proxy = null;

				if (contentValue != null && contentValue.get("proxy") != null) {
					proxy = (String) contentValue.get("proxy");
				}

				// A missing or blank APN proxy means a direct connection, so any proxy and
				// credentials left from an earlier setting are removed.
				if (proxy == null || "".equals(proxy.trim())) {
					clearProxy();
					((AbstractHttpClient) httpClient).getCredentialsProvider().clear();
					httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);			
					return;
				}

				String user = "";
				String password = "";
				if (contentValue.get("user") != null) {
					user = (String) contentValue.get("user");
				}

				if (contentValue.get("password") != null) {
					password = (String) contentValue.get("password");
				}

				// getAsInteger parses the stored string and gives null when the column is absent
				// or not a number; then 80 is used. Example: "8080" gives 8080, while "" or a
				// missing column gives 80.
				Integer port = contentValue.getAsInteger("port");
				if (port == null) {
					port = 80;
				}

				((AbstractHttpClient) httpClient).getCredentialsProvider().setCredentials(new AuthScope(proxy, port), new UsernamePasswordCredentials(user, password));
				HttpHost proxyHost = new HttpHost(proxy, port);
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
			} else {
				ConnectivityManager conManager = (ConnectivityManager) SystemUtils.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo network = conManager.getActiveNetworkInfo();
				if (network != null) {
					// The extra info is compared case-insensitively, so "CMWAP" matches the cmwap
					// constant; any other value, or null, means no proxy.
					String proxy = network.getExtraInfo();
					if (proxy != null) {
						if (proxy.equalsIgnoreCase(HttpConnectorForApache.CMWAP) || proxy.equalsIgnoreCase(HttpConnectorForApache.THREEGWap)|| proxy.equalsIgnoreCase(HttpConnectorForApache.UNIWAP)) {
							HttpHost proxyHost = new HttpHost("10.0.0.172", 80);
							httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
						} else if (proxy.equalsIgnoreCase(HttpConnectorForApache.CTWAP)) {
							HttpHost proxyHost = new HttpHost("10.0.0.200", 80);
							httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
						} else{
							clearProxy();
							httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
						}
					} else {
						clearProxy();
						httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
					}
				} else {
					clearProxy();
					httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);			
				}
			}		
		}else{
			clearProxy();
			((AbstractHttpClient) httpClient).getCredentialsProvider().clear();
			httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}		
	}

	/**
	 * Chooses Content-Type, and gzip Accept-Encoding for XML GET and JSON POST, from the content
	 * type and method pair; other pairs get no Content-Type here. Extra properties use addHeader,
	 * so a name already set adds a second header instead of replacing it.
	 */
	private static void setHttpHead(Request request, HttpRequestBase httpMethod){	
		if(request.getContentType()==ContentType.XML && request.getRequestMethod()==RequestMethod.GET){
			//Xml model
			httpMethod.addHeader("Accept-Encoding", "gzip");
			httpMethod.addHeader("Content-Type", "text/xml;");
		}
		else if(request.getContentType()==ContentType.XML && request.getRequestMethod()==RequestMethod.POST){			
			httpMethod.addHeader("Content-Type", "application/x-www-form-urlencoded");
		}
		else if(request.getContentType()==ContentType.JSON && request.getRequestMethod()==RequestMethod.GET){
			httpMethod.addHeader("Content-Type", "application/json;");
		}
		else if(request.getContentType()==ContentType.JSON && request.getRequestMethod()==RequestMethod.POST){	
			//Json model
			httpMethod.addHeader("Accept-Encoding", "gzip");
			httpMethod.addHeader("Content-Type", "application/octet-stream");
		}	
		else if(request.getContentType()==ContentType.STREAM){
			httpMethod.addHeader("Content-Type", "application/octet-stream");
		}

		//设置扩展头
		if(request.getRequestProperties()!=null){
			for(NameValuePair nameValuePair : request.getRequestProperties()){
				httpMethod.addHeader(nameValuePair.getName(), nameValuePair.getValue());
			}
		}
	}
	
	/**
	 * Looks up the cached entry for the URL in file storage. Only when it has a non-empty tag and
	 * non-null data are the conditional headers set and the model returned, so that a 304 can be
	 * answered from it; every other case, including an IOException, returns null.
	 */
	private static AppCacheModel setHttpCache(Request request, HttpRequestBase httpMethod){
		if(request.getIsUseCache()){
			AppCacheModel appCacheModel = new AppCacheModel();
			appCacheModel.setUrl(request.getUrl());

			try {
				Db.getDB().get(appCacheModel, InputType.Input_From_File);
				String tag = appCacheModel.getTag();
				String lastModified = appCacheModel.getLastModified();

				if(tag!=null && tag.length()>0){
					byte[] data = appCacheModel.getData();
					if(data != null){
						httpMethod.setHeader("If-None-Match", tag);
						httpMethod.setHeader("If-Modified-Since", lastModified);
						return appCacheModel;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}						
		}	

		return null;
	}

	/**
	 * Stores the raw reply bytes, which stay compressed when isCompressed is true, together with
	 * the first non-null ETag and Last-Modified values. A reply without an ETag is never stored,
	 * so only ETag replies can later be revalidated by setHttpCache.
	 */
	private static void saveHttpCache(Request request, byte[] rawData,HttpResponse httpResponse, boolean isCompressed){
		if(rawData!=null && request!= null && httpResponse != null && request.getIsUseCache()){
			Header[] headers = httpResponse.getHeaders("ETag");
			if(headers!=null && headers.length>0){   
				String tag = "";
				for(Header header : headers){
					if(header!=null){
						tag = header.getValue();
						break;
					}
				}

				// An ETag header whose value is empty is treated the same as no ETag.
				if(tag.length()>0){
					headers = httpResponse.getHeaders("Last-Modified");
					String lastModified = "";
					if(headers!=null && headers.length>0){
						for(Header header : headers){
							if(header!=null){
								lastModified = header.getValue();
								break;
							}
						}	
					}

					AppCacheModel cacheItem = new AppCacheModel();
					cacheItem.setInputType(InputType.Input_From_File);
					cacheItem.setUrl(request.getUrl());
					cacheItem.setData(rawData);
					cacheItem.setTag(tag);
					cacheItem.setLastModified(lastModified);
					cacheItem.setIsNeedUnCompress(isCompressed);

					try {
						Db.getDB().set(cacheItem);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * The UTF-8 bytes are gzipped by CompressMgr and sent under the octet-stream type that
	 * setHttpHead set. If compression returns null, the body falls back to a form field: data
	 * {"a":1} becomes params=%7B%22a%22%3A1%7D, and setHeader replaces the earlier Content-Type.
	 */
	private static void setHttpPostBody(String data, HttpPost httpPost, Request request, HttpManager httpManager) throws UnsupportedEncodingException
	{   
		byte[] postBytes = data.getBytes("utf-8");		
		//Gzip compress
		byte[] compressedByte = CompressMgr.CompressStream(postBytes,0,postBytes.length);
		if(compressedByte!=null){
			httpPost.setEntity(new ChunkByteArrayEntity(compressedByte,request,httpManager));
		} else {	
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			NameValuePair nameValuePair = new BasicNameValuePair("params", data);
			headers.add(nameValuePair);
			String params = URLEncodedUtils.format(headers, "utf-8");
			byte[] postParams = params.getBytes("utf-8");
			httpPost.setEntity(new ChunkByteArrayEntity(postParams, request, httpManager));
		}
	}

	/**
	 * getBytes() uses the platform default charset, and the bytes are sent without compression.
	 */
	private static void setHttpPostBodyForXml(String data, HttpPost httpPost, Request request, HttpManager httpManager) throws UnsupportedEncodingException
	{   
		byte[] postParams = data.getBytes();
		httpPost.setEntity(new ChunkByteArrayEntity(postParams, request, httpManager));
	}

	/**
	 * Removes JVM-wide system properties, so every other user of them in the process is affected.
	 */
	private static void clearProxy(){
		Properties sysProperties = System.getProperties();
		sysProperties.remove("proxySet");
		sysProperties.remove("http.proxyHost");
		sysProperties.remove("http.proxyPort");	
	}

	/**
	 * Only a network state equal to NETWORK_TYPE_WIFI turns the proxy off; every other state,
	 * including no connection, goes through the proxy lookup.
	 */
	public static void setHttpProxy(HttpClient httpClient){
		if(ConnectionChangedReceiver.NETWORK_TYPE_WIFI == ConnectionChangedReceiver.getNetworkState(SystemUtils.getAppContext())){
			setHttpProxy(false, httpClient);
		}else{
			setHttpProxy(true, httpClient);
		}
	}
	
	/**
	 * A null request or an invalid URL returns ParamError before any client is made. A method
	 * other than GET or POST sends nothing and leaves the response code as Response created it.
	 * The caller always gets a Response and never an exception.
	 */
	public static Response sendHttpRequest(Request request,  HttpManager httpManager){
		final Response response = new Response();
		HttpResponse httpResponse = null;	

		//Url validate
		if(request==null || !HashUtils.isValidUrl(request.getUrl())){
			response.setResponseCode(ResponseCode.ParamError);
			return response;
		}

		HttpGet HttpGetMethod = null;
		HttpPost HttpPostMethod = null;
		boolean isRequestOk = false;
		AppCacheModel appCacheModel = null;
		HttpParams httpParams = new BasicHttpParams();
		setHttpConnectionParams(httpParams, httpManager);
		// A new client and connection manager are created per call and shut down at the end, so no
		// connection is reused between calls.
		DefaultHttpClient httpClient = new DefaultHttpClient(createClientConnectionManager(httpParams), httpParams);		
		setHttpProxy(httpClient);
		long start = System.currentTimeMillis();
		LogUtils.LOGE(TAG, "url is_____start:" + request.getUrl());
		try{
			if(request.getRequestMethod()==RequestMethod.GET){
				HttpGetMethod = new HttpGet(request.getUrl());		
				setHttpHead(request, HttpGetMethod);
				appCacheModel = setHttpCache(request, HttpGetMethod);
				httpResponse = httpClient.execute(HttpGetMethod);
				if(httpResponse==null) {
					throw new IOException();
				}
				isRequestOk = true;
			}else if(request.getRequestMethod()==RequestMethod.POST){
				HttpPostMethod = new HttpPost(request.getUrl());				
				setHttpHead(request, HttpPostMethod);				
				appCacheModel = setHttpCache(request, HttpPostMethod);
				// Set HttpPost Body
				if(request.getBody()!=null){
					if(request.getContentType()==ContentType.JSON){
						setHttpPostBody(request.getBody(), HttpPostMethod, request, httpManager);
					}

					if(request.getContentType()==ContentType.XML){
						setHttpPostBodyForXml(request.getBody(), HttpPostMethod, request, httpManager);
					}
				}
				
				httpResponse = httpClient.execute(HttpPostMethod);
				if(httpResponse==null) {
					throw new IOException();
				}
				isRequestOk = true;
			}

			if(isRequestOk){
				// Stores the mapped ResponseCode now; the branches below may overwrite it, for
				// example with GZipError, NeedReRequst or, for a 304, Succeed.
				int httpResponseCode = initResponseCode(response, httpResponse);

				if(HttpStatus.SC_OK == httpResponseCode){
					setResponseData(request, response, httpResponse,httpManager);
				}else if(HttpStatus.SC_NOT_MODIFIED == httpResponseCode){
					if(appCacheModel!=null){
						byte[] data = appCacheModel.getData();
						if(data!=null){
							updateCacheFileTime(request.getUrl());						
							
							if(request.isNeedByte()){
								response.setByteData(data);
							}
						    //将应答内容转化为字符串
							response.setData(new String(data, "UTF-8"));
							response.setResponseCode(ResponseCode.Succeed);

							LogUtils.LOGE(TAG, "sendHttpRequest____________________0:"+request.getUrl());
						}else {
							// A cache entry without data cannot answer the 304, so the entry is
							// deleted and GZipError is reported.
							response.setResponseCode(ResponseCode.GZipError);
							AppCacheModel cacheItem = new AppCacheModel();
							cacheItem.setUrl(request.getUrl());
							cacheItem.setInputType(InputType.Input_From_File);
							Db.getDB().del(cacheItem, InputType.Input_From_File);
						}
					}else{
						LogUtils.LOGE(TAG, "http response code:" + httpResponseCode);
						response.setResponseCode(ResponseCode.Failed);
						response.setData(Integer.toString(httpResponseCode));						
					}
					// the response body is not read, so the request is aborted below
					isRequestOk = false;
				}else{
                    LogUtils.LOGE(TAG, "http response code:" + httpResponseCode);
					response.setResponseCode(ResponseCode.Failed);
					response.setData(Integer.toString(httpResponseCode));
					isRequestOk = false;
				}
			}
			LogUtils.LOGI(TAG, "url is_____end:" + request.getUrl());
		}catch(ClientProtocolException er2){
			LogUtils.LOGE(TAG, "error is___0:" + er2.getMessage()+", url is:" + request.getUrl());
			response.setResponseCode(ResponseCode.ParamError);
			isRequestOk = false;
		}catch(SocketTimeoutException er2){
			LogUtils.LOGE(TAG, "error is____1:" + er2.getMessage()+", url is:" + request.getUrl());
			response.setResponseCode(ResponseCode.Timeout);
			isRequestOk = false;
		}catch(java.net.ConnectException er2){
			LogUtils.LOGE(TAG, "error is____2:" + er2.getMessage()+", url is:" + request.getUrl());
			response.setResponseCode(ResponseCode.NetworkError);
			isRequestOk = false;
		}catch(SocketException er2){
			LogUtils.LOGE(TAG, "error is____3:" + er2.getMessage()+", url is:" + request.getUrl());
			response.setResponseCode(ResponseCode.NetworkError);
			isRequestOk = false;
		}catch(MalformedURLException er2){
			LogUtils.LOGE(TAG, "error is____4:" + er2.getMessage()+", url is:" + request.getUrl());
			response.setResponseCode(ResponseCode.ParamError);
			isRequestOk = false;
		}catch(ConnectionPoolTimeoutException er2){
			LogUtils.LOGE(TAG, "error is____5:" + er2.getMessage()+", url is:" + request.getUrl());
			response.setResponseCode(ResponseCode.Timeout);
			isRequestOk = false;
		}catch(ConnectTimeoutException er2){
			LogUtils.LOGE(TAG, "error is____6:" + er2.getMessage()+", url is:" + request.getUrl());
			response.setResponseCode(ResponseCode.Timeout);
			isRequestOk = false;
		}catch(NoHttpResponseException er2){
			LogUtils.LOGE(TAG, "error is____7:" + er2.getMessage()+", url is:" + request.getUrl());
			response.setResponseCode(ResponseCode.NeedReRequst);
			isRequestOk = false;
		}catch(IOException er2){
			LogUtils.LOGE(TAG, "error is____8:" + er2.getMessage()+", url is:" + request.getUrl());
			response.setResponseCode(ResponseCode.NetworkError);
			isRequestOk = false;
		}catch(NullPointerException er2){
			LogUtils.LOGE(TAG, "error is____9:" + er2.getMessage()+", url is:" + request.getUrl());
			response.setResponseCode(ResponseCode.NeedReRequst);
			isRequestOk = false;
		}catch(Exception er2){
			LogUtils.LOGE(TAG, "error is____10:" + er2.getMessage()+", url is:" + request.getUrl());
			response.setResponseCode(ResponseCode.NetworkError);
			isRequestOk = false;
		}

		// Aborting releases a connection whose body was not consumed: every non-200 reply and
		// every exception. After a 200 the body has been read fully and its stream closed.
		if(!isRequestOk)
		{
			if(HttpGetMethod!=null)
			{
				HttpGetMethod.abort();
			}
			
			if(HttpPostMethod!=null)
			{
				HttpPostMethod.abort();
			}
		}		
		
    	// Runs on every path, including errors, and closes the single connection.
    	httpClient.getConnectionManager().shutdown();
		LogUtils.LOGE(TAG, "request_____time:" + (System.currentTimeMillis()-start));
		return response;
	}

	/**
	 * Sets the cache file's modification time to now. It does nothing for a null or empty URL, an
	 * empty path or a file that does not exist.
	 */
	private static void updateCacheFileTime(String urlStr){
		if(urlStr!=null && urlStr.length() > 0) {
			String filepath = null;
			filepath = DbPath.getDbPath().getAppCacheFilePath(urlStr);
			if (filepath != null && filepath.length() > 0) {
				File file = new File(filepath);
				if (file != null && file.exists()) {
					file.setLastModified(System.currentTimeMillis());
				}
			}
		}
		return;
	}
	/**
	 * Records the mapped code on the response and also returns the raw status so sendHttpRequest
	 * can branch on 200 and 304.
	 */
	private static int initResponseCode(Response response, HttpResponse httpResponse) throws IOException{
		StatusLine statusLine = httpResponse.getStatusLine();
		int httpResponseCode = statusLine.getStatusCode();
		LogUtils.LOGD(TAG, "Response Code[" + httpResponseCode + "]");
		setResponseCode(response, httpResponseCode);
		
		return httpResponseCode;
	}

	/**
	 * Only seven statuses have their own code; everything else, such as 302 or 304, becomes
	 * Failed. A 304 is later overwritten when a cache entry exists.
	 */
	public static void setResponseCode(final Response response, int httpResponseCode){
		switch (httpResponseCode) {
		case HttpStatus.SC_OK:
			response.setResponseCode(ResponseCode.Succeed);
			break;
		case HttpStatus.SC_BAD_REQUEST:
			response.setResponseCode(ResponseCode.BadRequest);
			break;
		case HttpStatus.SC_UNAUTHORIZED:
			response.setResponseCode(ResponseCode.UnAuthorized);
			break;
		case HttpStatus.SC_FORBIDDEN:
			response.setResponseCode(ResponseCode.Forbidden);
			break;
		case HttpStatus.SC_NOT_FOUND:
			response.setResponseCode(ResponseCode.NotFound);
			break;
		case HttpStatus.SC_CONFLICT:
			response.setResponseCode(ResponseCode.Conflict);
			break;
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			response.setResponseCode(ResponseCode.InternalError);
			break;
		default:
			response.setResponseCode(ResponseCode.Failed);
			break;
		}	
	}
	
	/**
	 * Reads the whole body into memory and closes both streams, then gunzips only when
	 * Content-Encoding is gzip. A null decompress result gives GZipError and deletes the cache
	 * entry. Exceptions other than IOException are printed and swallowed, which leaves the Succeed
	 * code set by initResponseCode.
	 */
	private static void setResponseData(Request request, Response response, HttpResponse httpResponse,HttpManager httpManager) throws IOException{
		HttpEntity httpEntity = httpResponse.getEntity();
		if(httpEntity == null){
			throw new IOException(); 
		}

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] bytes;
		byte[] decompressedByte;
		InputStream instream = null;
		try {
			instream = httpEntity.getContent();
			if(instream == null){
				throw new IOException();
			}

			// getContentLength is -1 when the length is unknown; chunkByteReadTo then skips
			// progress reports.
			chunkByteReadTo(instream, byteArrayOutputStream, httpManager, (int)httpEntity.getContentLength());
			byteArrayOutputStream.flush();

			bytes = byteArrayOutputStream.toByteArray();
			if(instream != null){
				instream.close();
				instream = null;
			}

			// Nulling each reference after closing keeps the finally block from closing it a
			// second time.
			if(byteArrayOutputStream != null){
				byteArrayOutputStream.close();
				byteArrayOutputStream = null;
			}

			if(bytes !=null){
				boolean isCompress = false;
				//zip
				Header contentEncoding = httpEntity.getContentEncoding();
				// The gzip check only applies when the entity gives a header named
				// Content-Encoding; any other value leaves the bytes unchanged.
				if(contentEncoding != null && contentEncoding.getName().compareToIgnoreCase("Content-Encoding") == 0){
					if(contentEncoding.getValue().compareToIgnoreCase("gzip") == 0){						
						decompressedByte = CompressMgr.UnCompressStream(bytes,0,bytes.length);
						isCompress = true;
					}else{
						decompressedByte = bytes;
					}
				}else{					
					decompressedByte = bytes;
				}

				if(decompressedByte == null){
					LogUtils.LOGD(TAG, "zip response data : error!");		
					response.setResponseCode(ResponseCode.GZipError);

					AppCacheModel cacheItem = new AppCacheModel();
					cacheItem.setUrl(request.getUrl());
					cacheItem.setInputType(InputType.Input_From_File);
					Db.getDB().del(cacheItem, InputType.Input_From_File);
				}
				else{					
					// The text is trimmed, so leading whitespace does not hide the markup checks
					// below.
					String temp = new String(decompressedByte,"UTF-8").trim();
					
					if(request.isNeedByte()){
						response.setByteData(decompressedByte);
					}
					final String tag_head = "<html>";
					final String tag_shead = "<head>";
					final String tag_xml = "<?xml";

					String temp2 = "";
					// Only the first nine characters are lower-cased and checked. Example: "
					// <HTML><body>" trims to "<HTML><body>", its prefix "<HTML><bo" lowers to
					// "<html><bo", which starts with <html> and gives NeedReRequst.
					if (temp.length() > 9) {
						temp2 = temp.substring(0, 9);
					}else {
						temp2 = temp;
					}

					if(temp2.toLowerCase(Locale.ENGLISH).startsWith(tag_head) 
							|| temp2.toLowerCase(Locale.ENGLISH).startsWith(tag_shead)
							|| temp2.toLowerCase(Locale.ENGLISH).startsWith(tag_xml)){
						// Replies that start like HTML or XML are neither set as data nor cached.
						response.setResponseCode(ResponseCode.NeedReRequst);
					}else{
						// The trimmed text becomes the data, while the cache keeps the untrimmed
						// raw bytes, still compressed when isCompress is true.
						response.setData(temp);

						saveHttpCache(request, bytes, httpResponse,isCompress);	
					}
					if(!request.isNeedByte()) {
						LogUtils.LOGD(TAG, "response data : " + response.getData());
					}else{
						LogUtils.LOGD(TAG, "response data : [ is byte data ]");
					}
				}
			}else{
				response.setResponseCode(ResponseCode.ParseError);
			}
		}catch(IOException er){
			throw er;
		}catch(Exception er){
			er.printStackTrace();
		}finally {
			if (byteArrayOutputStream != null) {
				byteArrayOutputStream.close();
			}

			if (instream != null) {
				instream.close();
			}
		}
	}

	/**
	 * Request entity that writes its bytes in slices the size of the download buffer and reports
	 * upload progress with direction 0. byteTransfered is kept across writeTo calls, so after one
	 * full write a later write reports no progress.
	 */
	private static class ChunkByteArrayEntity extends ByteArrayEntity {
		private Request request = null;
		private HttpManager httpManager = null;
		private int byteTransfered = 0;

		public ChunkByteArrayEntity(byte[] b,Request req,HttpManager httpMgr){
			super(b);
			request = req;
			httpManager = httpMgr;
		}

		@Override
		public void writeTo(OutputStream outstream) throws IOException {
			int buffersize = content.length;
			int offset = 0;		
			
			int readSize = ConnectionChangedReceiver.getDownloadBufferSize(SystemUtils.getAppContext());
			// Buffer sizes of 1024 or less are raised to 1024.
			readSize = readSize <= 1024 ? 1024:readSize;

			// A body no larger than one slice goes out in a single write with one progress report
			// of the full size.
			if(buffersize <= readSize){	
				super.writeTo(outstream);
				if(buffersize>byteTransfered && request.getIsStartStateChange() && httpManager != null){
					httpManager.requestDataStateChange(0, buffersize, buffersize);
				}
				byteTransfered = buffersize;
			}else{
				// Example: 2500 bytes with readSize 1024 write 1024 and 1024 (progress 1024, then
				// 2048) and leave the loop with 452 bytes; the write below sends them and reports
				// 2500. Each slice is followed by a 10 ms sleep.
				while(buffersize-offset>=readSize){
					outstream.write(content, offset, readSize);
					offset = offset + readSize;	
					
					if(buffersize>byteTransfered && request.getIsStartStateChange() && httpManager != null){
						httpManager.requestDataStateChange(0, offset, buffersize);
					}
					byteTransfered = offset;
					try {
						int sleeptime = 10;
						Thread.sleep(sleeptime);   // 只在上传的时候 Sleep 
						} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// When the length is an exact multiple of readSize this writes zero bytes; for
				// 2048 the loop already sent both slices.
				outstream.write(content, offset, buffersize-offset);
				
				if(buffersize>byteTransfered && request.getIsStartStateChange() && httpManager != null){
					httpManager.requestDataStateChange(0, buffersize, buffersize);
				}
				byteTransfered = buffersize;
				
				try {
					int sleeptime = 10;
					Thread.sleep(sleeptime);// 只在上传的时候 Sleep 
					} catch (InterruptedException e) {
					e.printStackTrace();
				}
				outstream.flush();
			}
		}
	}

	/**
	 * Copies the stream until read returns -1, using a buffer of the download buffer size with a
	 * minimum of 1024, and 1024 if allocation runs out of memory. Progress with direction 1 is
	 * reported only when the total length is positive, and every read is followed by a 10 ms
	 * sleep. The input stream is left open for the caller to close.
	 */
	private static void chunkByteReadTo(InputStream inputStream, OutputStream byteArrayOutputStream, HttpManager httpManager, int length) throws IOException
	{
		byte[] buffer = null;
		int buffersize = ConnectionChangedReceiver.getDownloadBufferSize(SystemUtils.getAppContext());
		buffersize=buffersize<=1024?1024:buffersize;

		try{
			buffer = new byte[buffersize];
		}catch(OutOfMemoryError OOMe){
			buffersize = 1024;
			buffer = new byte[buffersize];
		}
		
		int byteTransferred = 0;
		int totalBytes = length;
		while(true){
			int recivecount = inputStream.read(buffer);

			if(recivecount == -1)
				break;

			byteArrayOutputStream.write(buffer, 0, recivecount);
			byteTransferred += recivecount;
				
			if(httpManager != null && totalBytes > 0){
				httpManager.requestDataStateChange(1, byteTransferred, totalBytes);
			}

			try {
				int sleeptime = 10;
					Thread.sleep(sleeptime); // 只在下载的时候 Sleep
				} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only http on port 80 and https on port 443 are registered, so URLs with any other scheme
	 * have no socket factory.
	 */
	protected static ClientConnectionManager createClientConnectionManager(HttpParams httpParams){
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			workAroundReverseDnsBugInHoneycombAndEarlier(registry);

			return new SingleClientConnManager(httpParams, registry);
	}
	
	/**
	 * Builds the https socket factory, which passes every call to the default SSLSocketFactory.
	 * Only the layered createSocket differs: it first writes the requested host into the hostName
	 * field of the socket's InetAddress through reflection.
	 */
	private static void workAroundReverseDnsBugInHoneycombAndEarlier(final SchemeRegistry registry) {
		LayeredSocketFactory socketFactory = new LayeredSocketFactory() {
			SSLSocketFactory delegate = SSLSocketFactory.getSocketFactory();

			public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
				return delegate.connectSocket(sock, host, port, localAddress, localPort, params);
			}

			public Socket createSocket() throws IOException {
				return delegate.createSocket();
			}

			public boolean isSecure(Socket sock) throws IllegalArgumentException {
				return delegate.isSecure(sock);
			}

			public Socket createSocket(Socket socket, String host, int port,
					boolean autoClose) throws IOException {
				injectHostname(socket, host);
				return delegate.createSocket(socket, host, port, autoClose);
			}

			// sets the host name on the socket's address so no reverse lookup is needed
			private void injectHostname(Socket socket, String host) {
				try {
					Field field = InetAddress.class.getDeclaredField("hostName");
					field.setAccessible(true);
					// Any reflection failure is printed, and the delegate still creates the
					// layered socket.
					field.set(socket.getInetAddress(), host);
				} catch (Exception ignored) {
				      ignored.printStackTrace();
				}
			}
		};

		// The https scheme is registered with this wrapper on port 443 in place of the plain
		// default factory.
		registry.register(new Scheme("https", socketFactory, 443));
	}
}
