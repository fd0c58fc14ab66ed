import javax.microedition.lcdui.Image;

final class TextLine {

    public Image image = null;
    public String text = null;
    public int height = 0;

    /**
     * The height is the image height, raised to lineHeight plus 3 for text lines when the font
     * value is larger.
     */
    public TextLine(TextPageScreen page, Image image, String text) {
        this.image = image;
        this.text = text;
        if (image != null) {
            this.height = image.getHeight();
        }
        if (text != null) {
            if (ListCanvas.lineHeight > height) {
                this.height = ListCanvas.lineHeight + 3;
            }
        }
    }
}
