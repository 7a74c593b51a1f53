package net.nornevo.reader.comicviewer.interfaces;

import net.nornevo.reader.comicviewer.model.SplitBitmapModel;

/**
 *
 * 图片加载监听器
 *
 */
public interface OnBitmapLoadedListener {

    /**
     *
     * @param model 本地已加载的数据
     */
    void onLoaded(SplitBitmapModel model);
}
