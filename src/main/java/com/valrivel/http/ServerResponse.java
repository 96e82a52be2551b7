package com.valrivel.http;

/**
 * The answer of a server call: whether it succeeded and the text the server sent. From
 * HttpRequester, code is 1 when the server answered with HTTP 2xx, otherwise the HTTP status;
 * the body (also readable as getData) is the text of the answer in either case.
 */
public class ServerResponse {

	/**
	 * The code of an answer received with HTTP 2xx.
	 */
	public static final int CODE_OK = 1;

	private int code;
	private boolean success;
	private String data;

	public ServerResponse() {
	}

	ServerResponse(int httpStatus, String body) {
		boolean ok = httpStatus >= 200 && httpStatus < 300;
		this.code = ok ? CODE_OK : httpStatus;
		this.success = ok;
		this.data = body;
	}

	public int getCode() {
		return code;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Same as getData.
	 */
	public String getBody() {
		return data;
	}
}
