/*
 * Holds a version string, its prefix and its comment, and derives an update number from the
 * version. setSoftVersion ignores null. It splits the version on dots and keeps the third part as
 * the number, so "2.1.14" gives 14. Any other part count throws ClientException, and a non-numeric
 * third part throws NumberFormatException.
 */
package com.solvefen.client;

public class SystemInfo {
	private String softVersion = "";
	private String softVersionPre = "";
	private String softVersionComment = "";
	/**
	 * Stays 0 until a valid version is set.
	 */
	private int updateNumber = 0;
	private int[] updateNumbers;

	public String getSoftVersion() {
		return softVersion;
	}

	public void setSoftVersion(String softVersion) {
		if (softVersion == null) {
			return;
		}
		this.softVersion = softVersion;
		// the third part of the version string is the update number
		String[] arrays = this.softVersion.split("\\.");
		if (arrays.length == 3) {
			this.updateNumber = Integer.parseInt(arrays[2]);
			System.out.println("this.updateNumber:" + this.updateNumber);
		} else {
			throw new ClientException("版本号格式错误");
		}
	}

	public int getUpdateNumber() {
		return updateNumber;
	}

	public String getSoftVersionPre() {
		return softVersionPre;
	}

	public void setSoftVersionPre(String softVersionPre) {
		this.softVersionPre = softVersionPre;
	}

	public String getSoftVersionComment() {
		return softVersionComment;
	}

	public void setSoftVersionComment(String softVersionComment) {
		this.softVersionComment = softVersionComment;
	}
}
