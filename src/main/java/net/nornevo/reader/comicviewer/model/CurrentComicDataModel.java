package net.nornevo.reader.comicviewer.model;

/**
 * 当前漫画数据模型
 */
public class CurrentComicDataModel {
	/** 当前页 */
	public int mPageIndex;
	/** 章节ID */
	public int mEpisodeId;
	/** 章节名称 */
	public String mEpisodeName;
	/** 漫画ID */
	public String mComicId;
	/** 漫画路径 */
	public String mComicPath;
	/** 资源ID */
	public int mResourceId;

}
