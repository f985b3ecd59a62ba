import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 A grid of cells, each holding a tile number. Tile 0 draws nothing; tile n draws the n-th
 piece of the image, counted from 1 row by row.
*/
public class TileGrid {

    int columns;
    int rows;
    Sprite pieces;
    byte[] tiles;
    int screenWidth;
    int screenHeight;

    public TileGrid(int columns, int rows, Image image, int tileWidth, int tileHeight, byte[] tiles, int screenWidth, int screenHeight) {
        this.columns = columns;
        this.rows = rows;
        this.pieces = new Sprite(image, tileWidth, tileHeight);
        this.tiles = new byte[columns * rows];
        System.arraycopy(tiles, 0, this.tiles, 0, this.tiles.length);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public void setTile(int column, int row, byte tile) {
        tiles[column + row * columns] = tile;
    }

    // Draws the cells from x,y, leaving out those wholly off the screen.
    public void paint(Graphics g, int x, int y) {
        int tileWidth = pieces.getFrameWidth();
        int tileHeight = pieces.getFrameHeight();
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Boards of more than 127 cells store their higher tile numbers as negative bytes.
                int tile = tiles[column + row * columns] & 0xFF;
                int cellX = x + column * tileWidth;
                int cellY = y + row * tileHeight;
                if (tile == 0 || cellX + tileWidth <= 0 || cellY + tileHeight <= 0
                        || cellX >= screenWidth || cellY >= screenHeight) {
                    continue;
                }
                pieces.setFrame(tile - 1);
                pieces.paint(g, cellX, cellY);
            }
        }
    }
}
