package net.nornevo.reader.model.ad.Payload;

/**
 * Click behavior of an action; onClick handles "jump_web" and "jump_comicreader" types.
 */
public class ActionBehavior {
	/**
	 * 事件响应类型
	 * */
	public String type;
	/**
	 * 跳转页面的网址
	 * */
	public String jumpUrl;
	/**
	 * where is prepared to jump
	 * */
	public ActionBehaviorContent content;
}
