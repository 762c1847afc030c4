/*
 * Sends HTTP requests and turns each outcome into a Response. connect opens a connection, applies
 * the method, headers and timeouts from the Request and HttpManager, and can stream the body in
 * chunks with progress callbacks. It then maps the status code to a response code and reads the
 * body, decompressing gzip when the server reports it. The proxy choice depends on the network:
 * Wi-Fi connects directly. On mobile the proxy comes from the preferred APN row below API 17, or
 * from the active network's extra info on newer platforms. Proxy settings are written to JVM-wide
 * system properties, so they hold for every later connection in the process until cleared.
 */
package com.cmcm.multiaccount.upgrade.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.cmcm.multiaccount.upgrade.common.ConnectionChangedReceiver;
import com.cmcm.multiaccount.upgrade.compression.CompressMgr;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.SystemUtils;
import com.cmcm.support.util.HashUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import org.apache.http.NameValuePair;

public class HttpConnector {

	private static final String TAG = "HttpConnector";

	private static final String CMWAP = "cmwap";
	private static final String THREEGWap = "3gwap";
	private static final String UNIWAP = "uniwap";
	private static final String CTWAP = "ctwap";


	/**
	 * Returns null only for a null URL. Every network state other than Wi-Fi, including no
	 * network, goes through the carrier-proxy lookup.
	 */
	public static HttpURLConnection getHttpURLConnection(URL url)
			throws IOException {

		if(url == null){
			return null;
		}else if(ConnectionChangedReceiver.NETWORK_TYPE_WIFI ==
				ConnectionChangedReceiver.getNetworkState(SystemUtils.getAppContext())){
			return getHttpURLConnection(false, url);
		}else{
			return getHttpURLConnection(true, url);
		}
	}

	/**
	 * Content URI queried for the preferred APN row on platforms below API 17.
	 */
	private static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

	/**
	 * Removes the process-wide proxy properties, so a proxy set for an earlier mobile connection
	 * is not reused by a direct one.
	 */
	private static void clearProxy() {
		Properties prop = System.getProperties();
		prop.remove("proxySet");
		prop.remove("http.proxyHost");
		prop.remove("http.proxyPort");
	}

	/**
	 * Sets process-wide properties, so the proxy also applies to other URL connections opened
	 * later in the process.
	 */
	private static void setProxy(String proxy, String port) {
		Properties prop = System.getProperties();
		prop.setProperty("proxySet", "true");
		prop.setProperty("http.proxyHost", proxy);
		prop.setProperty("http.proxyPort", port);
	}

	/**
	 * With dft true the carrier proxy is looked up; with false any proxy is cleared and the URL
	 * opens directly.
	 */
	private static HttpURLConnection getHttpURLConnection(boolean dft, URL url)
			throws IOException {
		if (dft) {
			if((Build.VERSION.SDK_INT <
					Build.VERSION_CODES.JELLY_BEAN_MR1)){  //api < 17
		        ContentValues values = new ContentValues();         
		
		        Cursor c = null;
		        try {
		            // The query may return null. Only the first row is copied, each column stored
		            // as a string under its column name.
		            c = SystemUtils.getAppContext().getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
		            if (c != null) {
		                int counts = c.getColumnCount();         
		                if (c.moveToFirst()) {   
		                    for (int i = 0; i < counts; i++) {
		                        String colName = c.getColumnName(i);
		                        values.put(colName, c.getString(i));
		                    }
		                }
		            }         
		        } catch (IllegalStateException ise) {
		            // 读取APN失败时按无代理处理
		        } finally {
		            if (c != null) {
		                c.close();
		            }
		        }
		      
		        String proxy = null;
		        if (values.get("proxy") != null) {
		            proxy = (String) values.get("proxy");
		        }
		      
				// A missing or blank proxy column means a direct connection with proxies cleared.
				if (proxy != null && !"".equals(proxy.trim())) {
					String name = "";
					String pass = "";

					if (values.get("user") != null) {
						name = (String) values.get("user");
					}

					if (values.get("password") != null) {
						pass = (String) values.get("password");
					}

					// The port defaults to "80" when the column is absent or blank.
					String p = values.getAsString("port");
					if (p == null || p.trim().length() <= 0) {
						p = "80";
					}
					setProxy(proxy, p);
					// Missing user or password columns become empty strings. For example, user "a"
					// with no password encodes "a:".
					String authentication = "Basic " + Base64.encodeToString((name + ":" + pass).getBytes(), Base64.NO_WRAP);

					// The Proxy-Authorization header is set before the connection is used, so it
					// goes out with the first request.
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestProperty("Proxy-Authorization",authentication);
					return conn;
				}else {
					clearProxy();
					return (HttpURLConnection) url.openConnection();
			}
			}else{ //API >=17 
			    // On API 17 and above the APN table is not read. The active network's extra info
			    // string decides the proxy instead.
			    ConnectivityManager cm = (ConnectivityManager)SystemUtils.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			        
			       NetworkInfo ni = cm.getActiveNetworkInfo();
		            if(ni != null)
			        {
				        String type = ni.getExtraInfo();
				        // With no extra info the connection is direct.
				        if(type == null){
			            	clearProxy();
					        return (HttpURLConnection) url.openConnection();
			            }
				        // The match is case-insensitive. The first three WAP names share one fixed
				        // proxy host on port 80, and the fourth uses a different fixed host.
				        if(type.equalsIgnoreCase(CMWAP) ||
				        		type.equalsIgnoreCase(THREEGWap) ||
				        		type.equalsIgnoreCase(UNIWAP)){
					        setProxy("10.0.0.172", String.valueOf(80));
					        return (HttpURLConnection) url.openConnection();
			            }else if(type.equalsIgnoreCase(CTWAP)){
					        setProxy("10.0.0.200", String.valueOf(80));
					        return (HttpURLConnection) url.openConnection();
			            }else{
			    	        clearProxy();
					        return (HttpURLConnection) url.openConnection();
			            }
			        }else{
			    	        clearProxy();
					        return (HttpURLConnection) url.openConnection();
			        }
			}
		}else {
			clearProxy();
			return (HttpURLConnection) url.openConnection();
		}
	}

	/**
	 * Never throws: URL, network and stream failures all end as a response code on the returned
	 * Response. Order: validate the URL, open the connection, set method, headers and timeouts,
	 * write any body, read the status, then read the body on 200.
	 */
	public static Response connect(Request request, HttpManager httpReqManager) {

		Response response = new Response();
		HttpURLConnection urlConnection = null;
		// 判断URL是否合法
		if (HashUtils.isEmpty(request.getUrl())) {
			// An empty URL is rejected before any network access.
			response.setResponseCode(Response.ResponseCode.ParamError);
			return response;
		}

		try {
			LogUtils.LOGD(TAG, "request url : " + request.getUrl());
			urlConnection = getHttpURLConnection(new URL(request.getUrl()));
			// Converting a null connection into an IOException sends it to the IOException branch,
			// which skips status handling because there is no connection.
			if( urlConnection == null)
				throw new IOException();
			// Method, headers and timeouts must be set before getOutputStream or getResponseCode
			// connects, because connection properties can't change after that.
			setRequestMethod(request, urlConnection);
			setRequestProperty(request, urlConnection);

			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);

			urlConnection.setConnectTimeout(httpReqManager.getConnectTimeoutTime());
			urlConnection.setReadTimeout(httpReqManager.getReadDataTimeoutTime());
			if (request.getBody() != null) {
				LogUtils.LOGD(TAG, "request body : \n" + request.getBody());
				// The body is always sent as UTF-8 bytes.
				byte[] sendByte = request.getBody().getBytes("UTF-8");
				OutputStream out = urlConnection.getOutputStream();

				try {
					// When the request asks for state changes, the body is written in chunks so
					// HttpManager receives upload progress.
					if(request.getIsStartStateChange()) {
						// 分块写入数据，回调进度

						chunkByteWriteTo(sendByte, out, httpReqManager);

					}else {
						out.write(sendByte);
					}

					out.flush();
				} catch (IOException e) {
					// A failed write is only printed; execution continues and the status code is
					// still read.
					e.printStackTrace();
				} finally {
					out.close();
				}
			}

			// Only 200 reads the body here. Another status reached without an exception gives
			// Failed, with the numeric code, such as "302", stored as the data.
			int respCode = initResponseCode(response, urlConnection);
			if (HttpURLConnection.HTTP_OK == respCode) {// 通讯成功

				setResponseData(request, response, urlConnection, false,httpReqManager);
			} else {
				response.setResponseCode(Response.ResponseCode.Failed);
				response.setData(Integer.toString(respCode));
			}

		} catch (java.net.SocketTimeoutException ee) {
			// Timeout and connection exceptions are subclasses of IOException, so they must be
			// caught before the general IOException branch below.
			ee.printStackTrace();
			response.setResponseCode(Response.ResponseCode.Timeout);
		} catch (ConnectException ce) {
			ce.printStackTrace();
		    LogUtils.LOGD(TAG, "HttpConnector exception!");
			response.setResponseCode(Response.ResponseCode.NetworkError);
		} catch (SocketException se) {
			se.printStackTrace();
			response.setResponseCode(Response.ResponseCode.NetworkError);
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			response.setResponseCode(Response.ResponseCode.ParamError);
		} catch (IOException io) {
			// Reading the body of a 4xx or 5xx response throws IOException, so error statuses
			// arrive here. For the six listed codes the error body is read into the response.
			try {
				if (null != urlConnection) {
					int respCode = initResponseCode(response, urlConnection);
					if ((HttpURLConnection.HTTP_UNAUTHORIZED == respCode)
							|| (HttpURLConnection.HTTP_FORBIDDEN == respCode)
							|| (HttpURLConnection.HTTP_BAD_REQUEST == respCode)
							|| (HttpURLConnection.HTTP_NOT_FOUND == respCode)
							|| (HttpURLConnection.HTTP_CONFLICT == respCode)
							|| (HttpURLConnection.HTTP_INTERNAL_ERROR == respCode)) {
						setResponseData(request, response, urlConnection, true,httpReqManager);
					}
				LogUtils.LOGD(TAG,"IOException getrespCode:" + respCode);
				}
			} catch (IOException e) {
				// If even the status code can't be read, the response becomes Failed.
				response.setResponseCode(Response.ResponseCode.Failed);
				e.printStackTrace();
			} finally {
				if (null != urlConnection)
					urlConnection.disconnect();
			}
		    LogUtils.LOGD(TAG,"HttpConnector IOException ......!");
		} finally {
			if (null != urlConnection)
				urlConnection.disconnect();
		}

		LogUtils.LOGD(TAG, "Response Code :  " + response.getResponseCode());

		return response;
	}

	/**
	 * 初始化请求响应
	 * 
	 * @param response
	 *            http请求响应实例
	 * @param urlConnection
	 *            http请求连接
	 */
	private static void setResponseData(Request request, Response response,
			HttpURLConnection urlConnection, boolean isError,
			HttpManager httpReqManager) throws IOException {

		// The body is buffered in memory. The error path reads text lines; the success path copies
		// raw bytes with progress callbacks.
		byte[] returnByte = null;
		InputStream dataStream = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			// When the error stream is null the normal stream is used. readLine drops line breaks,
			// so "a\nb" is stored as "ab".
			if (isError) {
				dataStream = urlConnection.getErrorStream();
				BufferedReader errorIn;
				if (null == dataStream) {
					// 错误流为空则获取正常流
					dataStream = urlConnection.getInputStream();
					errorIn = new BufferedReader(new InputStreamReader(dataStream));
				} else {
					errorIn = new BufferedReader(new InputStreamReader(dataStream));
				}
				StringBuffer ebuffer = new StringBuffer();
				String ienput = "";
				while ((ienput = errorIn.readLine()) != null) {
					ebuffer.append(ienput);
				}
				returnByte = ebuffer.toString().getBytes();
			} else {
				dataStream = urlConnection.getInputStream();
				// getContentLength returns -1 when the length is unknown, which turns off progress
				// callbacks in chunkByteReadTo.
				chunkByteReadTo(dataStream, baos, httpReqManager, urlConnection.getContentLength());
				baos.flush();
				returnByte = baos.toByteArray();
			}

			String contentEncoding = urlConnection.getContentEncoding();
			// A gzip body is decompressed. A null result is treated as a decompression failure and
			// reported as GZipError.
			if (contentEncoding  != null && contentEncoding.compareToIgnoreCase("gzip")==0 ){
				returnByte = CompressMgr.UnCompressStream(returnByte, 0, returnByte.length);
			}

				if (null == returnByte) {
					LogUtils.LOGD(TAG, "zip response data : error!");
					response.setResponseCode(Response.ResponseCode.GZipError);
				} else {
					// Raw bytes are kept before the HTML check, so byte data is stored even when
					// the text is later rejected.
					if (request.isNeedByte()) {
						response.setByteData(returnByte);
					}
					String resData = new String(returnByte, "UTF-8");
					// 取响应开头判断是否返回了网页或XML
					String resHead = resData.trim();
					// Cutting only when the text has more than five characters keeps substring(0,
					// 6) in range. Shorter text is compared whole.
					if (resHead.length() > 5) {
						resHead = resHead.substring(0, 6);
					}
					// A reply that starts like a web page or XML, such as "<HTML><body>", whose
					// first six characters lowercase to "<html>", gets NeedReRequst and no text
					// data.
					if (resHead.toLowerCase(Locale.ENGLISH).startsWith("<html>")
							|| resHead.toLowerCase(Locale.ENGLISH).startsWith("<head>")
							|| resHead.toLowerCase(Locale.ENGLISH).startsWith("<?xml")) {
						response.setResponseCode(Response.ResponseCode.NeedReRequst);
					} else {
						response.setData(resData);
					}

					if (!request.isNeedByte()) {
					    LogUtils.LOGD(TAG, "response data : " + response.getData());
					} else
					    LogUtils.LOGD(TAG, "response data : [ is byte data ]");
				}
			} catch (IOException e) {
				// On the error path a read failure keeps the response code already set from the
				// status.
				if (!isError) {
					response.setResponseCode(Response.ResponseCode.Failed);
				}
				e.printStackTrace();
			}finally {

			if (null != baos)
				baos.close();

			if (null != dataStream)
				dataStream.close();
		}

	}

	/**
	 * 设置HTTP返回状态码
	 * 
	 * @param urlc
	 *            http请求通道
	 * @throws IOException
	 */
	private static int initResponseCode(Response response,
			HttpURLConnection urlc) throws IOException {

		// getResponseCode connects if needed and can throw IOException. Any status not listed,
		// including other 2xx codes such as 204, maps to Failed.
		int respCode = urlc.getResponseCode();

		LogUtils.LOGD(TAG, "Response Code["+respCode+"]");

		switch (respCode) {
		case HttpURLConnection.HTTP_OK:// 200
			response.setResponseCode(Response.ResponseCode.Succeed);
			break;
		case HttpURLConnection.HTTP_BAD_REQUEST:// 400
			response.setResponseCode(Response.ResponseCode.BadRequest);
			break;
		case HttpURLConnection.HTTP_UNAUTHORIZED:// 401
			response.setResponseCode(Response.ResponseCode.UnAuthorized);
			break;
		case HttpURLConnection.HTTP_FORBIDDEN:// 403
			response.setResponseCode(Response.ResponseCode.Forbidden);
			break;
		case HttpURLConnection.HTTP_NOT_FOUND:// 404
			response.setResponseCode(Response.ResponseCode.NotFound);
			break;
		case HttpURLConnection.HTTP_CONFLICT:// 409
			response.setResponseCode(Response.ResponseCode.Conflict);
			break;
		case HttpURLConnection.HTTP_INTERNAL_ERROR:// 500
			response.setResponseCode(Response.ResponseCode.InternalError);
			break;

		default:
			response.setResponseCode(Response.ResponseCode.Failed);
			break;
		}
		return respCode;
	}

	private static void setRequestProperty(Request request,
			HttpURLConnection urlConnection) {

		// Only XML and JSON ask for gzip. STREAM sets only a Content-Type, and any other code sets
		// neither header.
		if (request.getContentType() == ContentType.XML) {
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setRequestProperty("Content-Type", "text/xml;");
		} else if (request.getContentType() == ContentType.JSON) {
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setRequestProperty("Content-Type", "application/json;");
		} else if (request.getContentType() == ContentType.STREAM) {
			urlConnection.setRequestProperty("Content-Type", "application/octet-stream;");
		}

		// 设置外部传递的http请求属性
		if (request.getRequestProperties() != null) {
			for (NameValuePair rp : request.getRequestProperties()) {
				urlConnection.setRequestProperty(rp.getName(), rp.getValue());
			}
		}

	}

	private static void setRequestMethod(Request request,
			HttpURLConnection urlConnection) throws ProtocolException {
		// Methods other than GET and POST leave the connection's default method unchanged.
		if (request.getRequestMethod() == RequestMethod.GET) {
			urlConnection.setRequestMethod("GET");
		} else if (request.getRequestMethod() == RequestMethod.POST) {
			urlConnection.setRequestMethod("POST");
		}
	}

	// 分块写入数据，并回调写入进度
	public static void chunkByteWriteTo(byte[] b, OutputStream out,
							   HttpManager httpReqManager) throws IOException {

		// The buffer size comes from the current network and is raised to at least 1024. Progress
		// calls pass 0 as the first argument here and 1 when reading.
		int byteLength = b.length;
		int bufferSize = ConnectionChangedReceiver.getDownloadBufferSize(SystemUtils.getAppContext());
		if(bufferSize <= 1024){
			bufferSize = 1024; //设置最小Buffer
		}

		if (byteLength <= bufferSize) {
			out.write(b);
			if(null != httpReqManager)
				httpReqManager.requestDataStateChange(0,
						byteLength, byteLength);
		} else {

			int start = 0;
			// For example, 2500 bytes with a 1024 buffer writes two full chunks, reporting 1024
			// and 2048, then the last 452 bytes and a final report of 2500. An exact multiple such
			// as 2048 ends with a zero-length write.
			while (byteLength - start >= bufferSize) {
				out.write(b, start, bufferSize);
				start += bufferSize;
				if(null != httpReqManager)
					httpReqManager.requestDataStateChange(0, start,
							byteLength);

				try {
					// A 10 ms pause follows each chunk. An interrupt is only printed; the loop
					// goes on, and the thread's interrupt flag is left cleared.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			out.write(b, start, (byteLength - start));

			if(null != httpReqManager)
				httpReqManager.requestDataStateChange(0,
					byteLength, byteLength);

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	// 分块读取数据，并回调读取进度
	private static void chunkByteReadTo(InputStream input, OutputStream output,
										   HttpManager httpReqManager, int contentLength) throws IOException {

		int bufferSize = ConnectionChangedReceiver.getDownloadBufferSize(SystemUtils.getAppContext());
		if(bufferSize <= 1024){
			bufferSize = 1024; //设置最小Buffer
		}

		byte[] temp = null;
		try{
			// If the buffer for the network size can't be allocated, a 1024-byte buffer is used
			// instead.
			temp = new byte[bufferSize];
		}catch (OutOfMemoryError e){
			temp = new byte[1024]; //设置最小Buffer
		}

		int len = -1;
		int totalLength = 0;
		while ((len = input.read(temp)) != -1) {
			output.write(temp, 0, len);
			totalLength += len;
			// 已知内容长度时才回调进度
			if(null != httpReqManager && contentLength > 0){
				httpReqManager.requestDataStateChange(1,
						(totalLength), (contentLength));
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
