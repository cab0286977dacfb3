package com.bridatix.volley.toolbox;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.bridatix.util.BitmapUtil;

import java.lang.ref.WeakReference;

/**
 * Volley image callback that shows the loaded bitmap cropped to a circle, with an optional default
 * image, error image and animation. For all three ids, 0 means "not set".
 */
public class CircleImageListener implements ImageLoader.ImageListener {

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
     * The <code>CircleImageListener</code> Constructor.
     * @param image ImageView对象
     * @param context 上下文
     */
    public CircleImageListener(ImageView image, Context context) {
        // The view is held weakly so a pending request does not keep a discarded ImageView alive;
        // every callback checks get() for null first.
        mImageView = new WeakReference<ImageView>(image);
        mContext = context;
    }

    /**
     * The <code>CircleImageListener</code> Constructor.
     * @param image ImageView对象
     * @param context 上下文
     * @param defaultImage 默认将要显示的图片
     */
    public CircleImageListener(ImageView image, Context context,
            int defaultImage) {
        mImageView = new WeakReference<ImageView>(image);
        mContext = context;
        this.defaultImage = defaultImage;
    }

    /**
     * The <code>CircleImageListener</code> Constructor.
     * @param image ImageView对象
     * @param context 上下文
     * @param defaultImage 默认将要显示的图片
     * @param errorImage 加载错误时显示的图片
     */
    public CircleImageListener(ImageView image, Context context,
            int defaultImage, int errorImage) {
        mImageView = new WeakReference<ImageView>(image);
        mContext = context;
        this.defaultImage = defaultImage;
        this.errorImage = errorImage;
    }

    /**
     * The <code>CircleImageListener</code> Constructor.
     * @param image ImageView对象
     * @param context 上下文
     * @param defaultImage 默认将要显示的图片
     * @param errorImage 加载错误时显示的图片
     * @param animId 加载图片完成后动画
     */
    public CircleImageListener(ImageView image, Context context,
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
     * Volley's ImageLoader can call this with a null bitmap while the request is still pending,
     * and that is when the default image is shown. The boolean flag is not read.
     */
    @Override
    public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
        if (mImageView.get() != null) {
            ImageView image = mImageView.get();
            if (container.getBitmap() != null) {
                // 使用动画
                if (animId != 0) {
                    // The animation starts before the new bitmap is set, so it plays as the image
                    // changes.
                    image.startAnimation(AnimationUtils.loadAnimation(mContext,
                            animId));
                }
                // 显示圆形图片
                image.setImageBitmap(BitmapUtil.toCircleBitmap(container
                        .getBitmap()));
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

}
