package cn.velvania.flowwidget;

/**
 * Use the page index to pass the title you want in the method.
 */
public interface TitleProvider {

    /**
     * position is the page index; the returned string is used as that page's title.
     */
    public String getTitle(int position);

}
