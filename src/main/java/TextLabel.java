/**
 * Label whose constructor stores the text, loads the headline-red font named by the current theme
 * and works out where the text is drawn. With both centering flags on by default, textX centers
 * the widest line across the width and textY centers the block of lines in the height, each
 * clamped at 0. The alignment step then may set the width to the widest line, depending on bits of
 * alignFlags.
 */
public class TextLabel extends Component {
    public String text = null;
    private int textX = 0;
    private int textY = 0;
    public int marginX = 0;
    public int marginY = 0;
    private BitmapFont font = null;
    private boolean centerH = true;
    private boolean centerV = true;
    public boolean wrap = false;
    private int alignFlags = 0;

    public TextLabel(int width, int height, String label) {
        super(width, height);
        new StringChecker(this);
        this.text = label;
        // Theme.getInstance must already return a theme here, since the font path comes from it.
        this.font = FontFactory.getFont(Theme.getInstance().getHeadlineRedFontPath());
        
        TextLabel me = this;
        String text = this.text;
        
        if(me.centerH) {
            // E.g. width 100 and a widest line of 60 pixels give textX 20; a line wider than the
            // label would go negative and is clamped to 0.
            me.textX = me.width / 2 - me.font.getTextWidth(WrappedText.longestLine(text)) / 2;
            if(me.textX < 0) {
                me.textX = 0;
            }
        }
        
        if(me.centerV) {
            int halfHeight = me.height / 2;
            int lineHeight = me.font.getLineHeight();
            
            int lineCount;
            String lines = text;
            
            // Empty text counts as zero lines; otherwise one line plus one for each newline.
            if(lines.length() > 0) {
                lineCount = 1;
            } else {
                lineCount = 0;
            }

            for(int i = 0; i < lines.length(); ++i) {
                if(lines.charAt(i) == '\n') {
                    lineCount = lineCount + 1;
                }
            }
            
            // E.g. height 40, line height 12 and two lines give 20 - 12 = 8.
            me.textY = halfHeight - lineHeight * lineCount / 2;
            if(me.textY < 0) {
                me.textY = 0;
            }
        }

        int flags = this.alignFlags;
        TextLabel me1 = this;
        this.alignFlags = flags;
        if(me1.alignFlags != 0) {
            // Bits 1 and 4 of the flags each set the width to the widest line, only for non-empty
            // text.
            if((flags & 1) != 0 && me1.text.length() > 0) {
                me1.setWidth(me1.font.getTextWidth(WrappedText.longestLine(me1.text)));
            }

            if((flags & 1 << 2) != 0 && me1.text.length() > 0) {
               me1.setWidth(me1.font.getTextWidth(WrappedText.longestLine(me1.text)));
            }
        }
    }
}
