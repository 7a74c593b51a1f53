package net.nornevo.reader.model.ad.Payload;

import android.graphics.Point;

import java.util.List;

/**
 * Layout元素
 * */
public class Layout {
	/**
	 * 尺寸
	 * */
	public Point size;
	/**
	 * 图层组
	 * */
	public List<LayoutLayer> layers;
}
