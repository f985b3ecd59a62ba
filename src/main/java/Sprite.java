import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 One image cut into frames of equal size, counted from 0 row by row.
*/
public class Sprite {

    Image image;
    int frameWidth;
    int frameHeight;
    int frame = 0;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    // Draws the current frame with its top-left corner at x,y and leaves the clip as it was.
    public void paint(Graphics g, int x, int y) {
        int columns = image.getWidth() / frameWidth;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.clipRect(x, y, frameWidth, frameHeight);
        g.drawImage(image, x - (frame % columns) * frameWidth, y - (frame / columns) * frameHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
