/*
 * Root of a parsed payload, filled in by PayloadParser from content.xml.
 */
package net.nornevo.reader.model.ad.Payload;

import java.util.List;

public class Body {
	public String version;
	public String type;
	public List<Layout> layouts;
	public List<Resource> resources;
	public List<Action> actions;
}
