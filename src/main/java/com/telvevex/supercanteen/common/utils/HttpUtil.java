/*
 * Adjusts timeouts of an AsyncHttpClient. Each method reads its private httpClient field through
 * Reflector and edits the parameters of the DefaultHttpClient it finds. Both methods set the
 * connection-manager timeout, so whichever runs last decides that value. A missing field is
 * printed and leaves the client unchanged.
 */
package com.telvevex.supercanteen.common.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.telvevex.supercanteen.common.Constants;
import com.telvevex.supercanteen.common.utils.reflection.Reflector;
import com.telvevex.supercanteen.common.utils.reflection.invoker.FieldInvoker;

import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtil {
	/**
	 * Values under 3000 ms are replaced by Constants.HTTP_CONNECT_TIMEOUT. The result limits both
	 * the wait for a pooled connection and the socket connect.
	 */
	public static final void setHttpConnectionTimeout(AsyncHttpClient client, int timeElapse) {
		if(3000 > timeElapse) {
			timeElapse = Constants.HTTP_CONNECT_TIMEOUT;
		}
		try {
			FieldInvoker invoker = Reflector.getFieldInvoker("httpClient", AsyncHttpClient.class, DefaultHttpClient.class);
			invoker.threadInvokeType(FieldInvoker.InvokeType.GET);
			DefaultHttpClient httpClient = (DefaultHttpClient)invoker.invoke(client, null);
			HttpParams httpParams = httpClient.getParams();
			ConnManagerParams.setTimeout(httpParams, timeElapse);
			HttpConnectionParams.setConnectionTimeout(httpParams, timeElapse);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Values under 1000 ms are replaced by Constants.HTTP_REQUEST_TIMEOUT. The result limits the
	 * wait for a pooled connection and, as socket timeout, each read.
	 */
	public static final void setHttpRequestTimeout(AsyncHttpClient client, int timeElapse) {
		if(1000 > timeElapse) {
			timeElapse = Constants.HTTP_REQUEST_TIMEOUT;
		}
		DefaultHttpClient httpClient;
		try {
			httpClient = (DefaultHttpClient)Reflector.getFieldInvoker("httpClient", AsyncHttpClient.class, DefaultHttpClient.class).invoke(client, null);
			HttpParams httpParams = httpClient.getParams();
			ConnManagerParams.setTimeout(httpParams, timeElapse);
			HttpConnectionParams.setSoTimeout(httpParams, timeElapse);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}
}
