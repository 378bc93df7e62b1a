/**
 * On click, lays out the owning NewsListScreen at the canvas height, makes it the current scene
 * (which resets scroll) and resets its news page; the size is always 80 by 40.
 */
public final class LayoutItem extends BackdropScreen {

    public final void onClick(int i, int j) {
        NewsListScreen canvas;
        SceneCanvas sc = ((Component)(canvas = (NewsListScreen)getScreen())).canvas;
        canvas.layout(canvas.width, sc.getHeight());
        sc.setCurrentScene(canvas);
        canvas.resetNewsPage(false);
    }

    public LayoutItem(int i, int j, GImage gimage, GImage gimage1, GImage gimage2, WrappedText text) {
        super(80, 40, gimage, gimage1, gimage2, text);
    }
}
