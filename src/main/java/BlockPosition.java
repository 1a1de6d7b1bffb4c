/**
 * Holds a point as offsets from BrickCanvas.boardX and 42; moveUp lowers offsetY by 15.
 */
public final class BlockPosition {
    public int offsetX;
    public int offsetY;

    public BlockPosition(int x, int y) {
        offsetX = x - BrickCanvas.boardX;
        offsetY = y - 42;
    }

    public final void moveUp() {
        offsetY -= 15;
    }
}
