package com.talbetec.base;

public interface SizeCallBack {

    /**
     * 用于回调虚拟键盘、EmoticonsToolBarView、EmoticonsIndicatorView的高度值
     *
     * 请在获取到值的第一时间，记录该值，方便在显示表情、显示各种弹出框的时候使用该值进行适配
     * @param w
     *            表情盘整体w
     * @param h
     *            表情盘整体h
     * @param softKeyboardHeight
     *            虚拟键盘高度
     * @param realHeight
     *            每个View真实的高度属性值{NavigationBar高度,ToolBar高度.IndicatorView高度}
     */
    public void getViewSize(int w, int h, int softKeyboardHeight, int[] realHeight);

    /**
     * Called with no size arguments, so implementations must re-measure if they need current
     * values.
     */
    public void onGlobalLayout();

}
