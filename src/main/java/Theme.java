/**
 * Abstract theme giving a counter position and four font resource paths, with one shared static
 * instance.
 */
public abstract class Theme {
    /**
     * Public and null until some code assigns a subclass; getInstance returns it unchecked.
     */
    public static Theme instance       = null;

    public abstract int getCounterX();
    public abstract int getCounterY();
    public static int getDefaultColor()  {return 0xffdedede;}
    public abstract String getLogoCounterFontPath();
    public abstract String getMainFontPath();
    public abstract String getHeadlineRedFontPath();    
    public abstract String getDroidSansFontPath();

    public static Theme getInstance()   {return instance;}
}
