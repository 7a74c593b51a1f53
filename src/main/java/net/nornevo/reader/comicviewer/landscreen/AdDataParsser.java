/*
 * Reads a landscape ad's payload: the ad design is the second layout of the Body, and its layers
 * are matched against the body's resources and actions. getWidthAndHeightScale turns the layout
 * size and the screen size into scale factors under the fit mode, and getAdViewMargin and
 * getAdlogicSize use those factors to place and size the ad. getAdBitmap loads the image from the
 * payload zip, getScaleType picks how an ImageView draws it, and handleAdClick maps a tap onto the
 * action layers and opens a web link. Each public method first checks the body and returns a
 * default (null, zero margins, unit scales, the screen size, FIT_XY or false) when fewer than two
 * layouts exist.
 */
package net.nornevo.reader.comicviewer.landscreen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;

import net.nornevo.reader.model.ad.Payload.Action;
import net.nornevo.reader.model.ad.Payload.Body;
import net.nornevo.reader.model.ad.Payload.Layout;
import net.nornevo.reader.model.ad.Payload.LayoutLayer;
import net.nornevo.reader.model.ad.Payload.Resource;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.FileUtil;

/**
 * 横屏广告的解析类
 */
public class AdDataParsser {

    private final float FLOAT_TYPE = 1.0f;

    //广告实体
    private Body mBody;

    //广告资源路径
    private String mPayloadFilePath;

    //广告填充模式
    private String mFitMode;

    //屏幕尺寸
    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * path is the zip file that holds the ad resources, and mode is the fit mode. The scale
     * methods call equals on mode, so it must not be null.
     */
    public AdDataParsser(Body mBody, String path, String mode, int screenWidth, int screenHeight) {
        this.mBody = mBody;
        mPayloadFilePath = path;
        mFitMode = mode;
        this.mScreenWidth = screenWidth;
        this.mScreenHeight = screenHeight;
    }

    /**
     * 对外提供广告实体数据
     *
     * @return the ad bitmap
     */
    public Bitmap getAdBitmap() {
        Bitmap bitmap = null;
        // A body with fewer than two layouts has no ad design, so no bitmap is produced.
        if (mBody == null || mBody.resources == null || mBody.layouts == null || mBody.layouts.size() == 0 || mBody.layouts.size() < 2) {
            return bitmap;
        }

        //广告设计在第二个layout
        Layout layout = mBody.layouts.get(1);

        String resourceUrl = null;
        // Each resource layer with a two-point frame is looked up by its resource id. The bitmap
        // of a later matching layer replaces an earlier one, so the last match is the one
        // returned.
        for (int i = 0; i < layout.layers.size(); i++) {
            LayoutLayer layer = layout.layers.get(i);
            if (layer == null || layer.frame == null || layer.frame.size() != 2) {
                continue;
            }

            if (layer.content == null || ComicUtil.isEmpty(layer.content.type) || !layer.content.type.equals("resource") || ComicUtil.isEmpty(layer.content.resourceId)) {
                continue;
            }

            for (int j = 0; j < mBody.resources.size(); j++) {
                Resource resource = mBody.resources.get(j);
                if (resource != null) {
                    if (layer.content.resourceId.equals(resource.id)) {
                        resourceUrl = resource.url;
                        break;
                    }
                }
            }

            // resourceUrl keeps its value across layers. The loop therefore stops at an empty URL
            // only while no layer has yet matched a resource with a non-empty url.
            if (TextUtils.isEmpty(resourceUrl)) {
                break;
            }

            // The payload zip is opened and decoded again for every matching layer.
            bitmap = FileUtil.getBitmapFromZip(new File(mPayloadFilePath), resourceUrl);
        }

        return bitmap;
    }

    /**
     * 按缩放比例计算广告资源层的外边距
     *
     * @return 外边距
     */
    public int[] getAdViewMargin() {
        //依次为左上右下边距
        int[] margin = new int[4];
        if (mBody == null || mBody.resources == null || mBody.layouts == null || mBody.layouts.size() == 0 || mBody.layouts.size() < 2) {
            return margin;
        }

        //广告设计在第二个layout
        Layout layout = mBody.layouts.get(1);
        if (layout.layers == null || layout.layers.size() == 0) {
            return margin;
        }

        //根据layout的模式计算实际需要的拉伸因子
        float[] scales = getWidthAndHeightScale();
        // Unlike getAdBitmap, this loop does not need a resource id: any layer typed resource with
        // a two-point frame counts.
        for (int i = 0; i < layout.layers.size(); i++) {
            LayoutLayer layer = layout.layers.get(i);
            if (layer == null || layer.frame == null || layer.frame.size() != 2) {
                continue;
            }

            if (layer.content == null || ComicUtil.isEmpty(layer.content.type) || !layer.content.type.equals("resource")) {
                continue;
            }

            // Later resource layers overwrite the left and top margins. Right and bottom are only
            // written when the frame ends inside the layout; otherwise they stay 0 or keep an
            // earlier layer's value. As in handleAdClick, frame[1] is the width and height: with
            // layout width 1280, frame x 100 and width 1080 and scale 1.5, left is 150 and right
            // is 150.
            margin[0] = (int) (layer.frame.get(0).x * scales[0]);
            margin[1] = (int) (layer.frame.get(0).y * scales[1]);

            if ((layout.size.x - layer.frame.get(0).x - layer.frame.get(1).x) > 0)
                margin[2] = (int) ((layout.size.x - layer.frame.get(0).x - layer.frame.get(1).x) * scales[0]);

            if ((layout.size.y - layer.frame.get(0).y - layer.frame.get(1).y) > 0)
                margin[3] = (int) ((layout.size.y - layer.frame.get(0).y - layer.frame.get(1).y) * scales[1]);
        }

        return margin;
    }

    /**
     * 获得广告宽高方向的缩放比例
     * "fill":    取宽高比例中较大者
     * "stretch": 宽高分别按屏幕尺寸缩放
     * 其他:      取宽高比例中较小者
     */
    public float[] getWidthAndHeightScale() {
        float[] scales = {1.0f, 1.0f};
        if (mBody == null || mBody.resources == null || mBody.layouts == null || mBody.layouts.size() == 0 || mBody.layouts.size() < 2) {
            return scales;
        }

        //广告设计在第二个layout
        Layout layout = mBody.layouts.get(1);

        // layout.size is the design size in layout units. A zero width or height makes the float
        // division give Infinity rather than throw.
        int width = layout.size.x;
        int height = layout.size.y;
        float widthScale = 1.0f * mScreenWidth / width;
        float heightScale = 1.0f * mScreenHeight / height;

        // For example, a 1920x1080 screen and a 1280x800 layout give widthScale 1.5 and
        // heightScale 1.35. fill uses 1.5 on both axes and overflows vertically, stretch uses 1.5
        // and 1.35, and any other mode uses 1.35 on both so the ad fits inside the screen.
        if (mFitMode.equals("fill")) {
            scales[0] = widthScale > heightScale ? widthScale : heightScale;
            scales[1] = widthScale > heightScale ? widthScale : heightScale;
        } else if (mFitMode.equals("stretch")) {
            scales[0] = widthScale;
            scales[1] = heightScale;
        } else {
            scales[0] = widthScale > heightScale ? heightScale : widthScale;
            scales[1] = widthScale > heightScale ? heightScale : widthScale;
        }

        return scales;
    }

    /**
     * 根据解析的比例换算实际广告大小
     *
     * @return 缩放后的广告宽高，无可用布局时为屏幕宽高
     */
    public int[] getAdlogicSize() {
        // The scale choice below repeats getWidthAndHeightScale, so the two must stay in step for
        // the size to match the margins.
        int[] size = {mScreenWidth, mScreenHeight};
        float[] scales = {1, 1};

        if (mBody == null || mBody.resources == null || mBody.layouts == null || mBody.layouts.size() == 0 || mBody.layouts.size() < 2) {
            return size;
        }

        //广告设计在第二个layout
        Layout layout = mBody.layouts.get(1);

        int width = layout.size.x;
        int height = layout.size.y;
        float widthScale = 1.0f * mScreenWidth / width;
        float heightScale = 1.0f * mScreenHeight / height;

        //拉伸因子
        if (mFitMode.equals("fill")) {
            scales[0] = widthScale > heightScale ? widthScale : heightScale;
            scales[1] = widthScale > heightScale ? widthScale : heightScale;
        } else if (mFitMode.equals("stretch")) {
            scales[0] = widthScale;
            scales[1] = heightScale;
        } else {
            scales[0] = widthScale > heightScale ? heightScale : widthScale;
            scales[1] = widthScale > heightScale ? heightScale : widthScale;
        }

        // With a 1920x1080 screen, a 1280x800 layout and a mode other than fill or stretch, the
        // scale is 1.35 and the size is 1728x1080. The int cast truncates any fraction.
        size[0] = (int) (width * scales[0]);
        size[1] = (int) (height * scales[1]);

        return size;
    }

    /**
     * 处理广告点击，逐个实现广告组内不同action的点击跳转
     *
     * @param x       点击事件的横坐标
     * @param y       点击事件的纵坐标
     * @param context 上下文
     * @param rate    被拉伸的比例
     * @return 点击是否已被处理
     */
    public boolean handleAdClick(int x, int y, Context context, float rate) {
        if (mBody == null || mBody.resources == null || mBody.layouts == null || mBody.layouts.size() == 0 || mBody.layouts.size() < 2) {
            return false;
        }

        //广告设计在第二个layout
        Layout layout = mBody.layouts.get(1);
        // Layers are tested in list order. The first action layer that contains the point decides
        // the result, even when its action cannot be run.
        for (int i = 0; i < layout.layers.size(); i++) {
            LayoutLayer layer = layout.layers.get(i);
            if (layer == null) {
                continue;
            }

            //点击事件只在action中实现
            if (layer.content == null || !"action".equals(layer.content.type)) {
                continue;
            }

            if (layer.frame == null || layer.frame.size() != 2) {
                continue;
            }

            // frame[0] is the top-left corner and frame[1] is the width and height, both in layout
            // units.
            int min_x = layer.frame.get(0).x;
            int max_x = min_x + layer.frame.get(1).x;
            int min_y = layer.frame.get(0).y;
            int max_y = min_y + layer.frame.get(1).y;

            // rate converts layout units to view pixels. A frame spanning x 100 to 300 at rate 1.5
            // accepts taps from 150 to 450, with both ends included.
            if (between(x, (int) (min_x * rate), (int) (max_x * rate)) && between(y, (int) (min_y * rate), (int) (max_y * rate))) {
                //点击事件发生在此区域
                if (layer.content == null || TextUtils.isEmpty(layer.content.actionId) || mBody.actions == null) {
                    return false;
                }

                // Actions are matched by id. Only jump_web with a non-empty URL returns true.
                // Other behavior types, and jump_comicreader with content set, move on to the next
                // action and end in false.
                for (int j = 0; j < mBody.actions.size(); j++) {
                    Action action = mBody.actions.get(j);
                    if (action == null || TextUtils.isEmpty(action.id)) {
                        continue;
                    }

                    if (!action.id.equals(layer.content.actionId)) {
                        continue;
                    }

                    if (action.behavior == null || TextUtils.isEmpty(action.behavior.type)) {
                        return false;
                    }

                    if (action.behavior.type.equals("jump_web")) {
                        if (!TextUtils.isEmpty(action.behavior.jumpUrl)) {
                            Uri uri = Uri.parse(action.behavior.jumpUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(intent);
                            return true;
                        } else {
                            return false;
                        }
                    } else if (action.behavior.type.equals("jump_comicreader")) {
                        if (action.behavior.content == null) {
                            return false;
                        }
                    }
                }

                return false;
            }
        }

        return false;
    }

    /**
     * The contentMode of the first resource layer with a handled value decides the scale type, and
     * FIT_XY is kept when no layer matches. fill_top and fill_left both map to MATRIX and
     * fill_center maps to CENTER.
     */
    public ImageView.ScaleType getScaleType() {
        ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

        if (mBody == null || mBody.resources == null || mBody.layouts == null || mBody.layouts.size() == 0 || mBody.layouts.size() < 2) {
            return scaleType;
        }

        //广告设计在第二个layout
        Layout layout = mBody.layouts.get(1);

        for (int i = 0; i < layout.layers.size(); i++) {
            LayoutLayer layer = layout.layers.get(i);
            if (layer == null) {
                continue;
            }

            //只处理资源层
            if (layer.content == null || !"resource".equals(layer.content.type)) {
                continue;
            }

            if (TextUtils.isEmpty(layer.contentMode)) {
                continue;
            }

            //fit_left、fit_right、fill_bottom、fill_right 不处理，继续查找下一层
            if ("fit_top".equals(layer.contentMode)) {
                scaleType = ImageView.ScaleType.FIT_START;
                return scaleType;
            } else if ("fit_bottom".equals(layer.contentMode)) {
                scaleType = ImageView.ScaleType.FIT_END;
                return scaleType;
            } else if ("fit_center".equals(layer.contentMode)) {
                scaleType = ImageView.ScaleType.FIT_CENTER;
                return scaleType;
            } else if ("fill_top".equals(layer.contentMode)) {
                scaleType = ImageView.ScaleType.MATRIX;
                return scaleType;
            } else if ("fill_left".equals(layer.contentMode)) {
                scaleType = ImageView.ScaleType.MATRIX;
                return scaleType;
            } else if ("fill_center".equals(layer.contentMode)) {
                scaleType = ImageView.ScaleType.CENTER;
                return scaleType;
            } else if ("stretch".equals(layer.contentMode)) {
                scaleType = ImageView.ScaleType.FIT_XY;
                return scaleType;
            }
        }

        return scaleType;
    }

    /**
     * Inclusive range test that accepts its bounds in either order, so a frame with a negative
     * width or height still matches: between(5, 10, 0) is true.
     */
    private boolean between(int des, int low, int up) {
        if (low < up) {
            return des >= low && des <= up;
        } else {
            return des >= up && des <= low;
        }
    }
}
