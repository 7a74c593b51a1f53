package net.nornevo.reader.model.ad.Payload;

/**
 * Action节点
 * */
public class Action {
	/**
	 * Action id
	 * */
	public String id;
	/**
	 * Action type
	 * */
	public String type;
	/**
	 * 事件
	 * */
	public ActionBehavior behavior;
}
