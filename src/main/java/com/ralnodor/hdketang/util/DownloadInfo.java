/*
 * Mutable holder for a download's name, total and progress; the Integer fields stay null until
 * set.
 */
package com.ralnodor.hdketang.util;

public class DownloadInfo {

	private String name;

	private Integer total;
	private Integer progress;

	public String getName() {
		return name;
	}

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
	}

	public Integer getProgress() {
		return progress;
	}

}
