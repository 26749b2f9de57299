package im.yon.yndroid.ios;

/**
 * Position of a cell in a grouped table: the section, and the row inside that section.
 */
public class IndexPath {
    public final int section;
    public final int row;

    public IndexPath(int section, int row) {
        this.section = section;
        this.row = row;
    }
}
