package cn.velvania.flowwidget;

/**
 * Indicator attached to a {@link ViewFlow}.</br>
 * Implement {@link #onScrolled(int, int, int, int)} and update the indicator.</br>
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {
    /**
     * Set the current ViewFlow.
     * @param view
     */
    public void setViewFlow(ViewFlow view);


    /**
     * <p>
     * Called when the ViewFlow's offset was modified.
     * </p>
     * @param h offset
     * @param v
     * @param oldH the offset before updating
     * @param oldV
     */
    public void onScrolled(int h, int v, int oldH, int oldV);

}
