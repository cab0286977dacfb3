package com.bridatix.volley.toolbox;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.bridatix.util.BitmapUtil;

import java.lang.ref.WeakReference;

/**
 * Same as CircleImageListener, but shows the bitmap as a rounded square from
 * BitmapUtil.toSquareBitmap with defaultRadius (10 unless changed). An id of 0 means "not set".
 */
public class SquareImageListener implements ImageLoader.ImageListener {

    // 默认半径
    private int defaultRadius = 10;
    
    // 错误图片
    private int errorImage = 0;

    // 默认图片
    private int defaultImage = 0;

    // 动画id
    private int animId;

    // ImageView对象弱引用
    private WeakReference<ImageView> mImageView;

    // 应用上下文
    private Context mContext;

    /**
     * The <code>SquareImageListener</code> Constructor.
     * @param image ImageView对象
     * @param context 上下文
     */
    public SquareImageListener(ImageView image, Context context) {
        // Held weakly so a pending request does not keep a discarded ImageView alive; each
        // callback checks get() for null.
        mImageView = new WeakReference<ImageView>(image);
        mContext = context;
    }

    /**
     * The <code>SquareImageListener</code> Constructor.
     * @param image ImageView对象
     * @param context 上下文
     * @param defaultImage 默认将要显示的图片
     */
    public SquareImageListener(ImageView image, Context context,
            int defaultImage) {
        mImageView = new WeakReference<ImageView>(image);
        mContext = context;
        this.defaultImage = defaultImage;
    }

    /**
     * The <code>SquareImageListener</code> Constructor.
     * @param image ImageView对象
     * @param context 上下文
     * @param defaultImage 默认将要显示的图片
     * @param errorImage 加载错误时显示的图片
     */
    public SquareImageListener(ImageView image, Context context,
            int defaultImage, int errorImage) {
        mImageView = new WeakReference<ImageView>(image);
        mContext = context;
        this.defaultImage = defaultImage;
        this.errorImage = errorImage;
    }

    /**
     * The <code>SquareImageListener</code> Constructor.
     * @param image ImageView对象
     * @param context 上下文
     * @param defaultImage 默认将要显示的图片
     * @param errorImage 加载错误时显示的图片
     * @param animId 加载图片完成后动画
     */
    public SquareImageListener(ImageView image, Context context,
            int defaultImage, int errorImage, int animId) {
        mImageView = new WeakReference<ImageView>(image);
        mContext = context;
        this.defaultImage = defaultImage;
        this.errorImage = errorImage;
        this.animId = animId;
    }

    /**
     * With no error image set, a failed load leaves the view as it was.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        if (mImageView.get() != null && errorImage != 0) {
            mImageView.get().setImageResource(errorImage);
        }
    }

    /**
     * Volley's ImageLoader can call this with a null bitmap while the request is pending, which is
     * when the default image appears. The boolean flag is not read.
     */
    @Override
    public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
        if (mImageView.get() != null) {
            ImageView image = mImageView.get();
            if (container.getBitmap() != null) {
                // 使用动画
                if (animId != 0) {
                    // The animation starts before the rounded bitmap is set, so it plays as the
                    // image changes.
                    image.startAnimation(AnimationUtils.loadAnimation(mContext,
                            animId));
                }
                // 显示方形图片
                image.setImageBitmap(BitmapUtil.toSquareBitmap(container
                        .getBitmap(),defaultRadius));
            } else if (defaultImage != 0) {
                // 显示默认图片
                image.setImageResource(defaultImage);
            }
        }
    }

    /**
     * @return the errorImage
     */
    public int getErrorImage() {
        return errorImage;
    }

    /**
     * @param errorImage
     *            the errorImage to set
     */
    public void setErrorImage(int errorImage) {
        this.errorImage = errorImage;
    }

    /**
     * @return the defaultImage
     */
    public int getDefaultImage() {
        return defaultImage;
    }

    /**
     * @param defaultImage
     *            the defaultImage to set
     */
    public void setDefaultImage(int defaultImage) {
        this.defaultImage = defaultImage;
    }

    /**
     * @return the animId
     */
    public int getAnimId() {
        return animId;
    }

    /**
     * @param animId
     *            the animId to set
     */
    public void setAnimId(int animId) {
        this.animId = animId;
    }

    /**
     * @return the defaultRadius
     */
    public int getDefaultRadius() {
        return defaultRadius;
    }

    /**
     * @param defaultRadius the defaultRadius to set
     */
    public void setDefaultRadius(int defaultRadius) {
        // The new radius only affects bitmaps delivered after this call.
        this.defaultRadius = defaultRadius;
    }

}
