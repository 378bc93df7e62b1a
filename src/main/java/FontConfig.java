/** Game-specific font paths and values. */
public final class FontConfig extends Theme {

 /**
  * Fixed position where NewsPanel places its unread counter label.
  */
 public final int getCounterX() {
        return 65;
    }

    public final int getCounterY() {
        return 61;
    }
 /**
  * Each font path is a resource location under the same 480 folder; NewsPanel passes this one to
  * FontFactory.getFont.
  */
 public final String getLogoCounterFontPath() {
        return "/yourcraft/480/fonts/YCLogoCounter/1";
    }

    public final String getMainFontPath() {
        return "/yourcraft/480/fonts/YCMain/1";
    }

    public final String getHeadlineRedFontPath() {
        return "/yourcraft/480/fonts/YCHeadlineRed/1";
    }

    public final String getDroidSansFontPath() {
        return "/yourcraft/480/fonts/DroidSans/1";
    }

}
