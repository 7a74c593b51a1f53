/*
 * Target of a comic-reader jump: the reading type and the comic id.
 */
package net.nornevo.reader.model.ad.Payload;

public class ActionBehaviorContent {
	/**
	 * 跳转至漫画阅读器时指定的动画阅读类型
	 * */
	public String type;
	/**
	 * 跳转至漫画阅读器时指定的漫画id
	 * */
	public String resourceId;
}
