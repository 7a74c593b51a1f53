package net.nornevo.reader.model.ad.Payload;

import android.graphics.Point;

import java.util.List;

/**
 * Layer元素
 * */
public class LayoutLayer {
	/**
	 * 起始位置、跨度
	 */
	public List<Point> frame;
	/**
	 * 内容适配方式
	 * */
	public String contentMode;
	/**
	 * 内容
	 * */
	public LayoutLayerContent content;
}
