/*
 * Pairs a result code with a message. Equality and hashing use only these two fields, and success
 * is derived from the code.
 */
package com.ralnodor.hdketang.entity;

public class CodeMessage implements ApplicationEntity {
	private String code;
	private String message;
	private boolean isSuccess;

	/**
	 * Equal when code and message both match, with null matching only null; the exact class is
	 * required, so a subclass instance is never equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CodeMessage other = (CodeMessage) obj;
		if (code == null) {
			if (other.code != null)
				return false;
		} else if (!code.equals(other.code))
			return false;
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		return true;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, and a null field adds 0; with both fields null, 1 becomes 31 and
		// then 31*31 = 961.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		return result;
	}

	/**
	 * Success means the code is exactly the string "1"; a null code gives false.
	 */
	public boolean isSuccess() {
		return "1".equals(code);
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "CodeMessage [code=" + code + ", message=" + message + "]";
	}

}
