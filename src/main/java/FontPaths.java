/**
 * Theme with a fixed counter position and font resource paths; the paths are passed to the font loader as
 * they stand.
 */
public final class FontPaths extends Theme {
    public final int getCounterX()     {return 25;}
    public final int getCounterY()      {return 22;}

    public final String getLogoCounterFontPath()    {return "/yourcraft/fonts/YCLogoCounter/1";}
    public final String getMainFontPath()           {return "/yourcraft/fonts/YCMain/1";}    
    public final String getHeadlineRedFontPath()    {return "/yourcraft/fonts/YCHeadlineRed/1";}
    public final String getDroidSansFontPath()      {return "/yourcraft/fonts/DroidSans/1";}
}
