/*
 * Pairs a resource's comic and resource ids with a reverse-order flag.
 */
package net.nornevo.reader.model;

public class AntiOrder {

	public String comicId = "";

	public int resId = 0;

	public boolean isReverse = false;

	public AntiOrder() {
	};

	public AntiOrder(Resource mResource, boolean isReverse) {
		this.comicId = mResource.comicId;
		this.resId = mResource.resId;
		this.isReverse = isReverse;
	}

	/**
	 * The key is a plain concatenation: comicId "c7" with resId 12 gives "c712".
	 */
	public String getId() {
		return comicId + resId;
	}

}
