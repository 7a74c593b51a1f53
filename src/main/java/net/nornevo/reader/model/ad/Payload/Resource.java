package net.nornevo.reader.model.ad.Payload;

/**
 * Resource entry, referenced by id from layer content and action behavior content.
 */
public class Resource {
	/**
	 * res id
	 * */
	public String id;
	/**
	 * res type
	 * */
	public String type;
	/**
	 * res url，相对于解压后漫画数据文件包根目录 的路径
	 * */
	public String url;
}
