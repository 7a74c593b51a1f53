package net.nornevo.reader.model.ad.Payload;

/**
 * Layer content; type "resource" or "action" decides which id is looked up.
 */
public class LayoutLayerContent {
	/**
	 * Layout Content type
	 * */
	public String type;
	/**
	 * type = resource时，引用的resource的id
	 * */
	public String resourceId;
	/**
	 * type = action时，引用的action的id
	 * */
	public String actionId;
}
