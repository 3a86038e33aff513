/*
 * XML-RPC client that repeats a failed call, waiting a fixed delay between attempts. execute wraps
 * each call in a RetryCall, which invokes the superclass execute until it succeeds or the attempts
 * run out. Any failure that escapes reaches the caller as a new XmlRpcException with the original
 * as its cause.
 */
package com.callevex.component.net.xmlrpc;

import java.net.URL;
import java.util.concurrent.Callable;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class RetryXmlRpcClient extends XmlRpcClient {
	private final int retryCount;
	private final long retryDelay;

	public RetryXmlRpcClient(URL url) {
		// Defaults to 5 attempts spaced 1000 ms apart, at most about 4 seconds of waiting.
		this(url, 5, 1000);
	}

	public RetryXmlRpcClient(URL url, int retryCount, long retryDelay) {
		this.retryCount = retryCount;
		this.retryDelay = retryDelay;

		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(url);
		setConfig(config);
	}

	@Override
	public Object execute(String method, Object[] params) throws XmlRpcException {
		RetryCall call = new RetryCall(retryCount, retryDelay, method, params);

		try {
			return call.call();
		} catch (Exception e) {
			throw new XmlRpcException("Exception occurred during XML-RPC call", e);
		}
	}

	// Repeats the XML-RPC call on failure, waiting between attempts
	private class RetryCall implements Callable<Object> {
		private final int attempts;
		private final long delayMillis;
		private final Callable<Object> call;

		private RetryCall(int attempts, long delayMillis, String method, Object[] args) {
			this.attempts = attempts;
			this.delayMillis = delayMillis;
			this.call = () -> executeOnce(method, args);
		}

		private Object executeOnce(String method, Object[] args) throws XmlRpcException {
			return RetryXmlRpcClient.super.execute(method, args);
		}

		@Override
		public Object call() throws Exception {
			// With 5 attempts the call runs up to 5 times and sleeps 4 times; an attempts value of
			// 0 or less still makes one try and throws on its first failure.
			int remainingAttempts = attempts;
			while (true) {
				try {
					return call.call();
				} catch (XmlRpcException e) {
					remainingAttempts--;
					if (remainingAttempts <= 0) {
						throw e;
					}
					Thread.sleep(delayMillis);
				}
			}
		}
	}
}
