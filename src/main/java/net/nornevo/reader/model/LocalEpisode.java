/*
 * Episode with cover path, timestamps, site name and a sourceType field defaulting to UPLOAD.
 */
package net.nornevo.reader.model;

public class LocalEpisode extends Episode {

	private static final long serialVersionUID = 7270855334117303372L;

	public String coverPath = "";

	public String timestamp = "";
	public SourceType sourceType = SourceType.UPLOAD;

	public String siteName;

	public String hTimestamp;
}
