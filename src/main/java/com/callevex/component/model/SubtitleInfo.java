/*
 * Holds one subtitle record whose fields are tagged with their remote key names through
 * RemoteName. Only the file name, format and zip download link have getters; toString prints every
 * field, which makes it the one place the other values surface. Nothing in the class assigns the
 * fields, so any value other than the defaults (zero or null) comes from outside it.
 */
package com.callevex.component.model;

public class SubtitleInfo {
	@RemoteName(name = "IDSubtitle")
	private int id;
	@RemoteName(name = "IDSubtitleFile")
	private int subtitleFileId;
	@RemoteName(name = "SubDownloadsCnt")
	private int downloadsNo;
	@RemoteName(name = "LanguageName")
	private String languageName;
	@RemoteName(name = "SubFileName")
	private String fileName;
	@RemoteName(name = "SubFormat")
	private String format;
	@RemoteName(name = "SubtitlesLink")
	private String osLink;
	@RemoteName(name = "SubDownloadLink")
	private String downloadLink;
	@RemoteName(name = "ZipDownloadLink")
	private String zipDownloadLink;
	@RemoteName(name = "SubEncoding")
	private String encoding;


	public String getFileName() {
		return fileName;
	}

	public String getFormat() {
		return format;
	}

	public String getZipDownloadLink() {
		return zipDownloadLink;
	}


	@Override
	public String toString() {
		return "SubtitleInfo{" +
				"id=" + id +
				", subtitleFileId=" + subtitleFileId +
				", downloadsNo=" + downloadsNo +
				", language='" + languageName + '\'' +
				", fileName='" + fileName + '\'' +
				", format='" + format + '\'' +
				", osLink='" + osLink + '\'' +
				", downloadLink='" + downloadLink + '\'' +
				", zipDownloadLink='" + zipDownloadLink + '\'' +
				", encoding='" + encoding + '\'' +
				'}';
	}
}
